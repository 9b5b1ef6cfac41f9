package ru.obnolio.viewcommons.views.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import ru.obnolio.viewcommons.views.wheel.adapter.AbstractWheelTextAdapter;

/**
 * Shows the current row of its adapter between the previous and the next one. Dragging up by one
 * row height moves to the next row, dragging down to the previous one.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 3;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		removeAllViews();
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			addView(viewAdapter.getItem(currentItem - 1 + i, null, this),
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// the current row stands out from its neighbours
			getChildAt(i).setAlpha(i == 1 ? 1f : 0.4f);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		for (int i = 0; i < getChildCount(); i++) {
			viewAdapter.getItem(currentItem - 1 + i, getChildAt(i), this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = getHeight() / VISIBLE_ITEMS;
			if (itemHeight > 0) {
				int steps = (int) ((lastY - event.getY()) / itemHeight);
				if (steps != 0) {
					setCurrentItem(currentItem + steps);
					lastY -= steps * itemHeight;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
