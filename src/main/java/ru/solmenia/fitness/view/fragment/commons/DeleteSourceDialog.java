/*
 * Confirmation dialog for deleting an object of any type. The caller sets the object, an optional
 * extra note and a listener before showing it; onCreateDialog reads them once to build the
 * message. OK hands the object to the listener, while Cancel only dismisses.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.solmenia.fitness.R;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public class DeleteSourceDialog<I> extends AbstractActionSourceDialog {

		private I deleteObject;
		private DeleteSourceListener<I> listener;
		private String optionString;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.delete);
				// A nameable object's name fills the template and the note follows after a blank
				// line; otherwise the name is empty and the note is joined with no separator, e.g.
				// note X gives "...\n\nX" versus "...X".
				if (deleteObject instanceof INameable) {
						dialog.setMessage(getString(R.string.delete_source_template, ((INameable) deleteObject).getName())
								+ (StringUtils.isEmpty(optionString) ? "" : "\n\n" + optionString));
				} else {
						dialog.setMessage(getString(R.string.delete_source_template, "") + (StringUtils.isEmpty(optionString) ? "" : optionString));
				}
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								// With no listener OK just closes, as AlertDialog buttons dismiss
								// the dialog on click.
								if (listener != null) {
										listener.deleteSource(deleteObject);
								}
						}
				});
				dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								DeleteSourceDialog.this.dismiss();
						}
				});
				return dialog.create();
		}

		public void setDeleteObject(I deleteObject) {
				this.deleteObject = deleteObject;
		}

		public void setListener(DeleteSourceListener<I> listener) {
				this.listener = listener;
		}

		public void setOptionString(String optionString){
				this.optionString = optionString;
		}

		public static interface DeleteSourceListener<I>{
				public void deleteSource(I deleteObject);
		}
}
