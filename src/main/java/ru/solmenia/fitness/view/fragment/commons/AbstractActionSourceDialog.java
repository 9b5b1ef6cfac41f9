/*
 * Base for the delete and rename dialogs here: before the dialog's view is built it gives the
 * dialog window the fade animation, then leaves view creation to DialogFragment unchanged.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.solmenia.fitness.R;

public abstract class AbstractActionSourceDialog extends DialogFragment {
		protected static final String SOURCE = "source";

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				viewInit();
				return super.onCreateView(inflater, container, savedInstanceState);
		}

		protected void viewInit(){
				getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}
}
