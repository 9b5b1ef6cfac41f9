/*
 * Mutable holder for a workout record: an id, a name with Russian and English variants, a removal
 * flag and a modification time. Equality and hashing use only id and name. Editing the localized
 * names, the flag or the date therefore leaves an object equal to its earlier self.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

/**
 * Прокранка для передачи информации о тренировке на сервер
 *
 */
public class WorkoutForSync {

	private int id;
	private Date modificationDate;
	private String name;
	private String nameEng;
	private String nameRus;
	private boolean remove;
	
	/**
	 * The parameter order is name, nameRus, nameEng, which differs from the field order; both are
	 * Strings, so swapping the last two arguments still compiles.
	 */
	public WorkoutForSync(int id, String name, String nameRus, String nameEng, boolean remove, Date modificationDate) {
		this.id = id; 
		this.name = name;
		this.nameEng = nameEng;
		this.nameRus = nameRus;
		this.remove = remove;
		this.modificationDate = modificationDate;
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
		WorkoutForSync other = (WorkoutForSync) obj;
		if (id != other.id) {
			return false;
		}
		// A null name equals only another null name, and hashCode gives null a contribution of 0
		// to match.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
	
	
	public int getId() {
		return id;
	}
	
	
	public Date getModificationDate() {
		return modificationDate;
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

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * isRemove and isRemoved both read the same remove field.
	 */
	public boolean isRemove() {
		return remove;
	}

	public boolean isRemoved() {
		return remove;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public void setNameEng(String nameEng) {
		this.nameEng = nameEng;
	}

	
	public void setNameRus(String nameRus) {
		this.nameRus = nameRus;
	}

	
	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
