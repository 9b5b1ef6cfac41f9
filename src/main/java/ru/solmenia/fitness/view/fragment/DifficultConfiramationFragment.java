package ru.solmenia.fitness.view.fragment;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.solmenia.fitness.R;

/**
 * Needs the drag-and-drop API, available from Honeycomb.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DifficultConfiramationFragment extends DialogFragment implements
		View.OnDragListener, View.OnLongClickListener, View.OnTouchListener {

	private static final String PARAM_TITLE = "title";
	private static final String PARAM_REQ_CODE = "req_code";

	private int currentRequestCode;

	private ConfirmationListener listener;

	private LinearLayout successArea;
	private ImageView successImage;
	private ImageView confirmationImage;
	
	public static DifficultConfiramationFragment getInstance(String title, int reqCode) {
		DifficultConfiramationFragment fragment = new DifficultConfiramationFragment();
		// No dialog title bar. The title goes into the layout's own TextView.
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putInt(PARAM_REQ_CODE, reqCode);
		
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.difficult_confirmation_layout,
				container, false);

		Bundle args = getArguments();
		// Arguments must exist, so create this only through getInstance.
		currentRequestCode = args.getInt(PARAM_REQ_CODE);
		String title = args.getString(PARAM_TITLE);
		
		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(title);
		

		successArea = (LinearLayout) view.findViewById(R.id.success_area);
		// The success area is the drop target, and the confirmation image is the drag source.
		successArea.setOnDragListener(this);

		successImage = (ImageView) view.findViewById(R.id.success_image);

		confirmationImage = (ImageView) view
				.findViewById(R.id.confirmation_image);
		confirmationImage.setOnTouchListener(this);

		Button cancelBtn = (Button) view.findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {
		// Returning true for every event, including the drag start, keeps this view receiving the
		// rest of the drag.
		switch (e.getAction()) {

		case DragEvent.ACTION_DRAG_ENTERED:
			successImage.setImageResource(R.drawable.success_area_active);
			confirmationImage.setVisibility(View.INVISIBLE);
			break;

		case DragEvent.ACTION_DROP:
			// A drop only notifies the listener. The dialog stays open unless the listener closes
			// it.
			success();
			break;

		// Falls through: ending or leaving the drag both restore the idle image and show the
		// source again.
		case DragEvent.ACTION_DRAG_ENDED:
		case DragEvent.ACTION_DRAG_EXITED:
			successImage.setImageResource(R.drawable.success_area);
			confirmationImage.setVisibility(View.VISIBLE);
		}

		return true;
	}

	@Override
	public boolean onLongClick(View view) {
		view.startDrag(null, new MyDragShadowBuilder(view), null, 0);
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		// Starts a drag on any touch event. Returning false leaves the event unconsumed.
		view.startDrag(null, new MyDragShadowBuilder(view), null, 0);
		return false;
	}

	private void success() {
		if (listener != null) {
			listener.successConfirm(currentRequestCode);
		}
	}
	
	/**
	 * The shadow is a light-gray rectangle the size of the dragged view. The static drawable is
	 * replaced each time a builder is made.
	 */
	private static class MyDragShadowBuilder extends View.DragShadowBuilder {

		// The drag shadow image, defined as a drawable thing
		private static Drawable shadow;

		// Defines the constructor for myDragShadowBuilder
		public MyDragShadowBuilder(View v) {

			// Stores the View parameter passed to myDragShadowBuilder.
			super(v);

			// Creates a draggable image that will fill the Canvas provided by
			// the system.
			shadow = new ColorDrawable(Color.LTGRAY);
		}

		// Defines a callback that sends the drag shadow dimensions and touch
		// point back to the
		// system.
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			// Defines local variables
			int width, height;
			// Sets the width of the shadow to the width of the original
			// View
			width = getView().getWidth();
			// Sets the height of the shadow to the height of the original
			// View
			height = getView().getHeight();
			// Sets the size parameter's width and height values. These get
			// back to the system
			// through the size parameter.
			shadow.setBounds(0, 0, width, height);
			// E.g. a 200x100 view gives a 200x100 shadow held at (100, 50).
			size.set(width, height);

			// Sets the touch point's position to be in the middle of the drag
			// shadow
			touch.set(width / 2, height / 2);
		}

		// Defines a callback that draws the drag shadow in a Canvas that the
		// system constructs
		// from the dimensions passed in onProvideShadowMetrics().
		@Override
		public void onDrawShadow(Canvas canvas) {

			// Draws the ColorDrawable in the Canvas passed in from the system.
			shadow.draw(canvas);
		}
	}
	
	public void setListener(ConfirmationListener listener) {
		this.listener = listener;
	}
	
	public interface ConfirmationListener {
		void successConfirm(int reqCode);
	}
}
