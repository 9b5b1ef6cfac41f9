/*
 * Holds the single process-wide WorkoutHelper for the workout in progress and mirrors it to a file
 * in the app's files directory using Java object serialization. startNewWorkout, setCurrentSet and
 * both getNextSet methods rewrite that file after changing the helper; the other mutating calls
 * delegate to the helper without writing. restoreSavedWorkout reloads the file after a restart,
 * and destroy drops the helper and deletes the file. Most delegating methods need a helper set
 * first by startNewWorkout, setWorkoutHelper or a successful restore.
 */
package ru.solmenia.fitness.impl.services;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;

public class WorkoutManagementService {
	private static final String SAVED_WORKOUT_HELPER_FILE = "savedWorkout.temp";
	private static WorkoutManagementService instance;

	/**
	 * Double-checked locking: the first call creates the service with its context; later calls
	 * return that instance and ignore their argument.
	 */
	public static WorkoutManagementService getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			synchronized (WorkoutManagementService.class) {
				if (instance != null) {
					return instance;
				} else {
					instance = new WorkoutManagementService(context);

					return instance;
				}
			}
		}

	}

	private File filesDir;

	private Context context;

	private ProgramManagementService programMS;

	private WorkoutManagementService(Context context) {
		this.context = context;
		FactoryService fs = FactoryService.getInstance(context);

		this.programMS = fs.getProgramMS();
		// The files directory is read once here and reused for every file path below.
		this.filesDir = context.getFilesDir();
	}

	/**
	 * Afterwards haveNotCanceledWorkout returns false and getWorkoutHelper returns null.
	 */
	public void destroy() {
		workoutHelper = null;
		clearTemp();

	}

	public WorkoutHelper getWorkoutHelper() {
		return workoutHelper;
	}

	/**
	 * Only checks that the file exists; it can still fail to load in restoreSavedWorkout.
	 */
	public boolean haveNotCanceledWorkout() {
		File savedWorkoutFile = new File(filesDir + File.pathSeparator
				+ SAVED_WORKOUT_HELPER_FILE);
		return savedWorkoutFile.exists();
	}

	public boolean restoreSavedWorkout() {
		boolean canContinue = false;
		File savedWorkoutFile = new File(filesDir + File.pathSeparator
				+ SAVED_WORKOUT_HELPER_FILE);
		if (savedWorkoutFile.exists()) {
			FileInputStream savedWorkoutIS = null;
			try {
				savedWorkoutIS = new FileInputStream(savedWorkoutFile);
				// Anything other than a WorkoutHelper, or any read error, leaves the current
				// helper unchanged and returns false; the file is not deleted.
				ObjectInputStream ois = new ObjectInputStream(savedWorkoutIS);
				Object o = ois.readObject();
				if (o instanceof WorkoutHelper) {
					workoutHelper = (WorkoutHelper) o;
					// restoreTime drops the stored lastUpdate so time spent while the workout was
					// not loaded is not added to duration.
					workoutHelper.restoreTime();
					canContinue = true;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (savedWorkoutIS != null) {
					try {
						savedWorkoutIS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return canContinue;
	}

	public void setWorkoutHelper(WorkoutHelper helper) {
		workoutHelper = helper;
	}

	public void setCurrentSet(int set) {
		workoutHelper.setCurrentSet(set);
		// Writing after each position change lets restoreSavedWorkout resume from that set.
		writeTempFile();
	}

	private WorkoutHelper workoutHelper;

	public void startNewWorkout(Map<WorkoutExercise, List<Set>> exerciseSets,
			IWorkout workout, int statisticId) {
		workoutHelper = new WorkoutHelper(workout, exerciseSets, statisticId);
		writeTempFile();
	}

	private void writeTempFile() {
		File savedWorkoutFile = new File(filesDir + File.pathSeparator
				+ SAVED_WORKOUT_HELPER_FILE);
		// The whole helper is written anew each time; the old file is removed first and write
		// errors are printed rather than thrown.
		if (savedWorkoutFile.exists()) {
			savedWorkoutFile.delete();
		}
		FileOutputStream savedWorkoutOS = null;
		try {
			savedWorkoutOS = new FileOutputStream(savedWorkoutFile);
			ObjectOutputStream oos = new ObjectOutputStream(savedWorkoutOS);
			oos.writeObject(workoutHelper);

			oos.flush();
			oos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (savedWorkoutOS != null) {
				try {
					savedWorkoutOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void clearTemp() {
		File savedWorkoutFile = new File(filesDir + File.pathSeparator
				+ SAVED_WORKOUT_HELPER_FILE);
		if (savedWorkoutFile.exists()) {
			savedWorkoutFile.delete();
		}
	}

	public Set getNextSet(WorkoutExercise workoutExercise, int currentSet) {
		Set nextSet = workoutHelper.getNextSet(workoutExercise, currentSet);
		writeTempFile();
		return nextSet;
	}

	public Set getNextSet() {
		Set nextSet = workoutHelper.getNextSet();
		writeTempFile();
		return nextSet;
	}

	public int getSavedWorkoutStatisticId() {
		// Requires a helper and reads the id from whichever helper is current, restored or newly
		// started.
		return workoutHelper.getWorkoutStatisticId();
	}

	public void addWorkoutExercise(WorkoutExercise workoutExercise, Set workoutSet) {
		workoutHelper.addWorkoutExercise(workoutExercise, workoutSet);
	}

	public void addSetToCurrentExercise() {
		workoutHelper.addSetToCurrentExercise();
	}

	public void saveValue(WorkoutExerciseItem e, Measure m, Double value) {
		workoutHelper.saveValue(e, m, value);
	}

	public Set getPreviousSet() {
		return workoutHelper.getPreviousSet();
	}

	public void actualizeDuration() {
		// With no workout loaded this does nothing; otherwise it adds the time since the last
		// action to the helper's duration.
		if (workoutHelper != null) {
			workoutHelper.changeAction();

		}
	}

}
