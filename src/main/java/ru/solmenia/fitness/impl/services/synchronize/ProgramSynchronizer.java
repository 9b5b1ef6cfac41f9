/*
 * Pushes programs not yet synchronized to the server and marks the accepted ones through
 * programMS. An empty pending list counts as success with no request. The server replies with the
 * rejected programs, which are removed from the list before the remainder is reported as
 * synchronized.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.List;

import ru.solmenia.fitness.impl.domain.synchronize.ProgramForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class ProgramSynchronizer extends BaseSynchronizer implements ISynchronizer {
	
	public ProgramSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs,  authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		boolean result = true;
		
		List<ProgramForSync> programs = programMS.getNotSyncPrograms();
		if(programs.isEmpty()){
			printDebug("Not available programs for synchronize");
		}else{
			// start synchronization
			try {
				// The token comes from the current user each time, so a rerun after
				// re-authentication uses the new token.
				List<ProgramForSync> notSynchronize = networkMS.synchronizePrograms(authService.getUser().getToken(), programs);
				
				// clear not synchronize programs
				for(ProgramForSync program : notSynchronize){
					// Rejected programs are matched with the equals of ProgramForSync and left out
					// of the success call, so they remain unsynchronized.
					programs.remove(program);
				}
				programMS.successSynchronizePrograms(programs);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// Network and process exceptions are swallowed and turned into false;
				// TokenInvalidException is left to the caller.
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

}
