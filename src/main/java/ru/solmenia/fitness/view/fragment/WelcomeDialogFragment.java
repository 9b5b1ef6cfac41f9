/*
 * A dialog showing the welcome title and text, with an OK button that only closes it.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.fitness.R;

public class WelcomeDialogFragment extends DialogFragment {

	public static WelcomeDialogFragment getInstance() {
		return new WelcomeDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.welcome_title)
				.setMessage(R.string.welcome_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
