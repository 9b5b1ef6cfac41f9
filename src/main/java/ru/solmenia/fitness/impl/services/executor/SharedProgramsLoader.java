/*
 * Loads the list of shared programs and reports it through the SourceLoadListener callbacks plus a
 * typed success callback. run signals progress, queries the network service, and on any of its
 * three checked exceptions signals an error and returns. A list that loads is stored so that
 * setListener can deliver it to a listener attached afterwards. start runs the sequence on a new
 * thread.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;

public class SharedProgramsLoader implements Runnable {
	public interface SharedProgramsLoadListener extends SourceLoadListener {
		public void sharedProgramsLoadSuccess(List<SharedProgram> programs);
	}

	private List<SharedProgram> result;

	private NetworkManagementService networkMS;
	private SharedProgramsLoadListener listener;

	public SharedProgramsLoader(NetworkManagementService netwrokMS,
			SharedProgramsLoadListener listener) {
		this.networkMS = netwrokMS;
		this.listener = listener;
	}

	public void run() {
		if (listener != null) {
			listener.sharedSourceLoadProcess();
		}

		// Failures leave result untouched and end run after one error callback and a printed
		// trace.
		try {
			result = networkMS.getSharedPrograms();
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
			listener.sharedProgramsLoadSuccess(result);
		}
	}

	/**
	 * With a stored list, the new listener gets the success callback right away; with null, it
	 * gets the progress callback.
	 */
	public void setListener(SharedProgramsLoadListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (result == null) {
				listener.sharedSourceLoadProcess();
			} else {
				listener.sharedProgramsLoadSuccess(result);
			}
		}
	}

	/**
	 * Each call creates a separate thread, so repeated calls fetch the list again.
	 */
	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}
}
