/*
 * A dialog showing the app's about title and text, with an OK button.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.fitness.R;

public class AboutFragment extends DialogFragment {

	public static AboutFragment getInstance() {
		return new AboutFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so tapping it only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.about)
				.setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
