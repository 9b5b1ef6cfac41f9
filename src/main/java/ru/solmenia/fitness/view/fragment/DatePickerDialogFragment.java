/*
 * A day picker dialog that starts on a given date and hands the picked date to a listener. The
 * date travels in the fragment arguments as milliseconds, both to set up the picker and to supply
 * the time of day for the result.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day. The chosen date keeps the time of day of the date it started from.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String PARAM_DATE = "date";

	private SelectDateListener listener;

	public static DatePickerDialogFragment getInstanse(Date date) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		// Kept in the arguments as milliseconds so the start date survives the fragment being
		// recreated.
		args.putLong(PARAM_DATE, date.getTime());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getArguments().getLong(PARAM_DATE));
		// Calendar.MONTH is zero-based, as DatePickerDialog expects.
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getArguments().getLong(PARAM_DATE));
		// Only year, month and day are replaced, so hour, minute, second and millisecond stay
		// those of the starting date.
		c.set(year, month, dayOfMonth);
		// The listener is not kept in the arguments; with none set, the choice is dropped.
		if (listener != null) {
			listener.selectDate(c.getTime());
		}
	}

	public void setListener(SelectDateListener listener) {
		this.listener = listener;
	}

	public interface SelectDateListener {
		void selectDate(Date date);
	}
}
