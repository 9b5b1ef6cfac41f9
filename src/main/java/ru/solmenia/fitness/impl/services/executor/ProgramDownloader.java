/*
 * Downloads a shared program using the current user's token, then rebuilds it locally through the
 * program service as a program, its workouts, their exercises and their sets. The listener gets a
 * progress callback first, then success, a generic error or insufficient funds. run records
 * completion in the volatile finished flag in a finally block, so setListener can replay the
 * outcome to a listener attached after the work has ended. When the token is rejected, run hands
 * this executor and the listener to the shared authentication helper.
 */
package ru.solmenia.fitness.impl.services.executor;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.passport.utils.LogUtil;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class ProgramDownloader implements Runnable, Repeatable<Void> {
	public interface ProgramDownloadListener extends AuthServerListener {
		public void programDownloadSuccess();

		public void programDownloadError();

		public void programDownloadProcess();

		public void reloadDownloadProcess();

		public void errorPasswordIncorect();

		public void errorNetworkIsNotAvailable();
		
		public void insufficientFunds();
	}

	private boolean success = false;
	/**
	 * It is volatile and written in run's finally block after success, so a thread that reads
	 * finished as true in setListener also sees the final success value.
	 */
	private volatile boolean finished = false;

	private NetworkManagementService networkMS;
	private ProgramManagementService programMS;

	private SharedProgram program;

	private ProgramDownloadListener listener;
	private LocalContext lContext;
	private AuthentificateService authService;

	public ProgramDownloader(SharedProgram program,
			NetworkManagementService networkMS,
			ProgramManagementService programMS, LocalContext lContext,
			ProgramDownloadListener listener)
			throws AuthServiceNotInitializedException {
		this.networkMS = networkMS;
		this.programMS = programMS;
		this.program = program;
		this.listener = listener;
		this.lContext = lContext;
		this.authService = AuthentificateService.getInstance();
	}

	public Void repeat() {
		return null;
	}

	public void run() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();

			// This passes the executor as the Repeatable and the listener as the
			// AuthServerListener to the authentication flow.
			AuthentificateUtils.authenticate(authService, this, listener);
		} finally {
			finished = true;
		}
	}

	/**
	 * Replays state to a listener attached later. While running, it gets progress; once finished,
	 * it gets success or error. For example, after a token failure finished is true and success is
	 * still false, so a late listener gets programDownloadError.
	 */
	public void setListener(ProgramDownloadListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (!finished) {
				listener.programDownloadProcess();
			} else {
				if (success) {
					listener.programDownloadSuccess();
				} else {
					listener.programDownloadError();
				}
			}
		}
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	private void doing() throws TokenInvalidException {
		if (listener != null) {
			listener.programDownloadProcess();
		}

		SharedProgram sharedProgram = null;

		try {
			sharedProgram = networkMS.downloadProgram(program, authService.getUser().getToken());
		} catch (NetworkAvailableException e) {
			if (listener != null) {
				listener.programDownloadError();
			}
			e.printStackTrace();
			return;
		} catch (SynchronizeServerException e) {
			LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
			LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
			LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
			// The wrapped exception, or this one if there is none, is always printed before the
			// listener is told.
			e.getInnerException().printStackTrace();
			if (listener != null) {
				// Only the insufficient-funds code gets its own callback. A null or different
				// error code becomes programDownloadError.
				if(e.getErrorCode() != null && e.getErrorCode().equals(ServerErrorHolder.INSUFFICIENT_FUNDS.getErrorCode())) {
					listener.insufficientFunds();
				} else {
					listener.programDownloadError();
				}
				
			}
			return;
		} catch (SynchronizeProcessException e) {
			if (listener != null) {
				listener.programDownloadError();
			}
			e.printStackTrace();
			return;
		}

		// A download that returns null without throwing is also reported as an error.
		if (sharedProgram == null) {
			if (listener != null) {
				listener.programDownloadError();
			}
		} else {
			// This local program shadows the SharedProgram field of the same name, and everything
			// below attaches to it.
			IProgram program = programMS.createProgram(sharedProgram);

			IExercise exercise;
			IWorkout workout;
			long workoutExerciseId;
			SharedExerciseItem sharedItem;
			int supersetOrder;
			// Each workout is attached at its own order. Each exercise is created and linked
			// before its sets are saved, because saveSets needs the workout-exercise id that the
			// add call returns.
			for (SharedWorkout sharedWorkout : sharedProgram.getWorkouts()) {
				workout = programMS.createWorkout(sharedWorkout);

				programMS
						.addWorkoutToProgram(program, workout, workout.getOrder());

				for (SharedExercise sharedExercise : sharedWorkout
						.getExercises()) {
					if (sharedExercise.isSuperset()) {
						// Superset items share the parent exercise's order and get positions
						// counting up from zero. Items A, B and C at order 2 become (2,0), (2,1)
						// and (2,2).
						supersetOrder = 0;
						for (SharedExerciseItem item : sharedExercise
								.getExercises()) {
							exercise = programMS.createExercise(item);

							workoutExerciseId = programMS
									.addSupersetExerciseToWorkout(workout,
											exercise, sharedExercise.getOrder(),
											supersetOrder, false);
							supersetOrder++;

							// Each superset item is saved with the parent exercise's set list,
							// paired with that item.
							programMS.saveSets(workoutExerciseId, sharedExercise.getSets(), item);
						}
					} else {
						// A plain exercise uses only the first item, so its list must hold at
						// least one.
						sharedItem = sharedExercise.getExercises().get(0);

						exercise = programMS.createExercise(sharedItem);

						workoutExerciseId = programMS.addExerciseToWorkout(
								workout, exercise, sharedExercise.getOrder(),
								false);

						programMS.saveSets(workoutExerciseId, sharedExercise.getSets(), sharedItem);
					}
				}
			}

			// This is set before run's finally block marks the task finished, which setListener
			// relies on.
			success = true;

			if (listener != null) {
				listener.programDownloadSuccess();
			}
		}
	}
}
