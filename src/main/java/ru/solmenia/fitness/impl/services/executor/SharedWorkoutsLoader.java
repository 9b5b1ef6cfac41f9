/*
 * Loads the shared workouts of one shared program and reports them through the SourceLoadListener
 * callbacks plus a typed success callback. run signals progress, queries the network service, and
 * on any of its three checked exceptions signals an error and returns. A list that loads is
 * stored, so setListener can deliver it to a listener that attaches later. start runs the sequence
 * on a new thread.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;

public class SharedWorkoutsLoader implements Runnable {
	public interface SharedWorkoutsLoadListener extends SourceLoadListener {
		public void sharedWorkoutsLoadSuccess(List<SharedWorkout> workouts);
	}

	private SharedProgram program;

	private List<SharedWorkout> result;

	private NetworkManagementService networkMS;
	private SharedWorkoutsLoadListener listener;

	public SharedWorkoutsLoader(SharedProgram program,
			NetworkManagementService networkMS,
			SharedWorkoutsLoadListener listener) {
		this.program = program;
		this.networkMS = networkMS;
		this.listener = listener;
	}

	public void run() {
		if (listener != null) {
			listener.sharedSourceLoadProcess();
		}
		// All three failures end the same way: one error callback, a printed trace and no stored
		// result.
		try {
			result = networkMS.getSharedWorkouts(program);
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
			listener.sharedWorkoutsLoadSuccess(result);
		}
	}

	/**
	 * A stored list goes straight to the new listener's success callback; a null result gets the
	 * progress callback.
	 */
	public void setListener(SharedWorkoutsLoadListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (result == null) {
				listener.sharedSourceLoadProcess();
			} else {
				listener.sharedWorkoutsLoadSuccess(result);
			}
		}
	}

	/**
	 * Each call starts a separate thread, so calling it twice issues two requests.
	 */
	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}
}
