/*
 * Formats millisecond durations as text and reads the app's version code, giving -1 when the
 * package can't be found.
 */
package ru.obnolio.utilcommons;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

	public static String getDurationHoursAndMinutes(long millis) {
		// Whole minutes, dropping seconds: 5,430,000 ms is 90 minutes, shown as 1:30.
		long minutes = millis / 60000;
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}

	public static String millisToShortDHMSFor9API(long millis) {
		// Minutes and seconds: 125,000 ms is 125 s, shown as 2:05.
		long seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	public static int getProgramVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
