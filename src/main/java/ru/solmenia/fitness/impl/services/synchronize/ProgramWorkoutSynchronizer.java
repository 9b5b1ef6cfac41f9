/*
 * Synchronizes the records that link programs to workouts: it sends the pending ones, removes
 * those the server rejects, and passes the rest to programMS.successSynchronizeComplexTraining.
 * With nothing pending it returns true and sends no request. In BackupMaker this pass runs after
 * programs and workouts have been sent.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.ProgramWorkoutForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class ProgramWorkoutSynchronizer  extends BaseSynchronizer implements ISynchronizer{
	
	public ProgramWorkoutSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<ProgramWorkoutForSync> programWorkouts = programMS.getNotSyncProgramWorkouts();
		if(programWorkouts.isEmpty()){
			printDebug("Not available programWorkout for synchronize");
		}else{
			// start synchronization
			try {
				// The server's reply is the subset it did not accept, not the accepted subset.
				List<ProgramWorkoutForSync> notSynchronize = networkMS.synchronizeProgramWorkouts(authService.getUser().getToken(), programWorkouts);
				
				// clear not synchronize ProgramWorkout
				for(ProgramWorkoutForSync programWorkout : notSynchronize){
					// For example, sending [p1, p2] with [p1] rejected leaves [p2], which is then
					// marked as synchronized.
					programWorkouts.remove(programWorkout);
				}
				programMS.successSynchronizeComplexTraining(programWorkouts);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// Network and process errors give false so that BackupMaker reports
				// errorBackupMake; a token failure propagates for re-authentication.
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
}
