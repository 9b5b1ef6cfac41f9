/*
 * A dialog showing the new-function title and text, with an OK button that only closes it.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.fitness.R;

public class NewFunctionFragment extends DialogFragment {

	public static NewFunctionFragment getInstance() {
		return new NewFunctionFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.new_function_title)
				.setMessage(R.string.new_function_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
