/*
 * Loads the shared sets of one exercise, picked out by its program, workout and exercise, and
 * reports them through the SourceLoadListener callbacks plus a typed success callback. run signals
 * progress, asks the network service for the sets, and on any of its three checked exceptions
 * signals an error and returns without storing a result. A list that loads is kept so that
 * setListener can give it to a listener attached after the load. start runs the sequence on a new
 * thread.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedSet;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;

public class SharedSetsLoader implements Runnable {
	public interface SharedSetsLoadListener extends SourceLoadListener {
		public void sharedSetsLoadSuccess(List<SharedSet> sets);
	}

	private SharedProgram program;
	private SharedWorkout workout;
	private SharedExercise exercise;
	
	private List<SharedSet> result;

	private NetworkManagementService networkMS;
	private SharedSetsLoadListener listener;

	public SharedSetsLoader(SharedProgram program, SharedWorkout workout, SharedExercise exercise, 
			NetworkManagementService networkMS,
			SharedSetsLoadListener listener) {
		this.workout = workout;
		this.program = program;
		this.exercise = exercise;
		this.networkMS = networkMS;
		this.listener = listener;
	}

	public void run() {
		if (listener != null) {
			listener.sharedSourceLoadProcess();
		}
		// The three parent objects are passed through unchanged, and the network service decides
		// how they select the sets.
		try {
			// Each failure produces exactly one error callback and a printed trace, and the method
			// returns early.
			result = networkMS.getSharedSets(program, workout, exercise);
		} catch (NetworkAvailableException e) {
			if (listener != null) {
				listener.sharedSourceLoadError();
			}
			e.printStackTrace();
			return;
		} catch (SynchronizeProcessException e) {
			if (listener != null) {
				listener.sharedSourceLoadError();
			}
			e.printStackTrace();
			return;
		} catch (TokenInvalidException e) {
			if (listener != null) {
				listener.sharedSourceLoadError();
			}
			e.printStackTrace();
			return;
		}

		if (listener != null) {
			listener.sharedSetsLoadSuccess(result);
		}
	}

	/**
	 * A null result means no list has been stored, so the new listener is told loading is still in
	 * progress. Otherwise the stored sets are delivered again.
	 */
	public void setListener(SharedSetsLoadListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (result == null) {
				listener.sharedSourceLoadProcess();
			} else {
				listener.sharedSetsLoadSuccess(result);
			}
		}
	}

	/**
	 * Every call starts a separate thread running run.
	 */
	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}
}
