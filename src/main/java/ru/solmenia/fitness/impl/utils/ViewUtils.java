package ru.solmenia.fitness.impl.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.solmenia.fitness.R;

/**
 * Backgrounds for the blue (neutral) and green (go/save) buttons, whose colours tell enabled,
 * pressed and disabled apart; a button's text gets a colour readable on each. A view the layout
 * lacks (null) is left alone: both workout fragments style the timer buttons only one of them has.
 */
public class ViewUtils {

	public static void setBlueBackground(View view, Context context) {
		setButtonBackground(view, R.drawable.blue_button, context);
	}

	public static void setGreenBackground(View view, Context context) {
		setButtonBackground(view, R.drawable.green_button, context);
	}

	private static void setButtonBackground(View view, int background, Context context) {
		if (view == null)
			return;
		view.setBackgroundResource(background);
		if (view instanceof TextView)
			((TextView) view).setTextColor(context.getResources().getColorStateList(R.color.button_text));
	}
}
