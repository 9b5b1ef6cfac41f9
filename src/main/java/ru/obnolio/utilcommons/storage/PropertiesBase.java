/*
 * Base for settings kept in the app's default shared preferences; subclasses write through the one
 * editor and call commit() to store the changes.
 */
package ru.obnolio.utilcommons.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PropertiesBase {

	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;

	public PropertiesBase(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	protected void commit() {
		editor.commit();
	}
}
