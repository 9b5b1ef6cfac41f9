/*
 * Keeps the position in a workout in progress, an ordered list of exercises each with a list of
 * sets plus the index of the current set, and moves that position forward and back across exercise
 * boundaries. Navigation and edit methods call changeAction, which adds the elapsed real time
 * since the previous call to a running duration, so duration counts time up to the latest action.
 * The object is Serializable so the whole state, including duration and lastUpdate, can be saved
 * and reloaded; after loading, restoreTime must run before the next changeAction.
 */
package ru.solmenia.fitness.impl.services;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;

public class WorkoutHelper implements Serializable {
	/**
	 * Index into the current exercise's set list; navigation briefly sets it to -1 so the
	 * following increment lands on 0, and it can rest at the list size when no further exercise
	 * exists.
	 */
	private int currentWorkoutExerciseSet = 0;
	private IWorkout workout;
	private int workoutStatisticId;
	private WorkoutExercise currentWorkoutExercise;
	private List<WorkoutExercise> exercises;
	/**
	 * Sets of each exercise; exercises holds the same keys in navigation order.
	 */
	private Map<WorkoutExercise, List<Set>> workoutExercises;
	private Map<WorkoutExercise, String> notes;
	private long duration = 0;
	/**
	 * SystemClock.elapsedRealtime() reading at the last changeAction or restoreTime; duration
	 * grows by the gap between readings.
	 */
	private long lastUpdate;

	protected WorkoutHelper(IWorkout workout,
			Map<WorkoutExercise, List<Set>> workoutExerciseSets,
			int workoutStatisticId, WorkoutExercise startExercise) {
		this.workoutStatisticId = workoutStatisticId;
		this.workout = workout;
		workoutExercises = new HashMap<WorkoutExercise, List<Set>>(workoutExerciseSets);
		// Navigation order is the key iteration order of the passed map, so the caller's map type
		// decides which exercise comes first; the map must be non-empty or get(0) below throws.
		exercises = new ArrayList<WorkoutExercise>(
				workoutExerciseSets.keySet());
		currentWorkoutExercise = startExercise==null ? exercises.get(0) : startExercise;
		lastUpdate = SystemClock.elapsedRealtime();
	}

	protected WorkoutHelper(IWorkout workout,
			Map<WorkoutExercise, List<Set>> workoutExerciseSets,
			int workoutStatisticId) {
		this.workoutStatisticId = workoutStatisticId;
		this.workout = workout;
		workoutExercises = new HashMap<WorkoutExercise, List<Set>>(workoutExerciseSets);
		exercises = new ArrayList<WorkoutExercise>(
				workoutExerciseSets.keySet());
		currentWorkoutExercise = exercises.get(0);
		lastUpdate = SystemClock.elapsedRealtime();
	}

	protected void addSetToCurrentExercise() {
		List<Set> currentSets = workoutExercises.get(currentWorkoutExercise);
		// The new set is built from the last one, so the current exercise must already hold at
		// least one set.
		Set s = currentSets.get(currentSets.size() - 1);
		Set newSet = new Set(s);
		currentSets.add(newSet);
		changeAction();
	}

	protected void changeAction() {
		long nowTime = SystemClock.elapsedRealtime();
		// Example: lastUpdate 10000 ms and now 12500 ms add 2500 ms to duration.
		duration = duration + nowTime - lastUpdate;
		lastUpdate = nowTime;
	}

	protected void addWorkoutExercise(WorkoutExercise workoutExercise,
			Set workoutSet) {
		exercises.add(workoutExercise);
		List<Set> list = new ArrayList<Set>();
		list.add(workoutSet);
		workoutExercises.put(workoutExercise, list);
		changeAction();
	}

	public boolean currentSetIsStretch() {
		return workoutExercises.get(currentWorkoutExercise).get(
				currentWorkoutExerciseSet).isStretch();

	}

	public int getCurrentApproachesCount() {
		return getSetCount(currentWorkoutExercise);
	}

	public int getCurrentExerciseSet() {
		return currentWorkoutExerciseSet;
	}

	public Set getCurrentSet() {
		Set set = null;
		// Unlike getNextSet, the index is not advanced first; when it already points past the last
		// set, the next exercise is entered and getNextSet turns index -1 into 0, returning that
		// exercise's first set, or null when no exercise follows.
		if (workoutExercises.get(currentWorkoutExercise).size() > currentWorkoutExerciseSet) {
			set = workoutExercises.get(currentWorkoutExercise).get(
					currentWorkoutExerciseSet);
		} else {
			if (haveNextExercise()) {
				int nextIndex = exercises.indexOf(currentWorkoutExercise) + 1;
				currentWorkoutExercise = exercises.get(nextIndex);
				currentWorkoutExerciseSet = -1;
				set = getNextSet();
			}
		}
		return set;
	}

	public WorkoutExercise getCurrentWorkoutExercise() {
		return currentWorkoutExercise;
	}

	public List<WorkoutExercise> getNativeExercises() {
		return exercises;
	}

	public Map<WorkoutExercise, List<Set>> getNativeSets() {
		return workoutExercises;
	}

	protected Set getNextSet() {
		// Example: with 3 sets at index 2, the index becomes 3, which is out of range, so the next
		// exercise is taken with index -1 and the recursive call returns its set 0; an empty next
		// exercise is passed over by the same recursion. With no next exercise the result is null
		// and the index stays at 3.
		currentWorkoutExerciseSet++;
		changeAction();
		Set set = null;
		if (workoutExercises.get(currentWorkoutExercise).size() > currentWorkoutExerciseSet) {
			set = workoutExercises.get(currentWorkoutExercise).get(
					currentWorkoutExerciseSet);
		} else {
			if (haveNextExercise()) {
				int nextIndex = exercises.indexOf(currentWorkoutExercise) + 1;
				currentWorkoutExercise = exercises.get(nextIndex);
				currentWorkoutExerciseSet = -1;
				set = getNextSet();
			}
		}
		return set;
	}

	protected Set getNextSet(WorkoutExercise workoutExercise,
			int currentWorkoutExerciseSet) {
		// Jumps to the given exercise and index, then advances one set, so passing index k yields
		// set k+1 of that exercise or the next exercise's first set.
		this.currentWorkoutExerciseSet = currentWorkoutExerciseSet;
		this.currentWorkoutExercise = workoutExercise;
		this.changeAction();
		return getNextSet();
	}

	public String getNote(WorkoutExercise workoutExercise) {
		// notes stays null until setNotes is called, so setNotes must come first.
		return notes.get(workoutExercise);
	}

	public Map<WorkoutExercise, String> getNotes() {
		return notes;
	}

	protected Set getPreviousSet() {
		currentWorkoutExerciseSet--;
		changeAction();
		Set set = null;
		// When the index falls to -1 the previous exercise is entered; with no previous exercise
		// null is returned and the index stays at -1.
		if (currentWorkoutExerciseSet > -1) {
			set = workoutExercises.get(currentWorkoutExercise).get(
					currentWorkoutExerciseSet);
		} else {
			if (havePreviousExercise()) {
				int previousIndex = exercises.indexOf(currentWorkoutExercise) - 1;
				currentWorkoutExercise = exercises.get(previousIndex);
				if (workoutExercises.get(currentWorkoutExercise).isEmpty()) {
					// An exercise with no sets is skipped by stepping back again.
					currentWorkoutExerciseSet = 0;
					set = getPreviousSet();
				} else {
					// Setting size-2 and then calling getNextSet lands on the last set: with 4
					// sets the index goes to 2, then 3.
					currentWorkoutExerciseSet = workoutExercises.get(
							currentWorkoutExercise).size() - 2;
					set = getNextSet();
				}
			}
		}
		return set;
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
		int currentIndex = exercises.indexOf(currentWorkoutExercise);
		// indexOf gives -1 for an exercise not in the list, which then reports a next exercise
		// whenever the list is non-empty.
		return exercises.size() > currentIndex + 1;
	}

	public boolean haveNextSet() {
		return haveNextSet(currentWorkoutExercise, currentWorkoutExerciseSet)
				|| haveNextExercise();
	}

	public boolean haveNextSet(WorkoutExercise workoutExercise, int set) {
		// Example: with 3 sets, set 1 gives true and set 2 gives false.
		return workoutExercises.get(workoutExercise).size() > set + 1;

	}

	public boolean havePreviousSet() {
		return currentWorkoutExerciseSet > 0 || havePreviousExercise();
	}

	public boolean nextSetIsNewExercise() {
		// True when the current index is the last set, so the next step crosses into another
		// exercise.
		return workoutExercises.get(currentWorkoutExercise).size() == currentWorkoutExerciseSet + 1;
	}

	public boolean previousApproachIsNewGymnastic() {
		return currentWorkoutExerciseSet == 0;
	}

	protected void saveValue(WorkoutExerciseItem e, Measure m, Double value) {
		// The current index must be in range and the set's measure map must already hold an entry
		// for e.
		Set set = workoutExercises.get(currentWorkoutExercise).get(
				currentWorkoutExerciseSet);
		set.getExerciseMeasures().get(e).put(m, value);
		changeAction();
	}

	public void setCurrentWorkoutExercise(WorkoutExercise currentTrainingGymnastic) {
		// Leaves the set index as it is and does not call changeAction.
		currentWorkoutExercise = currentTrainingGymnastic;
	}

	protected void setNotes(Map<WorkoutExercise, String> notes) {
		this.notes = notes;
	}

	protected void setWorkout(IWorkout workout) {
		this.workout = workout;
	}

	protected void setWorkoutStatisticId(int trainingId) {
		workoutStatisticId = trainingId;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return workoutExercises.toString();
	}

	protected void setCurrentSet(int currentSet) {
		// The index is stored as given, without a range check.
		currentWorkoutExerciseSet = currentSet;
		changeAction();
	}

	private boolean havePreviousExercise() {
		int currentIndex = exercises.indexOf(currentWorkoutExercise);
		return currentIndex > 0;
	}

	protected void restoreTime() {
		// Resets the reference point without adding to duration, so time between saving and
		// reloading is not counted; elapsedRealtime also restarts at boot, which would make an old
		// reading meaningless.
		lastUpdate = SystemClock.elapsedRealtime();
	}

}
