/*
 * Groups sets per workout exercise: an exercise list plus a map from each exercise to its StatSet
 * list. Both are created empty, and the getters return the same instances for callers to fill.
 */
package ru.solmenia.fitness.view.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;

public class StatisticHelperSets {
	private List<WorkoutExercise> exercises = new ArrayList<WorkoutExercise>();
	private Map<WorkoutExercise, List<StatSet>> stats = new HashMap<WorkoutExercise, List<StatSet>>();

	public Map<WorkoutExercise, List<StatSet>> getStats() {
		return stats;
	}

	public List<WorkoutExercise> getExercises() {
		return exercises;
	}

}
