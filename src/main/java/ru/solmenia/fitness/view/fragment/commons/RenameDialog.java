/*
 * Rename dialog prefilled with the current name and the caret at its end. OK passes the trimmed
 * new name together with the renamed object to the listener, while Cancel dismisses. The fade
 * animation comes from the base class.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.solmenia.fitness.R;

public class RenameDialog<I> extends AbstractActionSourceDialog {

		private I renameObject;
		private String name;
		private EditText nameET;
		private RenameListener<I> listener;

		public Dialog onCreateDialog(Bundle savedInstanceState) {
				View nameDialogView = getActivity().getLayoutInflater().inflate(R.layout.name_dialog_layout, null);
				nameET = (EditText) nameDialogView.findViewById(R.id.name);
				// setName must be called before showing, because a null name throws at
				// name.length() on the next line.
				nameET.setText(name);
				// Places the caret after the last character, e.g. "Legs" gives index 4.
				nameET.setSelection(name.length());
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.rename);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								if (listener != null) {
										// No comparison with the old name and no emptiness check
										// is made here, so the listener receives whatever was
										// typed after trimming.
										listener.renameSource(nameET.getText().toString().trim(), renameObject);
								}
						}
				});
				dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								RenameDialog.this.dismiss();
						}
				});
				dialog.setView(nameDialogView);
				return dialog.create();
		}

		public void setListener(RenameListener<I> listener) {
				this.listener = listener;
		}

		public void setName(String name) {
				this.name = name;
		}

		public void setRenameObject(I object) {
				this.renameObject = object;
		}

		public static interface RenameListener<I> {
				public void renameSource(String newName, I object);
		}
}
