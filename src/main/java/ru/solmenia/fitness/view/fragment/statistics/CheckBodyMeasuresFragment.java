/*
 * A multi-choice dialog of the current location's body measures. A checked array mirrors the ticks
 * as the user changes them, and OK turns the ticked indexes into measures for the listener.
 * Cancel, or OK with no listener, hands nothing on.
 */
package ru.solmenia.fitness.view.fragment.statistics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;

/**
 * Lets the user tick the body measures to show. On OK the ticked measures go to the listener.
 */
public class CheckBodyMeasuresFragment extends DialogFragment {

	/**
	 * Set by setListener and not kept across recreation.
	 */
	private BodyMeasureCheckListener listener;

	public static CheckBodyMeasuresFragment getInstance() {
		return new CheckBodyMeasuresFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StatisticsManagementService statisticsMS = FactoryService.getInstance(getActivity()).getStatisticsMS();
		// Both lists come in _id order, so a name's index is its measure's index.
		final List<BodyMeasure> measures = statisticsMS.getBodyMeasures(Location.getCurrentLocation(getActivity()));
		String[] names = statisticsMS.getBodyMeasuresAsStrings(Location.getCurrentLocation(getActivity()));
		// Sized to the names, all false, so the dialog opens with nothing ticked.
		final boolean[] checked = new boolean[names.length];

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.check_body_measures_title);
		dialog.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Mirrors each tick so the OK handler sees the final state.
				checked[which] = isChecked;
			}
		});
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result keeps list order; with nothing ticked the listener gets an empty
				// list.
				List<BodyMeasure> result = new ArrayList<BodyMeasure>();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						result.add(measures.get(i));
					}
				}
				if (listener != null) {
					listener.checkMeasures(result);
				}
			}
		});
		// Cancel just closes the dialog, and the listener is not called.
		dialog.setNegativeButton(android.R.string.cancel, null);
		return dialog.create();
	}

	public void setListener(BodyMeasureCheckListener listener) {
		this.listener = listener;
	}

	public interface BodyMeasureCheckListener {
		void checkMeasures(List<BodyMeasure> measures);
	}
}
