/*
 * Shared base for the synchronizers. It collects the services they use from FactoryService and
 * wraps the subclass step doing() with a retry after re-authentication. When doing() throws
 * TokenInvalidException, synchronize() passes this object as a Repeatable to
 * AuthentificateUtils.authenticate; its repeat() reruns doing(), and a second token failure there
 * becomes false instead of starting another authentication.
 */
package ru.solmenia.fitness.impl.services.synchronize;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public abstract class BaseSynchronizer implements Repeatable<Boolean>{

	protected NetworkManagementService networkMS;
	protected StatisticsManagementService statisticMS;
	protected ProgramManagementService programMS;
	
	protected LocalContext lContext;
	protected AuthentificateService authService;
	protected AuthServerListener authServerListener;
	
	public BaseSynchronizer(FactoryService fs, AuthServerListener authServerListener) throws AuthServiceNotInitializedException {
		this.networkMS = fs.getNetworkMS();
		this.statisticMS = fs.getStatisticsMS();
		this.programMS = fs.getProgramMS();
		this.lContext = fs.getContext();
		this.authService = AuthentificateService.getInstance();
		this.authServerListener = authServerListener;
	}

	/**
	 * Performs one sync pass and returns true when it finished or false on a handled failure; it
	 * throws TokenInvalidException so that synchronize() can re-authenticate.
	 */
	protected abstract boolean doing() throws TokenInvalidException;
	
	@Override
	public Boolean repeat() {
		try {
			return doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * authenticate returns an Object that is cast to Boolean, and a null result counts as false.
	 */
	public boolean synchronize() throws NetworkAvailableException, SynchronizeProcessException {
		try {
			return doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			Boolean result = (Boolean) AuthentificateUtils.authenticate(authService, this, authServerListener);
			return result == null ? false : result.booleanValue();
		}
	}

	/**
	 * Has an empty body, so the debug calls in subclasses produce no output.
	 */
	protected void printDebug(Object obj) {
	}

}
