/*
 * Carries one program record for synchronization: id, a name in three variants, a removal flag and
 * the last modification time. Equality and hashing use only the id and the name. The Russian and
 * English names, the removal flag and the modification time do not affect either method.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class ProgramForSync {
	private int id;
	private String name;
	private String nameEng;
	private String nameRus;
	private boolean removed;
	private Date modificationDate;
	/**
	 * nameRus comes before nameEng here, the reverse of the field order; both are String, so
	 * swapped arguments compile without error.
	 */
	public ProgramForSync(int id, String name, String nameRus,String nameEng, boolean removed,
			Date modificationDate) {
		this.id = id;
		this.name = name;
		this.nameEng = nameEng;
		this.nameRus = nameRus;
		this.removed = removed;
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
		ProgramForSync other = (ProgramForSync) obj;
		if (id != other.id)
			return false;
		// Two null names are equal to each other; a null name never equals a non-null one.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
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
		// A null name adds 0 to the hash, which matches the null handling in equals.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	public boolean isRemoved() {
		return removed;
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
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

}
