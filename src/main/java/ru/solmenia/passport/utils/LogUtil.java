/*
 * Debug and error logging under one tag, formatted as the owner's simple class name, a dot and the
 * message, or "null" for a null message.
 */
package ru.solmenia.passport.utils;

import android.util.Log;

public class LogUtil {
	private static final String DEBUG_TAG = "fitness_auth"; 
	private static final Boolean DEBUG_MODE = false; 
	
	/**
	 * While DEBUG_MODE is false neither method writes anything. When it is on, owner must be
	 * non-null.
	 */
	public static final void logDebug(Object log, Object owner){
		if(DEBUG_MODE){
			Log.d(DEBUG_TAG, 
					owner.getClass().getSimpleName() +
					". "+
					(log==null ? "null" : log.toString()));
		}
	}
	
	public static final void logError(Object log, Object owner){
		if(DEBUG_MODE){
			Log.e(DEBUG_TAG, owner.getClass().getSimpleName() +
					". "+
					(log==null ? "null" : log.toString()));
		}
	}
}
