/*
 * Synchronizes workout exercise sets through the program service. It takes the unsynchronized
 * sets, sends them with the user's token, removes the ones the network call hands back, and
 * reports the rest as synchronized. The result is true unless one of the two caught exceptions
 * occurs; TokenInvalidException is not caught here.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class WorkoutExerciseSetsSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutExerciseSetsSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutExerciseSetForSync> sets = programMS.getNotSyncWorkoutExerciseSets();
		if(sets.isEmpty()){
			printDebug("Not available workoutExerciseSets for synchronize");
		}else{
			// start synchronization
			try {
				List<WorkoutExerciseSetForSync> notSynchronize = networkMS.synchronizeWorkoutExerciseSets(authService.getUser().getToken(), sets);
				
				// clear not synchronize workoutExerciseSets
				for(WorkoutExerciseSetForSync set : notSynchronize){
					// This changes the list object that the program service returned, so that list
					// has to support remove.
					sets.remove(set);
				}
				programMS.successSynchronizeWorkoutExerciseSets(sets);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// The stack trace is the only record of the cause; the caller sees just false.
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

}
