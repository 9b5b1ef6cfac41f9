/*
 * Holds one workout record: id, program and workout names, start and end dates, and duration, with
 * no setters. equals and hashCode cover id, both names, start date and duration but leave out the
 * end date. Two records that differ only in end date are therefore equal.
 */
package ru.solmenia.fitness.view.utils;

import java.util.Date;

public class WorkoutStatisticHelper {

	private int workoutStatisticId;
	private String workoutName;
	private String programName;
	private Date workoutDate;
	private Date workoutEndDate;
	private int workoutDuration;

	/**
	 * programName comes before workoutName here, so swapping the arguments would store the two
	 * names in the wrong fields.
	 */
	public WorkoutStatisticHelper(int workoutStatisticId, String programName, String workoutName, Date workoutDate, Date workoutEndDate, int workoutDuration) {
		super();
		this.workoutStatisticId = workoutStatisticId;
		this.workoutName = workoutName;
		this.programName = programName;
		this.workoutDate = workoutDate;
		this.workoutEndDate = workoutEndDate;
		this.workoutDuration = workoutDuration;
	}

	public Date getEndDate() {
		return workoutEndDate;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		WorkoutStatisticHelper other = (WorkoutStatisticHelper) obj;

		// Each reference field is compared null-safely, so two null names or dates count as equal.
		if ((programName == null ? other.programName == null : programName.equals(other.programName)) && (workoutDate == null ? other.workoutDate == null : workoutDate.equals(other.workoutDate))
				&& workoutDuration == other.workoutDuration && (workoutName == null ? other.workoutName == null : workoutName.equals(other.workoutName))
				&& workoutStatisticId == other.workoutStatisticId)
			return true;
		return false;
	}

	public String getProgramName() {
		return programName;
	}

	public Date getWorkoutDate() {
		return workoutDate;
	}

	public int getTrainingDuration() {
		return workoutDuration;
	}

	public String getWorkoutName() {
		return workoutName;
	}

	public int getWorkoutStatisticId() {
		return workoutStatisticId;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields as equals with multiplier 31, so equal records hash
		// equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((programName == null) ? 0 : programName.hashCode());
		result = prime * result + ((workoutDate == null) ? 0 : workoutDate.hashCode());
		result = prime * result + workoutDuration;
		result = prime * result + ((workoutName == null) ? 0 : workoutName.hashCode());
		result = prime * result + workoutStatisticId;
		return result;
	}

	@Override
	public String toString() {
		// Labels use older field names, such as trainingName and complexName, and the end date is
		// not printed.
		return "TrainingsStatisticHelper [trainingStatisticId=" + workoutStatisticId + ", trainingName=" + workoutName + ", complexName=" + programName + ", trainingDate=" + workoutDate
				+ ", trainingDuration=" + workoutDuration + "]";
	}

}
