/*
 * Dialog asking for a single name. OK passes the trimmed EditText content to the listener, and
 * Cancel dismisses. It does not extend AbstractActionSourceDialog, but its own viewInit, called
 * from onCreateView, sets the same fade animation.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.solmenia.fitness.R;

public class GetNameDialog extends DialogFragment {

		private GetNameListener listener;
		private EditText nameET;

		public static GetNameDialog getInstance(){
				GetNameDialog fragment = new GetNameDialog();
				return fragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Inflated with no parent because setView below attaches it to the AlertDialog.
				View nameDialogView = getActivity().getLayoutInflater().inflate(R.layout.name_dialog_layout, null);
				// Kept in a field so the OK handler can read the text at click time rather than at
				// build time.
				nameET = (EditText) nameDialogView.findViewById(R.id.name);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.get_name_title);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								if (listener != null) {
										// Only whitespace is trimmed; an empty string is still
										// delivered, so checking it is up to the listener.
										listener.setNameValue(nameET.getText().toString().trim());
								}
						}
				});
				dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								GetNameDialog.this.dismiss();
						}
				});
				dialog.setView(nameDialogView);
				return dialog.create();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				viewInit();
				return super.onCreateView(inflater, container, savedInstanceState);
		}

		public void setListener(GetNameListener listener) {
				this.listener = listener;
		}


		/**
		 * Runs from onCreateView, after onCreateDialog has created the dialog, so getDialog()
		 * returns the dialog built above.
		 */
		protected void viewInit() {
				getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}

		public static interface GetNameListener {
				public void setNameValue(String value);
		}
}
