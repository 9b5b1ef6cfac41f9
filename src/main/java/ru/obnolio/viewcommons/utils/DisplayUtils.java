/*
 * Pins an activity to its current orientation or releases it, and switches the display language by
 * replacing the default locale and the resources' configuration.
 */
package ru.obnolio.viewcommons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.Locale;

public class DisplayUtils {

	public static void lockOrientation(Activity activity) {
		// Any orientation other than landscape, including an undefined one, is locked as portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void setDisplayLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		// Resources loaded after this call use the new locale.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
