/*
 * Sends the workout exercise infos that the statistic service lists as not synchronized to the
 * network service with the current user's token. It then marks as synchronized only those the call
 * did not hand back. doing() gives true when the list is empty or the call returns normally, and
 * false when it throws NetworkAvailableException or SynchronizeProcessException; a
 * TokenInvalidException goes on to the caller.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseInfoStatisticForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class WorkoutExerciseInfoSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutExerciseInfoSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutExerciseInfoStatisticForSync> infos = statisticMS.getNotSyncWorkoutExerciseInfo();
		if(infos.isEmpty()){
			printDebug("Not available workoutExerciseInfo for synchronize");
		}else{
			// start synchronization
			try {
				List<WorkoutExerciseInfoStatisticForSync> notSynchronize = networkMS.synchronizeWorkoutExerciseInfo(authService.getUser().getToken(), infos);
				
				// clear not synchronize workoutExerciseInfo
				for(WorkoutExerciseInfoStatisticForSync info : notSynchronize){
					infos.remove(info);
				}
				// When the network call throws, this line is not reached, so no item is marked and
				// the local state stays as read.
				statisticMS.successSynchronizeWorkoutExerciseInfo(infos);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

}
