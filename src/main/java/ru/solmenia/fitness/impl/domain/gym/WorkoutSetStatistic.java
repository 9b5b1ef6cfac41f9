/*
 * Gathers, for each item of one workout exercise, a list of values for each measure. The map is
 * created once and is filled by callers through getValues.
 */
package ru.solmenia.fitness.impl.domain.gym;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutSetStatistic {

    private WorkoutExercise workoutExercise;
    private final Map<WorkoutExerciseItem, Map<Measure, List<Double>>> values;

    public WorkoutSetStatistic() {
        values = new HashMap<WorkoutExerciseItem, Map<Measure, List<Double>>>();
    }


    public WorkoutExercise getWorkoutExercise() {
        return workoutExercise;
    }

    public Map<WorkoutExerciseItem, Map<Measure, List<Double>>> getValues() {
        return values;
    }

    public Map<Measure, List<Double>> getValues(WorkoutExerciseItem exerciseItem) {
        // Returns null for an item with no entry. The lookup uses WorkoutExerciseItem equality, so
        // an equal item built elsewhere finds the same entry.
        return values.get(exerciseItem);
    }


    public void setTrainingGymnastic(WorkoutExercise workoutExercise) {
        this.workoutExercise = workoutExercise;
    }

}
