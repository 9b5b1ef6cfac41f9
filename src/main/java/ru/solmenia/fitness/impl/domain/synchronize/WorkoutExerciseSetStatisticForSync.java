/*
 * Mutable holder for one recorded set statistic: exercise link, measure, set number, value, the
 * date it applies to, a modification time and a statistic id. equals and hashCode agree on five
 * fields: approach, measureId, date, trainingGymansticId and value. modificationDate and
 * trainingStatisticId take no part in them, so two entries with different statistic ids but the
 * same data compare equal and collapse into one in a HashSet.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class WorkoutExerciseSetStatisticForSync {
	
	/**
	 * Package-private like the next three fields, so same-package code can change them without
	 * going through the setters.
	 */
	int trainingGymansticId;
	int measureId;
	int approach;
	double value;
	private Date date;
	private Date modificationDate;
	private int trainingStatisticId;
	
	/**
	 * The first parameter, spelled trainingGymanstickId, is stored in trainingGymansticId.
	 */
	public WorkoutExerciseSetStatisticForSync(int trainingGymanstickId, int measureId, int approach, double value, Date date, Date modificationDate, int trainingStatisticId) {
		this.trainingGymansticId = trainingGymanstickId;
		this.measureId = measureId;
		this.approach = approach;
		this.value = value;
		this.date = date;
		this.modificationDate = modificationDate;
		this.trainingStatisticId = trainingStatisticId;
	}
	

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WorkoutExerciseSetStatisticForSync other = (WorkoutExerciseSetStatisticForSync) obj;
		if (approach != other.approach) {
			return false;
		}
		if (measureId != other.measureId) {
			return false;
		}
		// A null date equals only another null date; otherwise Date.equals compares the two
		// millisecond times.
		if (date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!date.equals(other.date)) {
			return false;
		}
		if (trainingGymansticId != other.trainingGymansticId) {
			return false;
		}
		// Bitwise comparison of the doubles: NaN matches NaN, while 0.0 and -0.0 do not match.
		if (Double.doubleToLongBits(value) != Double
				.doubleToLongBits(other.value)) {
			return false;
		}
		return true;
	}
	
	
	public int getSet() {
		return approach;
	}
	
	
	public Date getDate() {
		return date;
	}
	
	
	public int getMeasureId() {
		return measureId;
	}
	
	
	public Date getModificationDate() {
		return modificationDate;
	}
	
	
	public int getWorkoutExerciseId() {
		return trainingGymansticId;
	}
	
	
	public int getWorkoutStatisticId() {
		return this.trainingStatisticId;
	}
	
	
	public double getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + approach;
		result = prime * result + measureId;
		// A null date contributes 0, matching the null handling in equals.
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + trainingGymansticId;
		long temp;
		temp = Double.doubleToLongBits(value);
		// Folds the 64-bit pattern into an int by XOR of its high and low halves; for example,
		// bits 0x0000000100000002 give 1 ^ 2 = 3.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	
	public void setApproach(int approach) {
		this.approach = approach;
	}
	
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	
	public void setMeasureId(int measureId) {
		this.measureId = measureId;
	}
	
	
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	
	
	/**
	 * Writer for trainingGymansticId, which is read back through getWorkoutExerciseId.
	 */
	public void setTrainingGymnasticId(int trainingGymnasticId) {
		this.trainingGymansticId = trainingGymnasticId;
	}
	

	public void setTrainingStatisticId(int trainingStatisticId) {
		this.trainingStatisticId = trainingStatisticId;
	}
	
	
	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * Prints the five identity fields; modificationDate and trainingStatisticId are not shown.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrainingGymnasticApproachStatisticForSync [trainingGymnasticId=");
		builder.append(trainingGymansticId);
		builder.append(", measureId=");
		builder.append(measureId);
		builder.append(", approach=");
		builder.append(approach);
		builder.append(", value=");
		builder.append(value);
		builder.append(", date=");
		builder.append(date);
		builder.append("]");
		return builder.toString();
	}
}
