/*
 * Groups exercise values by measure and, through compile, records for each measure the largest
 * value count among its exercises as a column count. Callers fill getMeasures first and then call
 * compile; measuresColumnCount changes only there.
 */
package ru.solmenia.fitness.view.utils;

import java.util.HashMap;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;

public class WorkoutMeasuresStatisticHelper {
	private Map<Measure, Integer> measuresColumnCount = new HashMap<Measure, Integer>();
	private Map<Measure, Map<WorkoutExercise, WorkoutExerciseValues>> measures = new HashMap<Measure, Map<WorkoutExercise, WorkoutExerciseValues>>();

	/**
	 * For a measure whose exercises hold 3 and 5 values, the count is 5, and a measure with no
	 * exercises gets 0. Calling it again overwrites existing keys but does not remove entries for
	 * measures that have since been taken out.
	 */
	public void compile() {
		for (Measure m : measures.keySet()) {
			int maxColumnCount = 0;
			Map<WorkoutExercise, WorkoutExerciseValues> gymnastics = measures.get(m);
			for (WorkoutExercise tGymnastic : gymnastics.keySet()) {
				if (gymnastics.get(tGymnastic).getValues().size() > maxColumnCount) {
					maxColumnCount = gymnastics.get(tGymnastic).getValues().size();
				}
			}
			measuresColumnCount.put(m, maxColumnCount);

		}
	}

	public Map<Measure, Map<WorkoutExercise, WorkoutExerciseValues>> getMeasures() {
		return measures;
	}

	public Map<Measure, Integer> getMeasuresColumnCount() {
		return measuresColumnCount;
	}

}
