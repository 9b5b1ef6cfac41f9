/*
 * Carries the text recorded for one workout exercise within one workout statistic, with its
 * modification time, for synchronization. The two ids identify that pair. All fields are set once
 * in the constructor, and with no equals override instances compare by identity.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class WorkoutExerciseInfoStatisticForSync {
	private int workoutStatisticId;
	private int workoutExerciseId;
	private String text;
	private Date modificationDate;
	public WorkoutExerciseInfoStatisticForSync(int workoutStatisticId,
			int workoutExerciseId, String text, Date modificationDate) {
		this.workoutStatisticId = workoutStatisticId;
		this.workoutExerciseId = workoutExerciseId;
		this.text = text;
		this.modificationDate = modificationDate;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public String getText() {
		return text;
	}
	public int getWorkoutExerciseId() {
		return workoutExerciseId;
	}
	public int getWorkoutStatisticId() {
		return workoutStatisticId;
	}

}
