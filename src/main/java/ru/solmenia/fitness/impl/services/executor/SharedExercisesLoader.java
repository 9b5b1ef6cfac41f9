/*
 * Loads the shared exercises of one workout within a shared program and reports them through the
 * SourceLoadListener callbacks plus a typed success callback. run signals progress, asks the
 * network service for the list, and on any of its three checked exceptions signals an error and
 * returns without storing anything. A list that loads is kept in result, so setListener can
 * deliver it again to a listener attached later. start runs the whole sequence on a new thread.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;

public class SharedExercisesLoader implements Runnable {
	public interface SharedExercisesLoadListener extends SourceLoadListener {
		public void sharedExercisesLoadSuccess(List<SharedExercise> exercises);
	}

	private List<SharedExercise> result;

	private NetworkManagementService networkMS;
	private SharedExercisesLoadListener listener;
	private SharedProgram program;
	private SharedWorkout workout;

	public SharedExercisesLoader(SharedProgram program, SharedWorkout workout,
			NetworkManagementService networkMS,
			SharedExercisesLoadListener listener) {
		this.program = program;
		this.workout = workout;
		this.networkMS = networkMS;
		this.listener = listener;
	}

	public void run() {
		if (listener != null) {
			listener.sharedSourceLoadProcess();
		}
		// All three failures are handled the same way: one error callback, a printed trace and an
		// immediate return.
		try {
			result = networkMS.getSharedExercises(program, workout);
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
			listener.sharedExercisesLoadSuccess(result);
		}
	}

	/**
	 * A null result means nothing has been stored yet, so the new listener is told loading is in
	 * progress. A stored list is delivered to it at once.
	 */
	public void setListener(SharedExercisesLoadListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (result == null) {
				listener.sharedSourceLoadProcess();
			} else {
				listener.sharedExercisesLoadSuccess(result);
			}
		}
	}

	/**
	 * Each call starts a separate thread running run, so two calls send two requests.
	 */
	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}
}
