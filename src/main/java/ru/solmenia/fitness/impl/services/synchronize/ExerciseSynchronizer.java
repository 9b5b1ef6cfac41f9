/*
 * Uploads exercises not yet synchronized and records the accepted ones as synchronized through
 * programMS. With nothing pending it returns true without contacting the server. The server
 * returns the exercises it rejected; these are dropped from the list, and the rest are passed to
 * successSynchronizeExercises.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class ExerciseSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public ExerciseSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		// This pass runs first in BackupMaker, before any step that sends workouts or programs.
		List<ExerciseForSync> exercises = programMS.getNotSyncExercises();
		if(exercises.isEmpty()){
			printDebug("Not available exercise for synchronize");
		}else{
			// start synchronization
			try {
				List<ExerciseForSync> notSynchronize = networkMS.synchronizeExercises(authService.getUser().getToken(), exercises);
				
				// clear not synchronize exercises
				for(ExerciseForSync exercise : notSynchronize){
					// For example, sending [e1, e2, e3] with [e2] rejected marks only e1 and e3 as
					// synchronized; e2 stays pending for a later run.
					exercises.remove(exercise);
				}
				programMS.successSynchronizeExercises(exercises);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// Network and process failures are caught here and become false; a token failure
				// propagates so that BaseSynchronizer can re-authenticate.
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

}
