/*
 * Work that can be rerun after re-authentication, returning a typed result.
 */
package ru.solmenia.passport.executor;

public interface Repeatable<I> {
	public I repeat();
}
