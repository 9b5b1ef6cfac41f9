/*
 * Records one performed set: a stretch flag, the workout exercise it belongs to, and for each item
 * of that exercise a map from measure to the recorded value.
 */
package ru.solmenia.fitness.impl.domain.gym;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Set implements Serializable {
    private boolean stretch;
    private Map<WorkoutExerciseItem, Map<Measure, Double>> gymnasticMeasures;
    private WorkoutExercise workoutExercise;

    public Set() {
        gymnasticMeasures = new HashMap<WorkoutExerciseItem, Map<Measure, Double>>();
    }

    /**
     * The outer map and every inner measure map are new, and the inner maps are LinkedHashMaps in
     * the source's iteration order. The item and measure keys themselves are shared with the
     * source. The workout exercise is copied through its own copy constructor.
     */
    public Set(Set approach) {
        workoutExercise = new WorkoutExercise(approach.getWorkoutExercise());
        this.stretch = approach.isStretch();
        this.gymnasticMeasures = new HashMap<WorkoutExerciseItem, Map<Measure, Double>>();
        for (WorkoutExerciseItem key : approach.getExerciseMeasures().keySet()) {
            gymnasticMeasures.put(key,
                    new LinkedHashMap<Measure, Double>(approach.getExerciseMeasures().get(key)));
        }
    }

    /**
     * Stores the given map as is, so later changes made through either reference are seen by both.
     */
    public Set(boolean stretch, Map<WorkoutExerciseItem, Map<Measure, Double>> gymnasticMeasures, WorkoutExercise gymnastic) {
        this.stretch = stretch;
        this.gymnasticMeasures = gymnasticMeasures;
        this.workoutExercise = gymnastic;
    }

    public Map<WorkoutExerciseItem, Map<Measure, Double>> getExerciseMeasures() {
        return gymnasticMeasures;
    }

    public WorkoutExercise getWorkoutExercise() {
        return workoutExercise;
    }

    public boolean isStretch() {
        return stretch;
    }

    /**
     * Delegates to the workout exercise, so one must be set first; the no-argument constructor
     * leaves it null.
     */
    public boolean isSuperset() {
        return workoutExercise.isSuperset();
    }

    public void setGymnasticMeasures(
            Map<WorkoutExerciseItem, Map<Measure, Double>> gymnasticMeasures) {
        this.gymnasticMeasures = gymnasticMeasures;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    public void setWorkoutExercise(WorkoutExercise gymnastic) {
        this.workoutExercise = gymnastic;
    }

}
