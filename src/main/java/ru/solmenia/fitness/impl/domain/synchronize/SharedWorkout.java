/*
 * Describes one workout in a shared program: an id, three name variants and its position, plus the
 * exercises it contains. The exercise list starts empty and is filled through getExercises. The
 * class has no setters and no equals, so instances compare by identity.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharedWorkout implements Serializable{
	private static final long serialVersionUID = -8857521483384806692L;
	private List<SharedExercise> exercises = new ArrayList<SharedExercise>();
	private long id;
	private String name;
	private String nameRus;
	private String nameEng;
	private int order;
	public SharedWorkout(long id, String name, String nameRus, String nameEng, int order) {
		super();
		this.id = id;
		this.name = name;
		this.nameRus = nameRus;
		this.nameEng = nameEng;
		this.order = order;
	}
	public List<SharedExercise> getExercises() {
		return exercises;
	}
	public long getId() {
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
	public int getOrder() {
		return order;
	}

}
