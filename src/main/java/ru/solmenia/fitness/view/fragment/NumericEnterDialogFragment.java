/*
 * Title-less dialog for picking a decimal number with two wheels: an integer wheel over 0 to
 * 100000 and a fraction wheel of 100 entries shown as .00 to .99. Starting positions come from the
 * arguments, and the positions saved in onSaveInstanceState replace them when the view is rebuilt.
 * Save joins the texts of the two wheels into one string, hands it to the NumericEnterListener set
 * through setListener, then dismisses; Cancel only dismisses.
 */
package ru.solmenia.fitness.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.solmenia.fitness.R;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.viewcommons.views.wheel.WheelView;
import ru.obnolio.viewcommons.views.wheel.adapter.AbstractWheelTextAdapter;
import ru.obnolio.viewcommons.views.wheel.adapter.NumericWheelAdapter;

public class NumericEnterDialogFragment extends DialogFragment {

	public static final String PARAM_TITLE = "title";
	public static final String PARAM_INTEGER_VALUE = "int_value";
	public static final String PARAM_DOUBLE_VALUE = "double_value";

	private NumericWheelAdapter integerAdapter;
	private DoubleWheelAdapter doubleAdapter;

	private WheelView integerWheel;
	private WheelView doubleWheel;

	private NumericEnterListener listener;

	/**
	 * intValue and doubleValue are wheel positions, so doubleValue 25 selects the ".25" entry.
	 */
	public static NumericEnterDialogFragment getInstance(String title, int intValue, int doubleValue) {
		NumericEnterDialogFragment fragment = new NumericEnterDialogFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);

		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putInt(PARAM_INTEGER_VALUE, intValue);
		args.putInt(PARAM_DOUBLE_VALUE, doubleValue);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.numeric_activity_layout, parent, false);

		integerWheel = (WheelView) view.findViewById(R.id.integer_wheel);
		doubleWheel = (WheelView) view.findViewById(R.id.double_wheel);

		TextView titleTV = (TextView) view.findViewById(R.id.title);

		Bundle args = getArguments();
		int intValue = args.getInt(PARAM_INTEGER_VALUE, 0);
		int doubleValue = args.getInt(PARAM_DOUBLE_VALUE, 0);
		String title = args.getString(PARAM_TITLE);

		if (StringUtils.isEmpty(title) == false) {
			titleTV.setText(title);
		}
		integerAdapter = new NumericWheelAdapter(getActivity(), 0, 100000);
		integerWheel.setViewAdapter(integerAdapter);

		doubleAdapter = new DoubleWheelAdapter(getActivity());
		doubleWheel.setViewAdapter(doubleAdapter);

		// set initial values, or the saved positions when the view is recreated
		if (savedInstanceState != null) {
			intValue = savedInstanceState.getInt(PARAM_INTEGER_VALUE, intValue);
			doubleValue = savedInstanceState.getInt(PARAM_DOUBLE_VALUE, doubleValue);
		}
		integerWheel.setCurrentItem(intValue);
		doubleWheel.setCurrentItem(doubleValue);

		Button saveButton = (Button) view.findViewById(R.id.save_button);
		saveButton.setOnClickListener(saveListener);

		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelListener);

		return view;
	}

	/**
	 * Stores the current wheel positions under the same keys as the arguments, so onCreateView can
	 * read them back with the arguments as fallback; nothing is stored if the view was never
	 * built.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (integerWheel != null && doubleWheel != null) {
			outState.putInt(PARAM_INTEGER_VALUE, integerWheel.getCurrentItem());
			outState.putInt(PARAM_DOUBLE_VALUE, doubleWheel.getCurrentItem());
		}
	}

	@Override
	public void onDestroyView() {
		// With a retained instance, clearing the dismiss message stops the dialog from being
		// dismissed when its view is torn down during recreation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The result is the integer text followed by the fraction text, so an integer text
			// "12" and fraction position 5 give "12.05".
			StringBuilder value = new StringBuilder();
			value.append(integerAdapter.getItemText(integerWheel.getCurrentItem()));
			value.append(doubleAdapter.getItemText(doubleWheel.getCurrentItem()));

			// Without a listener the chosen value is discarded, but the dialog still closes.
			if (listener != null) {
				listener.selectedValue(value.toString());
			}
			dismiss();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public void setListener(NumericEnterListener listener) {
		this.listener = listener;
	}

	/**
	 * Fraction wheel with 100 fixed entries, each showing its index zero-padded to two digits
	 * after a dot, so 7 gives ".07".
	 */
	private class DoubleWheelAdapter extends AbstractWheelTextAdapter {

		protected DoubleWheelAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemsCount() {
			return 100;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return String.format(".%02d", index);
		}
	}

	public interface NumericEnterListener {
		void selectedValue(String value);
	}
}
