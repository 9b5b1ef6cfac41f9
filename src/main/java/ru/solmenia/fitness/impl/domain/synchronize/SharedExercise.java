/*
 * Groups the exercise items at one position of a workout, with a superset flag. The item list is
 * the one the caller passes in, while the set list starts empty and is filled by adding to the
 * list that getSets returns.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharedExercise implements Serializable {
	private static final long serialVersionUID = 782614969536153258L;

	private List<SharedExerciseItem> exercises;
	private List<SharedSet> sets = new ArrayList<SharedSet>();
	private int order;
	private boolean superset;

	public SharedExercise(int order, boolean superset,List<SharedExerciseItem> items) {
		this.exercises = items;
		this.order = order;
		this.superset = superset;
	}

	public List<SharedExerciseItem> getExercises() {
		return exercises;
	}

	public int getOrder() {
		return order;
	}

	public List<SharedSet> getSets() {
		return sets;
	}
	
	public boolean isSuperset() {
		return superset;
	}
}
