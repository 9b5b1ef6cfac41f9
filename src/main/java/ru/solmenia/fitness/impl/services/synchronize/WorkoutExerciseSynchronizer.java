/*
 * Synchronizes workout exercises: the ones the program service lists as not yet synchronized are
 * sent to the network service. All of them except those the call returns are then reported back to
 * the program service as synchronized. doing() returns false only when the send throws
 * NetworkAvailableException or SynchronizeProcessException.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class WorkoutExerciseSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutExerciseSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutExerciseForSync> workoutExercises = programMS.getNotSyncWorkoutExercises();
		if(workoutExercises.isEmpty()){
			printDebug("Not available workoutExercises for synchronize");
		}else{
			// start synchronization
			try {
				// The token is read from the auth service's current user on each call of doing().
				List<WorkoutExerciseForSync> notSynchronize = networkMS.synchronizeWrokoutExercises(authService.getUser().getToken(), workoutExercises);
				
				// clear not synchronize workoutExercises
				for(WorkoutExerciseForSync workoutExercise : notSynchronize){
					workoutExercises.remove(workoutExercise);
				}
				// After the loop, only the items missing from the returned list remain. For
				// example, 4 sent and 1 returned leaves 3; if all 4 come back, an empty list is
				// passed.
				programMS.successSynchronizeWokroutExercises(workoutExercises);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

}
