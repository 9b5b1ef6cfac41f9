/*
 * Holds one workout's date, its exercise, a maximum set count and per-measure lists of string
 * values. The date and maxSet are fixed in the constructor, while the exercise and the values are
 * set later and stay null until then.
 */
package ru.solmenia.fitness.view.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;

public class StatisticHelperMeasures {
	private Date workoutDate;
	private WorkoutExercise wExercise;
	/**
	 * Only stored and returned here; nothing in this class checks it against the value lists.
	 */
	private int maxSet;
	private Map<Measure, List<String>> measureValues;

	public StatisticHelperMeasures(Date date, int maxSet) {
		workoutDate = date;
		this.maxSet = maxSet;
	}

	public int getMaxSet() {
		return maxSet;
	}

	public Map<Measure, List<String>> getMeasureValues() {
		return measureValues;
	}

	public Date getWorkoutDate() {
		return workoutDate;
	}

	public WorkoutExercise getWorkoutExercise() {
		return wExercise;
	}

	public void setMeasureValues(Map<Measure, List<String>> measureValues) {
		this.measureValues = measureValues;
	}

	public void setWorkoutExercise(WorkoutExercise wExercise) {
		this.wExercise = wExercise;
	}

}
