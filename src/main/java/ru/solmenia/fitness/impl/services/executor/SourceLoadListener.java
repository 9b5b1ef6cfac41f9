/*
 * Progress and failure callbacks shared by the shared-content loaders, each of which adds its own
 * success callback.
 */
package ru.solmenia.fitness.impl.services.executor;

public interface SourceLoadListener {
	public void sharedSourceLoadProcess();

	public void sharedSourceLoadError();
}
