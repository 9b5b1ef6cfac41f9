/*
 * Dialog that shows one of two recommendation texts, chosen by the RecommendationType in its
 * arguments. OK dismisses and reports the type to the RecommendationListener if one is set. Cancel
 * also switches off the matching LocalContext flag when the "not show later" box is ticked.
 */
package ru.solmenia.fitness.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;

public class RecommendationFragment extends DialogFragment {

	public static enum RecommendationType {
		NEED_MAKE_BACKUP, GO_TO_WEB
	}

	public static interface RecommendationListener {
		public void recommendationAction(RecommendationType type);
	}

	private static final String TYPE = "type";

	private LocalContext lContext;

	private CheckBox notShowLaterCheck;

	private RecommendationType type;

	/**
	 * Set only through setListener, not restored from the arguments.
	 */
	private RecommendationListener listener;

	public static RecommendationFragment getInstance(RecommendationType type) {
		RecommendationFragment fragment = new RecommendationFragment();

		Bundle args = new Bundle();
		args.putSerializable(TYPE, type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lContext = FactoryService.getInstance(getActivity()).getContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		type = (RecommendationType) getArguments().getSerializable(TYPE);
		getDialog().setTitle(R.string.recommendation_title);
		View view = inflater.inflate(R.layout.recommendation_fragment_layout, container, false);

		TextView recommendationTV = (TextView) view.findViewById(R.id.recommendationText);
		// Every type other than GO_TO_WEB, which here means NEED_MAKE_BACKUP, gets the backup
		// text; the cancel handler below splits the types the same way.
		switch (type) {
			case GO_TO_WEB:
				recommendationTV.setText(R.string.recommendation_go_to_web_text);
				break;
			default:
				recommendationTV.setText(R.string.recommendation_need_make_backup_text);
		}

		notShowLaterCheck = (CheckBox) view.findViewById(R.id.notShowLater);

		view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is called after dismiss with the type read in onCreateView; the
				// checkbox is ignored on this path.
				dismiss();
				if (listener != null) {
					listener.recommendationAction(type);
				}
			}
		});

		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the cancel path saves the opt-out: GO_TO_WEB clears the need-enter-to-web
				// flag, and any other type clears the need-make-backup flag.
				if (notShowLaterCheck.isChecked()) {
					switch (type) {
						case GO_TO_WEB:
							lContext.setNeedEnterToWeb(false);
							break;
						default:
							lContext.setNeedMakeBackup(false);
					}
				}
				dismiss();
			}
		});

		return view;
	}

	public void setListener(RecommendationListener listener) {
		this.listener = listener;
	}

}
