package ru.obnolio.viewcommons.views.draglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are dragged with the finger. The touched row follows the finger; where it is
 * let go over another row, the DropListener gets drop(from, to) with both row positions.
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;
	private int dragPosition = INVALID_POSITION;
	private View dragView;
	private float downY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragPosition = pointToPosition(x, y);
			if (dragPosition == INVALID_POSITION) break;
			dragView = getChildAt(dragPosition - getFirstVisiblePosition());
			downY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragView == null) break;
			dragView.setTranslationY(y - downY);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragView == null) break;
			// The row is put back first, so the position found below is the row under the finger.
			dragView.setTranslationY(0);
			dragView = null;
			int to = pointToPosition(x, y);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragPosition
					&& dropListener != null) {
				dropListener.drop(dragPosition, to);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public interface DropListener {
		void drop(int from, int to);
	}
}
