/*
 * A two-item choice dialog whose tap calls one of two listener methods. The item order fixes the
 * mapping: the first item is a simple exercise, any other a superset.
 */
package ru.solmenia.fitness.view.fragment.preparation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.fitness.R;

/**
 * Asks whether to add plain exercises or one superset; the listener gets the choice.
 */
public class AddExerciseTypeChoiseFragment extends DialogFragment {

		/**
		 * Set by setListener and not kept across recreation.
		 */
		private ChoiseExerciseTypeListener listener;

		public static AddExerciseTypeChoiseFragment getInstance() {
				AddExerciseTypeChoiseFragment fragment = new AddExerciseTypeChoiseFragment();
				return fragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.add_exercise_type_title);
				// The order here decides which listener method a tap calls.
				String[] types = {getString(R.string.add_simple_exercise), getString(R.string.add_superset_exercise)};
				dialog.setItems(types, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								// Without a listener a tap only closes the dialog.
								if (listener == null) {
										return;
								}
								// Index 0 is the simple exercise; every other index means the
								// superset.
								if (which == 0) {
										listener.choiseSimpleExercise();
								} else {
										listener.choiseSupersetExercise();
								}
						}
				});
				return dialog.create();
		}

		public void setListener(ChoiseExerciseTypeListener listener) {
				this.listener = listener;
		}

		public static interface ChoiseExerciseTypeListener {
				public void choiseSimpleExercise();

				public void choiseSupersetExercise();
		}
}
