/*
 * Process-wide registry that lazily creates and caches the program, network and statistics
 * services and the LocalContext settings store. getInstance builds the single factory on its first
 * call and keeps that call's Context. It passes this Context to the LocalContext, program and
 * statistics services it constructs later. Contexts given on later calls are ignored.
 */
package ru.solmenia.fitness.impl.services;

import android.content.Context;

public class FactoryService {

	private static FactoryService factory;
	
	private ProgramManagementService complexMS;
	private NetworkManagementService networkMS;
	private StatisticsManagementService statisticsMS;
	
	private LocalContext localContext;
	
	private Context context;
	
	/**
	 * Checks first without a lock, then rechecks inside a block synchronized on the class, so that
	 * two concurrent first callers create one factory.
	 */
	public static FactoryService getInstance(Context context) {		
		if (factory != null) {
			return factory;
		}
		else {
			synchronized (FactoryService.class) {
				if (factory == null) {
					factory = new FactoryService(context);
				}
				return factory;
			}
		}
	}
	
	private FactoryService(Context context) {
		this.context = context;
	}
	
	/**
	 * Creates the service on the first call and returns the cached field on later calls.
	 */
	public ProgramManagementService getProgramMS() {
		if (complexMS != null) {
			return complexMS;
		}
		else {
			synchronized (ProgramManagementService.class) {
				complexMS = new ProgramManagementService(context);
				return complexMS;
			}
		}
	}

	public LocalContext getContext() {
		if (localContext != null) {
			return localContext;
		}
		else {
			// The recheck under the lock keeps concurrent first calls to a single LocalContext.
			synchronized (LocalContext.class) {
				if (localContext == null) {
					localContext = new LocalContext(context);
				}
				return localContext;
			}
		}
	}

	public NetworkManagementService getNetworkMS() {
		if (networkMS != null) {
			return networkMS;
		}
		else {
			synchronized (FactoryService.class) {
				networkMS = new NetworkManagementService();
				return networkMS;
			}
		}
	}

	public StatisticsManagementService getStatisticsMS() {
		if (statisticsMS != null) {
			return statisticsMS;
		}
		else {
			synchronized (StatisticsManagementService.class) {
				statisticsMS = new StatisticsManagementService(context);
				return statisticsMS;
			}
		}
	}	
}
