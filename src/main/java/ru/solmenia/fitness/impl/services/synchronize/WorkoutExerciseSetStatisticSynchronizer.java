/*
 * Sends the workout exercise set statistics that are not yet synchronized to the network service
 * and reports the ones that went through to the statistic service. The list is read once, sent
 * whole, and trimmed in place by what the network call returns, before the success call.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetStatisticForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class WorkoutExerciseSetStatisticSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutExerciseSetStatisticSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutExerciseSetStatisticForSync> stats = statisticMS.getNotSyncWorkoutExerciseSetStatistics();
		// An empty list makes no network call and leaves result true.
		if(stats.isEmpty()){
			printDebug("Not available workoutExerciseSetStatistics for synchronize");
		}else{
			// start synchronization
			try {
				List<WorkoutExerciseSetStatisticForSync> notSynchronize = networkMS.synchronizeWorkoutExerciseSetStatistics(authService.getUser().getToken(), stats);
				
				// clear not synchronize workoutExerciseSetStatistics
				for(WorkoutExerciseSetStatisticForSync stat : notSynchronize){
					// remove finds an item by equals and drops only its first match; a returned
					// item that is not in stats changes nothing. Example: 5 are sent and 2 come
					// back, so the other 3 are passed on as synchronized.
					stats.remove(stat);
				}
				statisticMS.successSynchronizeWorkoutExerciseSetStatistics(stats);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

}
