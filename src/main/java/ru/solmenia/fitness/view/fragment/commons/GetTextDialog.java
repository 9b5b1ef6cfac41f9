/*
 * Dialog collecting a free-text note under the workout exercise note title. OK sends the trimmed
 * text to the listener and Cancel dismisses. Like GetNameDialog it applies the fade animation
 * itself from onCreateView instead of inheriting it from AbstractActionSourceDialog.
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

public class GetTextDialog extends DialogFragment {

		private GetTextListener listener;
		private EditText textET;

		public static GetTextDialog getInstance(){
			GetTextDialog fragment = new GetTextDialog();
				return fragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
				View nameDialogView = getActivity().getLayoutInflater().inflate(R.layout.text_dialog_layout, null);
				// The field is filled before the builder is set up so the OK handler reads
				// whatever the user typed at click time.
				textET = (EditText) nameDialogView.findViewById(R.id.text);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.workout_exercise_note_title);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								if (listener != null) {
										// Whitespace-only input arrives as an empty string;
										// nothing here rejects it.
										listener.setTextValue(textET.getText().toString().trim());
								}
						}
				});
				dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								GetTextDialog.this.dismiss();
						}
				});
				dialog.setView(nameDialogView);
				return dialog.create();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				// Called after onCreateDialog has run, so the window it styles already exists.
				viewInit();
				return super.onCreateView(inflater, container, savedInstanceState);
		}

		public void setListener(GetTextListener listener) {
				this.listener = listener;
		}


		/**
		 * Needs a live dialog: getDialog() is non-null only once onCreateDialog has built it.
		 */
		protected void viewInit() {
				getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}

		public static interface GetTextListener {
				public void setTextValue(String value);
		}
}
