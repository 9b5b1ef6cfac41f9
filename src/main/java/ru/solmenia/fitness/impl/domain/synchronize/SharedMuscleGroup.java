/*
 * Describes a muscle group for shared content: a numeric id plus a name in three variants, set
 * once in the constructor and only read afterwards. It does not override equals, so instances
 * compare by identity.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;

public class SharedMuscleGroup implements Serializable{
	private static final long serialVersionUID = 1418866740272428452L;
	private int id;
	private String name;
	private String nameRus;
	private String nameEng;
	public SharedMuscleGroup(int id, String name, String nameRus, String nameEng) {
		super();
		this.id = id;
		this.name = name;
		this.nameRus = nameRus;
		this.nameEng = nameEng;
	}
	public int getId() {
		return id;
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
}
