/*
 * Keeps a cursor, made of a current exercise and a set index, over a workout's exercises, each
 * with its own ordered list of sets. The cursor steps forward and backward across set and exercise
 * boundaries and returns null at either end, and values are recorded on the set under it. Exercise
 * order is the list built from the constructor map's key iteration, and sets are looked up in a
 * copied map; both are extended by the add methods. Notes, workout and statistic id are plain
 * holders filled through setters.
 */
package ru.solmenia.fitness.impl.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;

public class WorkoutHelper {

    /**
     * Stays null until setNotes is called, so getNote throws a NullPointerException before that.
     */
    private Map<WorkoutExercise, String> notes;
    /**
     * Can be -1 between steps, and can equal the set count after moving past the last set, which
     * haveCurrentSet then reports as false.
     */
    private int currentWorkoutExerciseSet = 0;
    private int workoutStatisticId;
    private WorkoutExercise currentWorkoutExercise;
    private List<WorkoutExercise> exercises;
    private Map<WorkoutExercise, List<Set>> workoutExercises;
    private IWorkout workout;

    public WorkoutHelper(int trainingStatisticId, Map<WorkoutExercise, List<Set>> exercises) {
        this.workoutStatisticId = trainingStatisticId;
        // Only the map is copied, so the set lists stay shared with the caller's map and additions
        // here show up there too.
        this.workoutExercises = new HashMap<>(exercises);
        this.exercises = new ArrayList<>(exercises.keySet());
        // The map must not be empty, or get(0) throws IndexOutOfBoundsException.
        this.currentWorkoutExercise = this.exercises.get(0);
    }


    public void addSetToCurrentExercise() {
        List<Set> sets = workoutExercises.get(currentWorkoutExercise);
        // The newest set is the template for the added one, so the current exercise needs at least
        // one set already.
        Set maxSet = sets.get(sets.size() - 1);
        Set newSet = new Set(maxSet);
        sets.add(newSet);
    }

    public void addWorkoutExercise(WorkoutExercise workoutExercise, Set set) {
        // Appending keeps the new exercise after all existing ones, so forward navigation reaches
        // it last.
        exercises.add(workoutExercise);
        List<Set> approaches = new ArrayList<>();
        approaches.add(set);
        workoutExercises.put(workoutExercise, approaches);
    }

    public boolean currentSetIsStretch() {
        return workoutExercises.get(currentWorkoutExercise).get(currentWorkoutExerciseSet).isStretch();
    }

    public int getCurrentApproachesCount() {
        return getSetCount(currentWorkoutExercise);
    }

    public int getCurrentExerciseSet() {
        return currentWorkoutExerciseSet;
    }

    public Set getCurrentSet() {
        // Unlike getNextSet, this does not advance when the index is still valid. When the index
        // has run past the end, for example index 3 of 3 sets, it jumps to the next exercise with
        // index -1, and getNextSet raises that to 0.
        if (workoutExercises.get(currentWorkoutExercise).size() > currentWorkoutExerciseSet) {
            return workoutExercises.get(currentWorkoutExercise).get(currentWorkoutExerciseSet);
        } else {
            if (haveNextExercise()) {
                int nextExerciseIndex = exercises.indexOf(currentWorkoutExercise) + 1;
                currentWorkoutExercise = exercises.get(nextExerciseIndex);
                currentWorkoutExerciseSet = -1;
                return getNextSet();
            } else {
                return null;
            }
        }
    }

    public WorkoutExercise getCurrentWorkoutExercise() {
        return currentWorkoutExercise;
    }


    public List<WorkoutExercise> getNativeExercises() {
        return exercises;
    }

    public Set getNextSet() {
        // The increment comes before the bounds check, so from index 1 of 3 sets this returns set
        // 2 and from index 2 it moves on.
        currentWorkoutExerciseSet++;
        if (workoutExercises.get(currentWorkoutExercise).size() > currentWorkoutExerciseSet) {
            return workoutExercises.get(currentWorkoutExercise).get(currentWorkoutExerciseSet);
        } else {
            if (haveNextExercise()) {
                int nextExerciseIndex = exercises.indexOf(currentWorkoutExercise) + 1;
                currentWorkoutExercise = exercises.get(nextExerciseIndex);
                currentWorkoutExerciseSet = -1;
                // If the next exercise has no sets, this recursion keeps skipping ahead until a
                // set is found or the list ends.
                return getNextSet();
            } else {
                return null;
            }
        }
    }

    /**
     * The index given is the one before the returned set, so passing 2 yields set 3, and passing
     * -1 yields the first set.
     */
    public Set getNextSet(WorkoutExercise workoutExercise, int setIndex) {
        currentWorkoutExerciseSet = setIndex;
        currentWorkoutExercise = workoutExercise;
        return getNextSet();
    }

    public String getNote(WorkoutExercise workoutExercise) {
        return notes.get(workoutExercise);
    }

    public Map<WorkoutExercise, String> getNotes() {
        return notes;
    }

    public Set getPreviousSet() {
        currentWorkoutExerciseSet--;
        // Dropping below 0 moves to the previous exercise. If that exercise has 4 sets, the index
        // becomes 2 and getNextSet lands on set 3.
        if (currentWorkoutExerciseSet > -1) {
            return workoutExercises.get(currentWorkoutExercise).get(currentWorkoutExerciseSet);
        } else {
            if (havePreviousExercise()) {
                int previousExerciseIndex = exercises.indexOf(currentWorkoutExercise) - 1;
                currentWorkoutExercise = exercises.get(previousExerciseIndex);
                // Position just before the last set so that getNextSet() lands on it
                currentWorkoutExerciseSet = workoutExercises.get(currentWorkoutExercise).size() - 2;
                return getNextSet();
            } else {
                return null;
            }
        }
    }

    public int getSetCount(WorkoutExercise workoutExercise) {
        return workoutExercises.get(workoutExercise).size();
    }

    public IWorkout getWorkout() {
        return workout;
    }

    public Map<WorkoutExercise, List<Set>> getWorkoutExerciseSets() {
        return workoutExercises;
    }

    public int getWorkoutStatisticId() {
        return workoutStatisticId;
    }

    public boolean haveCurrentSet() {
        return workoutExercises.get(currentWorkoutExercise).size() > currentWorkoutExerciseSet;
    }

    public boolean haveNextExercise() {
        int exerciseIndex = exercises.indexOf(currentWorkoutExercise);
        // An index of i + 1 is valid only while the list is longer than that, so the last exercise
        // gives false.
        return exercises.size() > exerciseIndex + 1;
    }

    public boolean haveNextSet() {
        return haveNextSet(currentWorkoutExercise, currentWorkoutExerciseSet) || haveNextExercise();
    }

    public boolean haveNextSet(WorkoutExercise workoutExercise, int index) {
        return workoutExercises.get(workoutExercise).size() > index + 1;
    }

    public boolean havePreviousSet() {
        return (currentWorkoutExerciseSet > 0) || havePreviousExercise();
    }

    public boolean nextSetIsNewExercise() {
        // True exactly when the cursor is on the last set, so the next step crosses into another
        // exercise.
        return workoutExercises.get(currentWorkoutExercise).size() == currentWorkoutExerciseSet + 1;
    }

    public boolean previousApproachIsNewGymnastic() {
        return currentWorkoutExerciseSet == 0;
    }

    public void saveValue(WorkoutExerciseItem item, Measure measure, Double value) {
        // The write goes into the shared Set object, so it shows up through getWorkoutExerciseSets
        // and in the caller's lists.
        Set set = workoutExercises.get(currentWorkoutExercise).get(currentWorkoutExerciseSet);
        ((Map) set.getExerciseMeasures().get(item)).put(measure, value);
    }

    /**
     * The index is taken without a bounds check, and later lookups rely on it being in range.
     */
    public void setCurrentSet(int currentSet) {
        currentWorkoutExerciseSet = currentSet;
    }

    public void setCurrentWorkoutExercise(WorkoutExercise currentTrainingGymnastic) {
        this.currentWorkoutExercise = currentTrainingGymnastic;
    }

    public void setNotes(Map<WorkoutExercise, String> notes) {
        this.notes = notes;
    }

    public void setWorkout(IWorkout workout) {
        this.workout = workout;
    }

    public void setWorkoutStatisticId(int workoutStatisticId) {
        this.workoutStatisticId = workoutStatisticId;
    }

    @Override
    public String toString() {
        return workoutExercises.toString();
    }

    private boolean havePreviousExercise() {
        // A result of 0 (first exercise) or -1 (not in the list) both mean there is no previous
        // exercise.
        int exerciseIndex = exercises.indexOf(currentWorkoutExercise);
        return exerciseIndex > 0;
    }
}
