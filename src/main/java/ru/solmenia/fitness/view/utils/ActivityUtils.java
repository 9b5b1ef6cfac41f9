/*
 * Holds a static setTheme method whose body is empty, so calling it changes nothing.
 */
package ru.solmenia.fitness.view.utils;

import android.app.Activity;

import ru.solmenia.fitness.impl.services.LocalContext;

public class ActivityUtils {

	public static void setTheme(LocalContext lContext, Activity activity) {
	}
}
