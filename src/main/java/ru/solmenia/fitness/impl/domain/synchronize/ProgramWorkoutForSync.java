/*
 * Places one workout at a given position within a program, with a last modification time, for
 * synchronization. Equality and hashing include every field, the modification date too. The same
 * placement saved at two different times is therefore two distinct objects in a hash set or map.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class ProgramWorkoutForSync {
	private int trainingId;
	private int complexId;
	private int order;
	private Date modificationDate;
	/**
	 * complexId comes first and trainingId second, while the fields are declared the other way
	 * round; both are int, so swapped arguments compile silently.
	 */
	public ProgramWorkoutForSync(int complexId, int trainingId, int order,
			Date modificationDate) {
		this.trainingId = trainingId;
		this.complexId = complexId;
		this.order = order;
		this.modificationDate = modificationDate;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgramWorkoutForSync other = (ProgramWorkoutForSync) obj;
		if (complexId != other.complexId)
			return false;
		if (modificationDate == null) {
			if (other.modificationDate != null)
				return false;
		} else if (!modificationDate.equals(other.modificationDate))
			return false;
		if (order != other.order)
			return false;
		if (trainingId != other.trainingId)
			return false;
		return true;
	}
	public int getComplexId() {
		return complexId;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public int getOrder() {
		return order;
	}
	public int getTrainingId() {
		return trainingId;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + complexId;
		result = prime * result + ((modificationDate == null) ? 0 : modificationDate.hashCode());
		result = prime * result + order;
		result = prime * result + trainingId;
		return result;
	}
	public void setComplexId(int complexId) {
		this.complexId = complexId;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public void setTrainingId(int trainingId) {
		this.trainingId = trainingId;
	}
	@Override
	public String toString() {
		// The printed label is ComplexTrainingForSync rather than the class name, so log output
		// carries that label; the modification date is not printed.
		return "ComplexTrainingForSync [trainingId=" + trainingId
				+ ", complexId=" + complexId + ", order=" + order + "]";
	}


}
