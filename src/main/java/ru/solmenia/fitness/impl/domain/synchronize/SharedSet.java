/*
 * Holds one numbered set and a stretch flag, with that set's exercise items in a list that starts
 * empty and is filled through getItems.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharedSet implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<SharedExerciseItem> items = new ArrayList<SharedExerciseItem>();
	private int set;
	private boolean stretch;
	public SharedSet(int set,boolean stretch) {
		this.set = set;
		this.stretch = stretch;
	}
	public List<SharedExerciseItem> getItems() {
		return items;
	}
	public int getSet() {
		return set;
	}
	public boolean isStretch() {
		return stretch;
	}
	

}
