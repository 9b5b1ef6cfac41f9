/*
 * A dialog for any title and text passed in. getInstanse puts both into the arguments, so they
 * survive recreation, and onCreateDialog reads them back from there.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a text under a title, with an OK button that closes it.
 */
public class InfoDialog extends DialogFragment {

		private static final String PARAM_TITLE = "title";
		private static final String PARAM_TEXT = "text";

		/**
		 * Both strings go into the fragment arguments and are read back on each onCreateDialog.
		 */
		public static InfoDialog getInstanse(String title, String text){
				InfoDialog fragment = new InfoDialog();
				Bundle args = new Bundle();
				args.putString(PARAM_TITLE, title);
				args.putString(PARAM_TEXT, text);
				fragment.setArguments(args);
				return fragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(getArguments().getString(PARAM_TITLE));
				dialog.setMessage(getArguments().getString(PARAM_TEXT));
				// The null listener means OK only closes the dialog.
				dialog.setPositiveButton(android.R.string.ok, null);
				return dialog.create();
		}
}
