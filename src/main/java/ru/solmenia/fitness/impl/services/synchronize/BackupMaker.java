/*
 * Runs a full backup by pushing eleven kinds of locally unsynchronized records to the server in a
 * fixed sequence, with one ISynchronizer per kind, each built in the constructor from the same
 * FactoryService and listener. run() calls them one after another and reports a percentage through
 * the listener before each step. It stops at the first step that returns false or throws a caught
 * exception, and each handled path ends with one outcome call: successBackupMake, errorBackupMake
 * or errorAuth. The listener may be null, in which case every notification is skipped.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.executor.AuthServerListener;

public class BackupMaker implements Runnable {
	
	/**
	 * Each synchronizer is created once per BackupMaker and reused on every call to run(); the
	 * order of these fields is not the order in which run() uses them.
	 */
	private ISynchronizer  exerciseSynchronizer;
	private ISynchronizer  workoutSynchronizer;
	private ISynchronizer  programSynchronizer;
	private ISynchronizer  workoutExerciseSynchronizer;
	private ISynchronizer  programWorkoutSynchronizer;
	
	private ISynchronizer  exerciseMeasuresSynchronizer;
	private ISynchronizer  workoutExerciseSetSynchronizer;
	
	private ISynchronizer  workoutExerciseSetStatisticSynchronizer;
	private ISynchronizer  workoutStatisticSynchronizer;
	private ISynchronizer  bodyStatisticSynchronizer;
	private ISynchronizer  workoutExerciseInfoSynchronizer;
	
	/**
	 * Receives progress and outcome callbacks, and is also handed to every synchronizer as its
	 * AuthServerListener, so the same object serves the re-authentication flow.
	 */
	private BackupMakeListener listener;
	
	/**
	 * BackupMaker switches no threads, so these callbacks arrive on whichever thread calls run().
	 */
	public static interface BackupMakeListener extends AuthServerListener {
		
		public void startBackupMake();
		public void changeProgressBackupMake(int newProgress);
		public void errorBackupMake();
		public void successBackupMake();
		public void errorAuth();
		
	}
	
	/**
	 * All synchronizers are built eagerly; if any of their constructors throws
	 * AuthServiceNotInitializedException, no BackupMaker is created.
	 */
	public BackupMaker(FactoryService fService, BackupMakeListener listener) throws AuthServiceNotInitializedException{
		this.listener = listener;
		this.exerciseSynchronizer = new ExerciseSynchronizer(fService, listener);
		this.workoutSynchronizer = new WorkoutSynchronizer(fService, listener);
		this.programSynchronizer = new ProgramSynchronizer(fService, listener);
		this.workoutExerciseSynchronizer = new WorkoutExerciseSynchronizer(fService, listener);
		this.programWorkoutSynchronizer = new ProgramWorkoutSynchronizer(fService, listener);
		
		this.exerciseMeasuresSynchronizer = new ExerciseMeasuresSynchronizer(fService, listener);
		this.workoutExerciseSetSynchronizer = new WorkoutExerciseSetsSynchronizer(fService, listener);
		
		this.workoutExerciseSetStatisticSynchronizer = new WorkoutExerciseSetStatisticSynchronizer(fService, listener);
		this.workoutStatisticSynchronizer = new WorkoutStatisticSynchronizer(fService, listener);
		this.bodyStatisticSynchronizer = new BodyStatisticSynchronizer(fService, listener);
		this.workoutExerciseInfoSynchronizer = new WorkoutExerciseInfoSynchronizer(fService, listener);
		
	}
	
	/**
	 * Progress values are fixed checkpoints, not measured work: 0, 5, 10, 15, 25, 30, 40, 60, 70,
	 * 90, 95, 100. Each value is published before the step it precedes, so if the workout-exercise
	 * step fails, the last progress the listener saw is 15.
	 */
	@Override
	public void run() {
		publishProgress(0);
		try {
			// Exercises go first, and the link records (workout exercises, then program workouts)
			// are sent only after workouts and programs. A false from any step returns early, so
			// later kinds are not sent in that run.
			boolean success = exerciseSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(5);
			success = workoutSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(10);
			success = programSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(15);
			success = workoutExerciseSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}

			publishProgress(25);
			success = programWorkoutSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(30);
			
			
			success = exerciseMeasuresSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}

			publishProgress(40);
			success = workoutExerciseSetSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(60);
			// Workout statistics are sent before workout exercise set statistics, the reverse of
			// their field declaration order.
			success = workoutStatisticSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(70);
			success = workoutExerciseSetStatisticSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			publishProgress(90);
			success = workoutExerciseInfoSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}

			publishProgress(95);
			success = bodyStatisticSynchronizer.synchronize();
			if(!success){
				if(listener != null){
					listener.errorBackupMake();
				}
				return;
			}
			
			// Reached only when all eleven synchronize() calls returned true.
			publishProgress(100);
			
			if(listener != null){
				listener.successBackupMake();
			}
			return;
			
		} catch (NetworkAvailableException e) {
			// A network failure raised as an exception ends the run the same way as a false
			// result, with errorBackupMake.
			e.printStackTrace();
			if(listener != null){
				listener.errorBackupMake();
			}
			return;
		} catch (SynchronizeServerException e) {
			// A server error reaches the listener as errorAuth when its code equals
			// TOKEN_NOT_FOUND, and as errorBackupMake otherwise. The null check keeps an error without a code from throwing here.
			if(e.getErrorCode() != null && e.getErrorCode().equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode())){
				if(listener != null){
					listener.errorAuth();
				}
			} else if(listener != null){
				listener.errorBackupMake();
			}
			return;
		} catch (SynchronizeProcessException e) {
			// Process errors are handled like network errors: the stack trace is printed and the
			// run stops with errorBackupMake.
			e.printStackTrace();
			if(listener != null){
				listener.errorBackupMake();
			}
			return;
		}
	}
	
	
	/**
	 * Null-safe helper, so each checkpoint in run() does not repeat the listener check.
	 */
	private void publishProgress(int value){
		if(listener != null){
			listener.changeProgressBackupMake(value);
		}
	}

}
