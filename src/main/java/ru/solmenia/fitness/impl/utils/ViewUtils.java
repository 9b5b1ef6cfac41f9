package ru.solmenia.fitness.impl.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Plain solid backgrounds for the blue (neutral) and green (go/save) buttons. A view the layout
 * lacks (null) is left alone: both workout fragments style the timer buttons only one of them has.
 */
public class ViewUtils {

	public static void setBlueBackground(View view, Context context) {
		view.setBackgroundColor(Color.rgb(0x42, 0x85, 0xC8));
	}

	public static void setGreenBackground(View view, Context context) {
		if (view != null)
			view.setBackgroundColor(Color.rgb(0x4C, 0xA6, 0x4F));
	}
}
