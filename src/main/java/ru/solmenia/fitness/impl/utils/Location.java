package ru.solmenia.fitness.impl.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.solmenia.fitness.impl.services.LocalContext;

/**
 * The languages the data is kept in; name() is the suffix of the localized columns (NAME_ENGLISH).
 */
public enum Location {
	ENGLISH, RUSSIAN;

	/**
	 * The app's language setting, or the device language when none is set: Russian for "ru",
	 * English otherwise.
	 */
	public static Location getCurrentLocation(Context context) {
		String language = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(LocalContext.PARAM_APP_LANGUAGE, Locale.getDefault().getLanguage());
		return "ru".equals(language) ? RUSSIAN : ENGLISH;
	}
}
