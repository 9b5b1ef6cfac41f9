/*
 * Links one exercise to one measure for synchronization, with a last modification time and a
 * removal flag. Equality and hashing use only the exercise and measure ids, so a link and its
 * removed version compare equal and a hash set keeps at most one entry per pair.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class ExerciseMeasureForSync {
	private int exerciseId;
	private int measureId;
	private Date modificationDate;
	private boolean remove;
	/**
	 * Leaves both ids at 0, modificationDate null and remove false until the setters are called.
	 */
	public ExerciseMeasureForSync() {

	}
	public ExerciseMeasureForSync(int exerciseId,int measureId,Date modificationDate, boolean removed) {
		this.exerciseId = exerciseId;
		this.measureId = measureId;
		this.modificationDate = modificationDate;
		this.remove = removed;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExerciseMeasureForSync other = (ExerciseMeasureForSync) obj;
		if (exerciseId != other.exerciseId)
			return false;
		if (measureId != other.measureId)
			return false;
		return true;
	}
	public int getExerciseId() {
		return exerciseId;
	}
	public int getMeasureId() {
		return measureId;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For exercise 2 and measure 3 the hash is (31*1+2)*31+3 = 1026.
		result = prime * result + exerciseId;
		result = prime * result + measureId;
		return result;
	}
	public boolean isRemove() {
		return remove;
	}
	public void setExerciseId(int exerciseId) {
		this.exerciseId = exerciseId;
	}
	public void setMeasureId(int measureId) {
		this.measureId = measureId;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
