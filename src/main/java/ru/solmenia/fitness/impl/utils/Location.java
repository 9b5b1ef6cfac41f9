package ru.solmenia.fitness.impl.utils;

import android.content.Context;

import java.util.Locale;

import ru.solmenia.fitness.impl.services.FactoryService;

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
		String language = FactoryService.getInstance(context).getContext().getAppLanguage();
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		return "ru".equals(language) ? RUSSIAN : ENGLISH;
	}
}
