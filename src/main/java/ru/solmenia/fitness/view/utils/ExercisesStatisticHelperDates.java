/*
 * Carries exercise statistics for charting. It holds a map from each exercise to its string value
 * per workout, the list of workouts, and Y bounds that the caller sets. Chart code calls
 * sortedDate and then reads workouts and stats. getGymnasticList flattens the exercises behind the
 * stat keys into one list without duplicates.
 */
package ru.solmenia.fitness.view.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;

public class ExercisesStatisticHelperDates {

	/**
	 * Neither bound is computed here; both are only stored through the setters.
	 */
	private double minValue;
	private double maxValue;
	private Map<StatisticExercise, Map<WorkoutStatistic, String>> stats; // exercises and their values per workout
	private List<WorkoutStatistic> workouts;

	/**
	 * Collects each item's exercise from every stat key's workout exercise, in first-seen order.
	 * contains relies on IExercise.equals to drop duplicates, and its linear scan makes this
	 * quadratic in the item count.
	 */
	public ArrayList<IExercise> getGymnasticList() {
		ArrayList<IExercise> exercises = new ArrayList<IExercise>();
		for (StatisticExercise stat : stats.keySet()) {
			for (WorkoutExerciseItem item : stat.getTrainingGymnastic().getItems()) {
				if (!exercises.contains(item.getExercise())) {
					exercises.add(item.getExercise());
				}
			}
		}

		return exercises;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public Map<StatisticExercise, Map<WorkoutStatistic, String>> getStats() {
		return stats;
	}

	public List<WorkoutStatistic> getWorkouts() {
		return workouts;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setStats(Map<StatisticExercise, Map<WorkoutStatistic, String>> stats) {
		this.stats = stats;
	}

	public void setWorkouts(List<WorkoutStatistic> workouts) {
		this.workouts = workouts;
	}

	/**
	 * Counts workouts, so it throws NullPointerException if setWorkouts was never called.
	 */
	public int size() {
		return workouts.size();
	}

	/**
	 * Sorts the workout list in place by start time. ASCENDING puts the earliest first;
	 * DESCENDING, or even null, falls to the else branch and puts the latest first. The explicit
	 * comparisons avoid overflow from subtracting longs, and because Collections.sort is stable,
	 * workouts with equal times keep their relative order.
	 */
	public void sortedDate(SortedType type) {
		if (type == SortedType.ASCENDING) {
			Collections.sort(workouts, new Comparator<WorkoutStatistic>() {
				@Override
				public int compare(WorkoutStatistic lhs, WorkoutStatistic rhs) {
					return lhs.getStartDate().getTime() < rhs.getStartDate().getTime() ? -1 : (lhs.getStartDate().getTime() > rhs.getStartDate().getTime() ? 1 : 0);
				}
			});
		} else
			Collections.sort(workouts, new Comparator<WorkoutStatistic>() {
				@Override
				public int compare(WorkoutStatistic lhs, WorkoutStatistic rhs) {
					return lhs.getStartDate().getTime() < rhs.getStartDate().getTime() ? 1 : (lhs.getStartDate().getTime() > rhs.getStartDate().getTime() ? -1 : 0);
				}
			});
	}

}
