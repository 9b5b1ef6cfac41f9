package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

/**
 * Pushes workout statistics that are not yet synchronized to the network service and marks the
 * accepted ones through the statistic service. An empty list ends the step with true and no
 * network call. A send that throws ends it with false and no marking, and a TokenInvalidException
 * is passed up.
 */
public class WorkoutStatisticSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public WorkoutStatisticSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<WorkoutStatistic> stats = statisticMS.getNotSyncWorkoutStatistic();
		if(stats.isEmpty()){
			printDebug("Not available workoutStatistic for synchronize");
		}else{
			// start synchronization
			try {
				List<WorkoutStatistic> notSynchronize = networkMS.synchronizeWorkoutStatistic(authService.getUser().getToken(), stats);
				
				// clear not synchronize workoutStatistic
				for(WorkoutStatistic stat : notSynchronize){
					// Each removal compares with WorkoutStatistic's equals, so the returned
					// objects only need to be equal to the sent ones, not the same instances.
					stats.remove(stat);
				}
				statisticMS.successSynchronizeWorkoutStatistic(stats);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				e.printStackTrace();
				result = false;
			}
		}
		// The result is also true when the call returned every item: nothing is marked then, but
		// no exception was thrown.
		return result;
	}

}
