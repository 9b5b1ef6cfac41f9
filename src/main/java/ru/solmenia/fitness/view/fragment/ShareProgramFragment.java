/*
 * A no-title, non-cancelable dialog that uploads a workout program with a description typed by the
 * user, then offers the resulting link through the system share sheet. The share button does two
 * things: while step 1 is visible it starts a ShareProgramExecutor, and once step 2 is visible it
 * sends an ACTION_SEND intent. The executor reports back through the listener methods, which move
 * UI work onto the main thread with runOnUiThread. The error callbacks and successShare set
 * shareExecutor back to null, so a non-null field means an upload is in flight. Password failures
 * open EnterPasswordFragment, whose successPassword callback starts a new executor.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.executor.ShareProgramExecutor;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.view.EnterPasswordFragment;

public class ShareProgramFragment extends DialogFragment implements ShareProgramExecutor.ShareProgramListener, EnterPasswordFragment.EnterPasswordListener {

	/**
	 * Read from the arguments in onCreateView. successShare copies the server's share link into
	 * it, and the step-2 share intent reads that link.
	 */
	private IProgram program;
	
	/**
	 * Created when the fragment is constructed, so it is bound to that thread's Looper. Only
	 * invalidPassword posts through it.
	 */
	private Handler uiHandler = new Handler();
	
	private NetworkManagementService networkMS;
	private LocalContext lContext;
	
	/**
	 * Which of these two views is visible decides what shareBtn does. successShare is the only
	 * method that switches from step 1 to step 2.
	 */
	private View step1View;
	private View step2View;
	
	//step1 views
	private View descriptionBlock;
	
	private EditText descriptionET;
	protected ProgressDialog progressDialog;
	
	private static final String PROGRAM = "program";
	
	/**
	 * Retained across configuration changes along with the instance. While it is non-null,
	 * shareBtn refuses to start a second upload.
	 */
	private ShareProgramExecutor shareExecutor;
	
	/**
	 * The program travels in the Serializable arguments so that it survives recreation.
	 * setCancelable(false) keeps back presses and outside taps from closing the dialog mid-upload,
	 * so only cancelBtn closes it.
	 */
	public static ShareProgramFragment getInstance(IProgram program) {
		ShareProgramFragment fragment = new ShareProgramFragment();
		fragment.setStyle(STYLE_NO_TITLE, 0);
		fragment.setCancelable(false);
		Bundle args = new Bundle();
		args.putSerializable(PROGRAM, program);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void errorNetworkIsNotAvailable() {
		// getActivity() is null once the fragment is detached; the UI update is then skipped, but
		// the field below is still cleared.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Toast.makeText(getActivity(), R.string.internet_is_not_available, Toast.LENGTH_LONG).show();		
				}
			});
		}
		// Cleared outside the activity check so that a later press of share can start a fresh
		// attempt.
		shareExecutor = null;
	}

	@Override
	public void errorPasswordIncorect() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		}
		shareExecutor = null;
		// This fragment is the prompt's listener, so a correct password comes back through
		// successPassword, which restarts the upload with the current description.
		EnterPasswordFragment pFragment = EnterPasswordFragment.getInstance();
		pFragment.setListener(this);
		pFragment.show(getFragmentManager(), "enter_passwork_dialog");
	}

	@Override
	public void errorProgramNotFound() {
		shareExecutor = null;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Shows the description again, which processShare hid, so the user can retry
					// from step 1.
					descriptionBlock.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), R.string.error_program_not_found, Toast.LENGTH_LONG).show();		
				}
			});
		}
	}

	@Override
	public void errorShare() {
		shareExecutor = null;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					descriptionBlock.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), R.string.error_share, Toast.LENGTH_LONG).show();		
				}
			});
		}
	}

	@Override
	public void invalidPassword() {
		// Posted through uiHandler rather than through getActivity().runOnUiThread.
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AuthentificateUtils.showEnterPasswordDialog(getFragmentManager(), null);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FactoryService fs = FactoryService.getInstance(getActivity());
		lContext = fs.getContext();
		networkMS = fs.getNetworkMS();
		// The instance survives configuration changes, so shareExecutor and program outlive the
		// views. onCreate doesn't run again, so the progressDialog is built in onCreateView for
		// the current activity.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Applied on every onCreateView because the dialog window is rebuilt along with the views.
		getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.wait_msg));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Non-cancelable and indeterminate: the spinner stays up until a listener callback
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		View view  = inflater.inflate(R.layout.share_program_fragment_layout, container, false);
		program = (IProgram) getArguments().getSerializable(PROGRAM);
		
		step1View = view.findViewById(R.id.step1);
		step2View = view.findViewById(R.id.step2);
		
		TextView shareLabelTV = (TextView) view.findViewById(R.id.shareLabel);
		shareLabelTV.setText(getString(R.string.share_program_label, program.getName()));
		descriptionBlock = view.findViewById(R.id.descriptionBlock);
		descriptionET = (EditText) view.findViewById(R.id.description);
		
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Step 1 visible means nothing has been shared yet; otherwise successShare has
				// already set the program's share link.
				if (step1View.getVisibility() == View.VISIBLE) {
					// A non-null executor means an upload is still running, so a second press only
					// shows a toast.
					if (shareExecutor != null) {
						Toast.makeText(getActivity(), R.string.process_is_running, Toast.LENGTH_LONG).show();
					} else {
						try {
							// The description is read at click time; an empty field is passed as
							// an empty string.
							shareExecutor = new ShareProgramExecutor(program, descriptionET.getText().toString(), lContext, networkMS, ShareProgramFragment.this);
							shareExecutor.start();
						} catch (AuthServiceNotInitializedException e) {
							e.printStackTrace();
						}
					}
				} else {
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The format resource takes five arguments: the program name, the program's
					// share page URL twice, and the store page URL twice.
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_own_program_link, 
							program.getName(),
							"http://fitness-portal.example/users/share/programs/"+program.getShareLink(), 
							"http://fitness-portal.example/users/share/programs/"+program.getShareLink(),
							"https://play.google.com/store/apps/details?id=ru.solmenia.fitness",
							"https://play.google.com/store/apps/details?id=ru.solmenia.fitness"));
					startActivity(shareIntent);
				}
			}
		});
		
		// After a configuration change a retained executor still points at the old listener state.
		// Re-registering makes its later callbacks reach the views that were just built.
		if (shareExecutor != null) {
			shareExecutor.setListener(this);
		}
		
		return view;
	}
	
	@Override
	public void processShare() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.show();
					descriptionBlock.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void reloadShareProcess() {
		try {
			shareExecutor = new ShareProgramExecutor(program, descriptionET.getText().toString(), lContext, networkMS, ShareProgramFragment.this);
			shareExecutor.start();
		} catch (AuthServiceNotInitializedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void successPassword() {
		try {
			shareExecutor = new ShareProgramExecutor(program, descriptionET.getText().toString(), lContext, networkMS, ShareProgramFragment.this);
			shareExecutor.start();
		} catch (AuthServiceNotInitializedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void successShare(final IProgram program) {
		if (program != null) {
			// Copies only the share link into the field, so the step-2 share intent built in the
			// shareBtn listener uses the new link.
			this.program.setShareLink(program.getShareLink());
		}
		shareExecutor = null;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (program == null) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Toast.makeText(getActivity(), R.string.error_share, Toast.LENGTH_LONG).show();		
					} else {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// After this swap, shareBtn's listener takes the intent branch instead of
						// starting another upload.
						step1View.setVisibility(View.GONE);
						step2View.setVisibility(View.VISIBLE);
						TextView successLabel = (TextView) step2View.findViewById(R.id.successLabel);
						// The format resource takes the program name and the share page URL twice.
						successLabel.setText(getString(R.string.success_share_label, program.getName(), 
								"http://fitness-portal.example/users/share/programs/"+program.getShareLink(), 
								"http://fitness-portal.example/users/share/programs/"+program.getShareLink()));
					}		
				}
			});
		}
	}
}
