/*
 * Declares one synchronization call that returns a boolean and may fail with a
 * network-availability or synchronize-process exception.
 */
package ru.solmenia.fitness.service.synchronize;

import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;

public interface ISynchronizer {

	boolean synchronize() throws NetworkAvailableException, SynchronizeProcessException;

}
