/*
 * Synchronizes workouts. It reads the unsynchronized ones from the program service, sends them in
 * one call with the user's token, and passes to successSynchronizeWorkout only those missing from
 * the list the call returns. It returns true when there is nothing to send or the call returns
 * normally, and false when the call throws one of the two caught exceptions.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.WorkoutForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class WorkoutSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutForSync> workouts = programMS.getNotSyncWorkouts();
		if(workouts.isEmpty()){
			printDebug("Not available workouts for synchronize");
		}else{
			// start synchronization
			try {
				List<WorkoutForSync> notSynchronize = networkMS.synchronizeWorkouts(authService.getUser().getToken(), workouts);
				
				// clear not synchronize workouts
				for(WorkoutForSync workout : notSynchronize){
					// If workouts holds duplicates, each matching returned item removes only one
					// copy.
					workouts.remove(workout);
				}
				programMS.successSynchronizeWorkout(workouts);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				e.printStackTrace();
				// The exception is swallowed here, so false is the caller's only sign of the
				// failure.
				result = false;
			}
		}
		return result;
	}

}
