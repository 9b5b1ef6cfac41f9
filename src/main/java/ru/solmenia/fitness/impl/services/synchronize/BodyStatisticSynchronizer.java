/*
 * Sends unsynchronized body statistics, grouped by date, to the server and marks the accepted ones
 * as synchronized. An empty map returns true without a network call. The server returns the
 * entries it did not accept, and these are removed from their date's list before the rest are
 * reported to statisticMS as synchronized.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.synchronize.BodyStatisticSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.service.synchronize.ISynchronizer;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;

public class BodyStatisticSynchronizer  extends BaseSynchronizer implements ISynchronizer{
	
	public BodyStatisticSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		super(fs, authServerListener);
	}

	@Override
	protected boolean doing() throws TokenInvalidException {
		Map<Date, List<BodyStatisticSync>> stats = statisticMS.getNotSynchronizedBodyStatistic();
		if(stats.isEmpty()){
			printDebug("Not available bodyStatistic for synchronize");
			return true;
		}else{
			// start synchronization
			boolean result = true;
			try {
				// The token is read from the current user on every pass, so a token refreshed by
				// re-authentication is used when repeat() reruns this method.
				List<BodyStatisticSync> notSynchronize = networkMS.synchronizeBodyStatistics(authService.getUser().getToken(), stats);
				// clear not synchronize body statistics
				for(BodyStatisticSync statistic : notSynchronize){
					// Each rejected entry is found by its date key. For example, if date D maps to
					// [a, b] and the server returns [b], then D maps to [a] afterwards. A date
					// whose list becomes empty stays in the map.
					stats.get(statistic.getDate()).remove(statistic);
				}
				statisticMS.successSynchronizeBodyStatistics(stats);
			} catch (NetworkAvailableException | SynchronizeProcessException e) {
				// Network and process errors are absorbed here and become false, so BackupMaker
				// sees a failed step rather than an exception.
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}
	}
}
