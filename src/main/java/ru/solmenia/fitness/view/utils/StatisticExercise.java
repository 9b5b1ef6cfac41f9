/*
 * Wraps a workout exercise as a map key whose identity is the exercise name. Distinct
 * WorkoutExercise objects with the same name therefore merge into a single key, as in the stats
 * map of ExercisesStatisticHelperDates.
 */
package ru.solmenia.fitness.view.utils;

import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;

public class StatisticExercise {
	private WorkoutExercise trainingGymnastic;

	public StatisticExercise(WorkoutExercise tg) {
		trainingGymnastic = tg;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatisticExercise other = (StatisticExercise) obj;
		if (trainingGymnastic == null) {
			if (other.trainingGymnastic != null)
				return false;
		} else if (!trainingGymnastic.getName().equals(other.trainingGymnastic.getName()))
			return false;
		return true;
	}

	public WorkoutExercise getTrainingGymnastic() {
		return trainingGymnastic;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null exercise hashes to 31; otherwise the result is 31 plus the name's hash,
		// consistent with equals comparing names.
		result = prime * result + ((trainingGymnastic == null) ? 0 : trainingGymnastic.getName().hashCode());
		return result;
	}
}
