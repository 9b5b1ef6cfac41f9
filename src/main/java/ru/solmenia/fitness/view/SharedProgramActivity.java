package ru.solmenia.fitness.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.executor.ProgramDownloader;
import ru.solmenia.fitness.view.fragment.UserDetailsFragment;
import ru.solmenia.fitness.view.fragment.shared.SharedProgramTitleFragment;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.view.RegistrationAccountFragment;

/**
 * One shared program (EXTRA_SUBJECT): hosts SharedProgramTitleFragment in R.id.fragment, from
 * which workouts, exercises and sets open, and downloads the program through ProgramDownloader.
 */
public class SharedProgramActivity extends AppCompatActivity implements ProgramDownloader.ProgramDownloadListener {

	private SharedProgram program;
	private FactoryService factory;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_activity_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		program = (SharedProgram) getIntent().getSerializableExtra(Intent.EXTRA_SUBJECT);
		factory = FactoryService.getInstance(getApplicationContext());
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_msg));
		progressDialog.setCancelable(false);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, SharedProgramTitleFragment.getInstance(program)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shared_program_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.download:
				downloadProgram();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * XML onClick of the author's avatar, whose tag holds the User.
	 */
	public void showUserDetails(View v) {
		if (v.getTag() != null) {
			UserDetailsFragment.getInstance((User) v.getTag()).show(getSupportFragmentManager(), "user_details");
		}
	}

	private void downloadProgram() {
		// Signed-out users register first, as for the balance on the main screen.
		if (AuthentificateService.getInstance(getApplicationContext()).getUser() == null) {
			RegistrationAccountFragment.getInstance().show(getSupportFragmentManager(), "Registration account fragment");
			return;
		}
		try {
			new ProgramDownloader(program, factory.getNetworkMS(), factory.getProgramMS(), factory.getContext(), this).start();
		} catch (AuthServiceNotInitializedException e) {
			e.printStackTrace();
		}
	}

	private void finishDownload(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void programDownloadSuccess() {
		finishDownload(R.string.program_downloaded);
	}

	@Override
	public void programDownloadError() {
		finishDownload(R.string.error_download_program);
	}

	@Override
	public void programDownloadProcess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}

	@Override
	public void reloadDownloadProcess() {
		downloadProgram();
	}

	@Override
	public void errorPasswordIncorect() {
		finishDownload(R.string.error_download_program);
	}

	@Override
	public void errorNetworkIsNotAvailable() {
		finishDownload(R.string.internet_is_not_available);
	}

	@Override
	public void insufficientFunds() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		startActivity(new Intent(this, BalanceActivity.class));
	}

	@Override
	public void invalidPassword() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AuthentificateUtils.showEnterPasswordDialog(getSupportFragmentManager(), null);
			}
		});
	}
}
