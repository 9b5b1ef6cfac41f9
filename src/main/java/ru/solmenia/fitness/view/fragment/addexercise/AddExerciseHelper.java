/*
 * Keeps one shared list of chosen exercises behind getInstance, so both add-exercise fragments
 * read and change the same list object; destroy empties that list and drops the instance, so the
 * next getInstance call builds a fresh, empty one.
 */
package ru.solmenia.fitness.view.fragment.addexercise;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IExercise;

public class AddExerciseHelper {

	private List<IExercise> selectedExercises = new ArrayList<>();
	
	private static AddExerciseHelper exerciseHelper;
	
	public static AddExerciseHelper getInstance(){
		if(exerciseHelper != null){
			return exerciseHelper;
		}
		synchronized (AddExerciseHelper.class) {
			exerciseHelper = new AddExerciseHelper();
			return exerciseHelper;
		}

	}
	
	private AddExerciseHelper(){
		
	}

	public void destroy() {
		selectedExercises.clear();
		selectedExercises = null;
		exerciseHelper = null;
	}

	public List<IExercise> getSelectedExercises() {
		return selectedExercises;
	}
	
}
