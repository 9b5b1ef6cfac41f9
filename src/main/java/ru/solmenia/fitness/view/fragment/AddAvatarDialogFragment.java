/*
 * Dialog asking whether to add an avatar. OK dismisses it and notifies the optional listener;
 * Cancel dismisses it and, if the check box is ticked, clears the need-add-avatar flag in the
 * local context. The local context is fetched from the factory in onCreate, so it is ready before
 * either button can be pressed.
 */
package ru.solmenia.fitness.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;

public class AddAvatarDialogFragment extends DialogFragment {

	private AddAvatarListener listener;
	private CheckBox needAddAvatarCheck;
	private LocalContext lContext;

	public static AddAvatarDialogFragment getInstance() {
		AddAvatarDialogFragment fragment = new AddAvatarDialogFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lContext = FactoryService.getInstance(getActivity()).getContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle(R.string.need_add_avatar_title);

		View view = inflater.inflate(R.layout.need_add_avatar_fragment_layout,
				container, false);
		
		needAddAvatarCheck = (CheckBox) view.findViewById(R.id.needAddAvatarCheck);
		
		view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.needAddAvatar();
				}
			}
		});
		
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check box only matters on Cancel; the OK handler never reads it.
				if (needAddAvatarCheck.isChecked()) {
					lContext.setNeedAddAvatar(false);
				}
				dismiss();
			}
		});
		
		return view;
	}
	
	/**
	 * The listener is a plain field and is not kept in the arguments, so after the fragment is
	 * recreated it is null until set again, and OK then only dismisses.
	 */
	public void setListener(AddAvatarListener listener) {
		this.listener = listener;
	}
	
	public interface AddAvatarListener {
		void needAddAvatar();
	}
}
