/*
 * Opens details for an exercise. Both showInfo overloads reduce their input to an id and a display
 * name and pass them to show. show fires an implicit intent carrying those two values as extras;
 * if no activity handles it, show opens WebActivity on a page URL built from the id.
 */
package ru.solmenia.fitness.view.utils;

import android.content.Context;
import android.content.Intent;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.view.WebActivity;
import ru.obnolio.utilcommons.StringUtils;

public class ShowExerciseInfoUtils {

	public static void showInfo(IExercise exercise, Context context) {
		show(exercise.getId(), exercise.getName(), context);
	}

	public static void showInfo(SharedExerciseItem exercise, Context context) {
		// Uses getNameRus unless StringUtils reports it empty, in which case it falls back to
		// getName.
		show(exercise.getId(), StringUtils.isEmpty(exercise.getNameRus()) ? exercise.getName() : exercise.getNameRus(), context);
	}

	private static void show(long id, String name, Context context) {
		Intent intent = new Intent("ru.solmenia.exercises.exercise.VIEW");
		intent.putExtra(Intent.EXTRA_SUBJECT, id);
		intent.putExtra(Intent.EXTRA_TEXT, name);
		// resolveActivity returns null when no installed activity handles the action, so the check
		// avoids ActivityNotFoundException from startActivity.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			Intent webIntent = new Intent(context, WebActivity.class);
			// For id 42 the URL ends in /exercise/42.
			webIntent.putExtra("url", "http://fitness.example/phone/exercise/" + id);
			context.startActivity(webIntent);
		}
	}

}
