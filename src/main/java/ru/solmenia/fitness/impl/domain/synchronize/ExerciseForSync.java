/*
 * Carries one exercise record for synchronization: id, a name in three variants, a muscle group
 * number, a removal flag and the last modification time. Equality and hashing depend only on id
 * and muscle group. Names, the removal flag and the modification time can change without changing
 * how the object is found in a hash set or map.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class ExerciseForSync {
	private int id;
	private String name;
	private String englishName;
	private String russianName;
	private int muscleGroup;
	private boolean remove;
	private Date modificationDate;
	


	/**
	 * russianName comes before englishName in the parameter list; both are String, so swapped
	 * arguments compile without error and store the names in the wrong fields.
	 */
	public ExerciseForSync(int id, String name, String russianName,String englishName, int group, boolean remove,
			Date modificationDate) {
		this.id = id;
		this.name = name;
		this.englishName = englishName;
		this.russianName = russianName;
		this.muscleGroup = group;
		this.remove = remove;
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
		ExerciseForSync other = (ExerciseForSync) obj;
		// Two records with the same id but different muscle groups are not equal.
		if (id != other.id)
			return false;
		if (muscleGroup != other.muscleGroup)
			return false;
		return true;
	}
	public String getEnglishName() {
		return englishName;
	}
	public int getId() {
		return id;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public int getMuscleGroup() {
		return muscleGroup;
	}
	public String getName() {
		return name;
	}
	public String getRussianName() {
		return russianName;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + muscleGroup;
		return result;
	}
	public boolean isRemove() {
		return remove;
	}
	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	public void setMuscleGroup(int muscleGroup) {
		this.muscleGroup = muscleGroup;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRemove(boolean remove) {
		this.remove = remove;
	}
	public void setRussianName(String russianName) {
		this.russianName = russianName;
	}
}
