/*
 * Mutable holder for one set record: an exercise link, measure, set number and value, plus a
 * modification time and a stretch flag. Identity in equals and hashCode rests on the four numeric
 * fields only. Two objects that differ just in modificationDate or stretch therefore count as
 * equal and hash alike.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class WorkoutExerciseSetForSync {

	/**
	 * Package-private like the next three fields, so code in the same package can read and change
	 * them without the setters.
	 */
	int trainingGymnasticId;
	int measureId;
	int approach;
	double value;
	private Date modificationDate;
	private boolean stretch;
	
	public WorkoutExerciseSetForSync(int trainingGymnasticId, int measureId, int approach, double value, Date modificationDate, boolean stretch) {
		this.trainingGymnasticId = trainingGymnasticId;
		this.measureId = measureId;
		this.approach = approach;
		this.value = value;
		this.modificationDate = modificationDate;
		this.stretch = stretch;
	}
	
	/**
	 * Compares value through doubleToLongBits, so NaN equals NaN while 0.0 and -0.0 differ, which
	 * keeps it consistent with hashCode.
	 */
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
		WorkoutExerciseSetForSync other = (WorkoutExerciseSetForSync) obj;
		if (approach != other.approach) {
			return false;
		}
		if (measureId != other.measureId) {
			return false;
		}
		if (trainingGymnasticId != other.trainingGymnasticId) {
			return false;
		}
		if (Double.doubleToLongBits(value) != Double
				.doubleToLongBits(other.value)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Exposes the approach field under the name set; setApproach is its writer.
	 */
	public int getSet() {
		return approach;
	}
	
	
	public int getMeasureId() {
		return measureId;
	}
	
	
	public Date getModificationDate() {
		return modificationDate;
	}

	/**
	 * Returns trainingGymnasticId, which is written through setTrainingGymansticId.
	 */
	public int getWorkoutExerciseId() {
		return trainingGymnasticId;
	}
	
	
	public double getValue() {
		return value;
	}
	
	/**
	 * Mixes the same four fields as equals, using multiplier 31, and folds the value's 64 bits to
	 * 32 by XOR of its halves. Changing any of these fields after the object is used as a HashSet
	 * element or HashMap key leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + approach;
		result = prime * result + measureId;
		result = prime * result + trainingGymnasticId;
		long temp;
		temp = Double.doubleToLongBits(value);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	public boolean isStretch() {
		return stretch;
	}

	public void setApproach(int approach) {
		this.approach = approach;
	}

	
	public void setMeasureId(int measureId) {
		this.measureId = measureId;
	}
	
	
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	
	
	public void setStretch(boolean stretch) {
		this.stretch = stretch;
	}

	public void setTrainingGymansticId(int trainingGymnasticId) {
		this.trainingGymnasticId = trainingGymnasticId;
	}
	
	
	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * Prints the four identity fields only; modificationDate and stretch are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrainingGymnasticApproachForSync [trainingGymnasticId=");
		builder.append(trainingGymnasticId);
		builder.append(", measureId=");
		builder.append(measureId);
		builder.append(", approach=");
		builder.append(approach);
		builder.append(", value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
