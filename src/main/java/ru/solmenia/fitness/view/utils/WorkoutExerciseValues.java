/*
 * Pairs a workout exercise with integer-keyed string values, which LinkedHashMap keeps in
 * insertion order. The map starts empty and is filled through getValues.
 */
package ru.solmenia.fitness.view.utils;

import android.annotation.SuppressLint;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;

public class WorkoutExerciseValues {
	/**
	 * The suppression keeps a boxed Integer map instead of the SparseArray that Android lint
	 * suggests.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> values = new LinkedHashMap<Integer, String>();
	private WorkoutExercise trainingGymnastic;

	public WorkoutExerciseValues(WorkoutExercise tGymnastic) {
		trainingGymnastic = tGymnastic;
	}

	public WorkoutExercise getTrainingGymnastic() {
		return trainingGymnastic;
	}

	public Map<Integer, String> getValues() {
		return values;
	}

}
