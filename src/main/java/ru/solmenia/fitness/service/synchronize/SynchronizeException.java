/*
 * A checked exception that keeps its message in its own field, and getMessage returns that field
 * rather than the superclass detail.
 */
package ru.solmenia.fitness.service.synchronize;

public class SynchronizeException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public SynchronizeException(String msg) {
		this.message = msg;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}

}
