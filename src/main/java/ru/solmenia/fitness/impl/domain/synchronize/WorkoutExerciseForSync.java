/*
 * Carries one placement of an exercise within a workout for synchronization: its own id, the
 * workout and exercise ids, its position, a removal flag, the modification time and superset data.
 * Equality and hashing use the id, workout id and exercise id together. Order, removal, the
 * superset fields and the modification time can change without affecting them.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class WorkoutExerciseForSync {
	/**
	 * There is no setter for id, so it stays fixed after construction.
	 */
	private int id;
	private int trainingId;
	private int gymnasticId;
	private int order;
	private boolean removed;
	private Date modificationDate;
	private boolean superset;
	private int supersetOrder;
	
	/**
	 * trainingId comes before gymnasticId; both are int, so swapped arguments compile but store
	 * the ids in the wrong fields.
	 */
	public WorkoutExerciseForSync(int id, int trainingId, int gymnasticId,
			int order, boolean removed, Date modificationDate,boolean superset,int supersetOrder) {
		this.id = id;
		this.trainingId = trainingId;
		this.gymnasticId = gymnasticId;
		this.order = order;
		this.removed = removed;
		this.modificationDate = modificationDate;
		this.superset = superset;
		this.supersetOrder = supersetOrder;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkoutExerciseForSync other = (WorkoutExerciseForSync) obj;
		if (gymnasticId != other.gymnasticId)
			return false;
		if (id != other.id)
			return false;
		if (trainingId != other.trainingId)
			return false;
		return true;
	}
	/**
	 * Returns gymnasticId. The accessor names differ: getExerciseId pairs with setGymnasticId, and
	 * getWorkoutId pairs with setTrainingId.
	 */
	public int getExerciseId() {
		return gymnasticId;
	}
	public int getId() {
		return id;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public int getOrder() {
		return order;
	}
	public int getSupersetOrder() {
		return supersetOrder;
	}
	public int getWorkoutId() {
		return trainingId;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + gymnasticId;
		result = prime * result + id;
		result = prime * result + trainingId;
		return result;
	}
	public boolean isRemoved() {
		return removed;
	}
	public boolean isSuperset() {
		return superset;
	}
	public void setGymnasticId(int gymnasticId) {
		this.gymnasticId = gymnasticId;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
	public void setSuperset(boolean superset) {
		this.superset = superset;
	}
	public void setSupersetOrder(int supersetOrder) {
		this.supersetOrder = supersetOrder;
	}
	public void setTrainingId(int trainingId) {
		this.trainingId = trainingId;
	}
	@Override
	public String toString() {
		// Prints the label TrainingGymnasticForSync and leaves out the removal, superset and
		// modification fields.
		return "TrainingGymnasticForSync [id=" + id + ", trainingId="
				+ trainingId + ", gymnasticId=" + gymnasticId + ", order="
				+ order + "]";
	}
	

}
