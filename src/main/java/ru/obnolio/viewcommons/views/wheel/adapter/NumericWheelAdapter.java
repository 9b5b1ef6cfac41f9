/*
 * Number rows for a WheelView. The count includes both ends, so 1..10 gives 10 rows, and row 3 of
 * that range reads "4".
 */
package ru.obnolio.viewcommons.views.wheel.adapter;

import android.content.Context;

/**
 * The whole numbers from minValue to maxValue; row 0 is minValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}
}
