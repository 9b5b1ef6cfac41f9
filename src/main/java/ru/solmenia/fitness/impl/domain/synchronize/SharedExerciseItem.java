/*
 * Describes one exercise within a shared workout: its id, three name variants, the id of its
 * workout-exercise link, its muscle group and an ordered set of measures. Equality and hashing
 * cover the id, all three names and the workout-exercise id, but not the muscle group or the
 * measures. The values set can therefore change while the item sits in a hash-based collection.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class SharedExerciseItem implements Serializable{
	private static final long serialVersionUID = -296993338213476029L;
	private long id;
	private String name;
	private String nameRus;
	private String nameEng;
	private long workoutExerciseId;
	private SharedMuscleGroup muscleGroup;
	/**
	 * LinkedHashSet keeps measures in the order they were added and drops duplicates as judged by
	 * SharedMeasure's own equals and hashCode.
	 */
	private Set<SharedMeasure> values = new LinkedHashSet<SharedMeasure>();
	
	public SharedExerciseItem(long id, String name,String nameRus,String nameEng,
			long trainingGymnatisId, SharedMuscleGroup muscleGroup) {
		super();
		this.id = id;
		this.muscleGroup = muscleGroup;
		this.name = name;
		this.nameRus = nameRus;
		this.nameEng = nameEng;
		// The constructor argument trainingGymnatisId is stored as workoutExerciseId.
		this.workoutExerciseId = trainingGymnatisId;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SharedExerciseItem other = (SharedExerciseItem) obj;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (nameEng == null) {
			if (other.nameEng != null)
				return false;
		} else if (!nameEng.equals(other.nameEng))
			return false;
		if (nameRus == null) {
			if (other.nameRus != null)
				return false;
		} else if (!nameRus.equals(other.nameRus))
			return false;
		if (workoutExerciseId != other.workoutExerciseId)
			return false;
		return true;
	}
	public long getId() {
		return id;
	}
	public SharedMuscleGroup getMuscleGroup() {
		return muscleGroup;
	}
	public String getName() {
		return name;
	}
	public String getNameEng() {
		return nameEng;
	}
	public String getNameRus() {
		return nameRus;
	}
	
	public Set<SharedMeasure> getValues() {
		return values;
	}
	public long getWorkoutExerciseId() {
		return workoutExerciseId;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its high and low halves; for id 5 the high
		// half is 0, so the result is 5.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((nameEng == null) ? 0 : nameEng.hashCode());
		result = prime * result
				+ ((nameRus == null) ? 0 : nameRus.hashCode());
		result = prime * result
				+ (int) (workoutExerciseId ^ (workoutExerciseId >>> 32));
		return result;
	}

}
