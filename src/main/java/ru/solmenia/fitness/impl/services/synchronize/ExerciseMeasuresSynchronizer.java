/*
 * Sends exercise measures that are not yet synchronized and marks the ones the server accepts as
 * synchronized. An empty list skips the network and counts as success. The server's reply lists
 * the rejected measures, which are removed from the local list before the remainder goes to
 * programMS.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class ExerciseMeasuresSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public ExerciseMeasuresSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		
		boolean result = true;
		
		List<ExerciseMeasureForSync> measures = programMS.getNotSyncGymnasticMeasures();
		if(measures.isEmpty()){
			printDebug("Not available measures for synchronize");
		}else{
			// start synchronization
			try {
				// The same list object is sent and then trimmed, so what reaches
				// successSynchronizeExerciseMeasures is the sent list minus the rejects.
				List<ExerciseMeasureForSync> notSynchronize = networkMS.synchronizeExerciseMeasures(authService.getUser().getToken(), measures);
				
				// clear not synchronize measures
				for(ExerciseMeasureForSync measure : notSynchronize){
					// Removal uses the equals of ExerciseMeasureForSync, so a reject matches only
					// if it equals an element of the sent list.
					measures.remove(measure);
				}
				programMS.successSynchronizeExerciseMeasures(measures);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// Network and process errors become false; TokenInvalidException is not caught
				// here and goes up to BaseSynchronizer.synchronize.
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}

}
