/*
 * Shows the backup and restore screen and drives three kinds of data transfer: a server backup and
 * an SD-card backup or restore, each started as SynchronizeService with different extras, and a
 * server restore run here by BackupLoader. Service progress reaches the screen two ways: a binding
 * in onResume reports whether a backup is already running, and a broadcast receiver maps event
 * codes to spinner and info-text updates. CleanerStatistic and BackupLoader set activeProcess
 * while they run, and close and clearStatistic refuse to act while it is true. onResume registers
 * the receiver and binds the service, and onPause undoes both.
 */
package ru.solmenia.fitness.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.domain.synchronize.BodyStatisticSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramWorkoutForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseInfoStatisticForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetStatisticForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.services.synchronize.SynchronizeService;
import ru.solmenia.fitness.impl.services.synchronize.sd.BackupSDMaker;
import ru.solmenia.passport.utils.LogUtil;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.view.AccountActivity;
import ru.solmenia.passport.view.AccountDialog;
import ru.solmenia.passport.view.LoginAccountFragment;
import ru.solmenia.passport.view.RegistrationAccountFragment;
import ru.obnolio.utilcommons.filesystem.filedialog.FileDialog;
import ru.obnolio.viewcommons.utils.DisplayUtils;

/**
 * Also serves as the account-dialog listener, so a successful login or registration refreshes the
 * account block and both info panels.
 */
public class BackupActivity extends AppCompatActivity implements AccountDialog.GetAccountListener {

	/**
	 * Request codes that onActivityResult uses to tell returning activities apart.
	 */
	private static final int REGISTRATION_ACTIVITY_REQ_CODE = 1000;
	private static final int PICK_FILE_REQ = 1001;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one the first time its id is
	 * requested.
	 */
	private static final int CHANGE_ACCOUNT_DLG = 100;
	private static final int RESTORE_INFO_DLG = 101;
	private static final int CLEAR_STATISTIC_INFO_DLG = 102;

	/**
	 * Services are fetched once from FactoryService in onCreate and used by both background tasks.
	 */
	private LocalContext lContext;
    private ProgramManagementService programMS;
	private StatisticsManagementService statisticMS;
	private NetworkManagementService networkMS;

	private View accountBlock;
	private TextView accountNameTV;
	private ImageButton updateAccountButton;
	private View registrationBtnBlock;

	/**
	 * backupInfoPanels and progressBar are always shown in opposite states by the make*Active and
	 * make*IsNotActive helpers.
	 */
	private View backupInfoPanels;
	private ProgressBar progressBar;

	private TextView backInfoTV;
	private Button backupBtn;
	private ProgressBar backupProgress;
	private View backupProgressBlock;
	private TextView backupProgressTV;
	private Button backupSDBtn;

	private TextView restoreInfoTV;
	private Button restoreBtn;
	private View restoreProgressBlock;
	private TextView restoreProgressTV;
	private Button restoreSDBtn;
	private TextView restoreSDInfo;

	/**
	 * True between onPreExecute and onPostExecute of CleanerStatistic or BackupLoader.
	 * Service-driven backups do not set it, so they do not block closing.
	 */
	private boolean activeProcess = false;

	/**
	 * Called when the server rejects the stored password during re-authentication; it opens the
	 * password prompt without a result listener.
	 */
	public AuthServerListener authServerListener = new AuthServerListener() {

		@Override
		public void invalidPassword() {
			AuthentificateUtils.showEnterPasswordDialog(getSupportFragmentManager(), null);
		}
	};
	private AuthentificateService authService;
	public void getFileSDClick(View v)
	{
		// Opens the file picker in single-click file mode, with no directory creation, starting on
		// the SD card and listing only files of the given type; the chosen path returns in
		// onActivityResult under PICK_FILE_REQ.
		Intent intent = new Intent(getApplicationContext(), FileDialog.class);
		intent.putExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", true);
		//can user select directories or not
		intent.putExtra("SELECT_MODE", 0);
		intent.putExtra("OPTION_ONE_CLICK_SELECT", true);
		intent.putExtra("OPTION_ALLOW_CREATE", false);
		intent.putExtra("layout_mode", 1);
		intent.putExtra("START_FROM_SD", true);
		intent.putExtra("FILE_TYPE", new String[] {"jumplbackup"});
		startActivityForResult(intent, PICK_FILE_REQ);
	}

    @Override
    public void errorGetAccount() {

    }

    @Override
    public void onBackPressed() {
        // Routed through close so the back key cannot leave the screen while a local task is still
        // running.
        close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        // Inflates the menu that holds the clear-statistic item handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    public void onEnterClick(View v)
	{
		// The fragment reports back through successGetAccount, skipGetAccount or errorGetAccount
		// on this activity.
		LoginAccountFragment loginFragment = LoginAccountFragment.getInstance();
		loginFragment.setListener(this);
		loginFragment.show(getSupportFragmentManager(), "Login dialog");
	}

	public void onMakeBackupClick(View v)
	{
		// Starts the service without an action extra, unlike the SD variants, which pass 1 and 2;
		// progress then arrives through synchronizeReceiver.
		startService(new Intent(getApplicationContext(), SynchronizeService.class));
	}

	public void onMakeRestoreClick(View v)
	{
		// Asks for confirmation first; only the dialog's OK button starts BackupLoader.
		showDialog(RESTORE_INFO_DLG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items go through guards that check activeProcess; the call still falls
		// through to the superclass afterwards.
		switch (item.getItemId())
		{
            case R.id.clear_statistic:
                clearStatistic();
                break;

            case android.R.id.home:
                close();
                break;

            default:
                break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		try
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, so the catch lets onPause finish in that case.
			unregisterReceiver(synchronizeReceiver);
		}
		catch (Exception ex)
		{

		}
		try
		{
			// unbindService throws IllegalArgumentException if the connection is not bound, so
			// this is guarded the same way.
			unbindService(synchronizeConnection);
		}
		catch (Exception ex)
		{

		}
		super.onPause();
	}

	@Override
	public void skipGetAccount() {

	}

	@Override
	public void successGetAccount() {
		// Re-reads the logged-in user so the account block replaces the registration button.
		invalidateView();
	}

	@Override
	/**
	 * Обработчи операции получения файла с SD карты
	 */
	protected void onActivityResult(int requestCode,
									int resCode,
									Intent data)
	{
		// Each case acts only on RESULT_OK; cancelled results fall through to the superclass
		// without changes.
		switch (requestCode)
		{
			case REGISTRATION_ACTIVITY_REQ_CODE:
				if (resCode == RESULT_OK)
				{
					showDialog(CHANGE_ACCOUNT_DLG);
				}
				break;

			case PICK_FILE_REQ:
				if (resCode == RESULT_OK)
				{
					//Проверка, что возвратило activity
					String filePath = data.getStringExtra("RESULT_FILE");
					// The chosen path is stored as the button's tag because onMakeRestoreSDClick
					// reads the path from the view it is given.
					restoreSDBtn.setTag(filePath);
					onMakeRestoreSDClick(restoreSDBtn);
				}
				break;
		}
		super.onActivityResult(requestCode, resCode, data);
	}

	public void onMakeBackupSDClick(View v)
	{
		Intent synchronizeIntent = new Intent(
				getApplicationContext(), SynchronizeService.class);
		// Same service as onMakeBackupClick, told through the action extra 1 to take its SD-card
		// branch.
		synchronizeIntent.putExtra("action", 1);
		startService(synchronizeIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.backup_layout);
		// Field initializers for the date formats and listeners have already run, so only services
		// and views are assigned here.
		FactoryService factory = FactoryService.getInstance(getApplicationContext());
		lContext = factory.getContext();
		statisticMS = factory.getStatisticsMS();
		programMS = factory.getProgramMS();
		networkMS = factory.getNetworkMS();
		authService = AuthentificateService.getInstance(getApplicationContext());
		accountBlock = findViewById(R.id.accountBlock);
		accountNameTV = (TextView)findViewById(R.id.account_name);
		updateAccountButton = (ImageButton)findViewById(R.id.updateAccountBtn);
		ViewUtils.setBlueBackground(updateAccountButton, getApplicationContext());

		registrationBtnBlock = findViewById(R.id.registrationBtnBlock);
		ViewUtils.setBlueBackground(findViewById(R.id.registrationBtn), getApplicationContext());

		backupInfoPanels = findViewById(R.id.backupInfoPanels);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		backInfoTV = (TextView)findViewById(R.id.backupInfo);
		backupBtn = (Button)findViewById(R.id.backupBtn);
		restoreInfoTV = (TextView)findViewById(R.id.restoreInfo);
		restoreBtn = (Button)findViewById(R.id.restoreBtn);
		restoreProgressBlock = findViewById(R.id.restoreProgressBlock);
		restoreProgressTV = (TextView)findViewById(R.id.restoreProgressTV);
		backupSDBtn = (Button)findViewById(R.id.backupSDBtn);
		ViewUtils.setBlueBackground(backupSDBtn, getApplicationContext());
		restoreSDBtn = (Button)findViewById(R.id.restoreSDBtn);
		ViewUtils.setBlueBackground(restoreSDBtn, getApplicationContext());
		restoreSDInfo = (TextView)findViewById(R.id.lastRestoreData);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Covers all three ids used with showDialog; any other id is left to the superclass.
		Dialog result = null;
		switch (id)
		{

			// Both buttons here close the dialog with no further action.
			case CHANGE_ACCOUNT_DLG:
			{
				AlertDialog.Builder changeAccountDlg = new AlertDialog.Builder(this);
				changeAccountDlg.setTitle(R.string.change_account_title);
				changeAccountDlg.setMessage(R.string.change_account_text);
				changeAccountDlg.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				changeAccountDlg.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

				result = changeAccountDlg.create();
				break;
			}

			case RESTORE_INFO_DLG:
			{
				AlertDialog.Builder loadBackupDlg = new AlertDialog.Builder(this);
				loadBackupDlg.setTitle(R.string.synchronize_process_with_server_title);
				loadBackupDlg.setMessage(R.string.load_backup_warning);
				loadBackupDlg.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				loadBackupDlg.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A new task is created for each confirmation, because an
								// AsyncTask can be executed only once.
								new BackupLoader().execute();
							}
						});

				result = loadBackupDlg.create();
				break;
			}

			case CLEAR_STATISTIC_INFO_DLG:
			{
				AlertDialog.Builder clearStatisticDlg = new AlertDialog.Builder(this);
				clearStatisticDlg.setTitle(R.string.clear_statistic_menu_item_title);
				clearStatisticDlg.setMessage(R.string.clear_statistic_warning);
				clearStatisticDlg.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				clearStatisticDlg.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs the deletes off the UI thread; CleanerStatistic's
								// onPreExecute sets activeProcess to block a second request.
								new CleanerStatistic().execute();
							}
						});

				result = clearStatisticDlg.create();
				break;
			}

			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the account and info panels on every resume, so changes made in
		// AccountActivity or by the service appear here.
		invalidateView();
		// The filter action is the service's canonical class name, so only intents broadcast with
		// that action reach synchronizeReceiver.
		IntentFilter synchronizeIntentFilter = new IntentFilter(SynchronizeService.class.getCanonicalName());
		registerReceiver(synchronizeReceiver, synchronizeIntentFilter);
		Intent intent = new Intent(getApplicationContext(), SynchronizeService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then sets
		// the spinner from the binder's current backup state.
		bindService(intent, synchronizeConnection, Context.BIND_AUTO_CREATE);
	}

	private void clearStatistic()
	{
        // Refuses with a wait toast while a local task runs; otherwise it shows the confirmation
        // dialog.
        if (activeProcess)
		{
			Toast.makeText(getApplicationContext(),
					R.string.please_wait, Toast.LENGTH_LONG).show();
		}
		else
		{
			showDialog(CLEAR_STATISTIC_INFO_DLG);
		}
	}

	private void close()
	{
		// Only finishes when no local task is running; a task finishing after finish would touch
		// views of a finished activity.
		if (activeProcess)
		{
			Toast.makeText(getApplicationContext(),
					R.string.please_wait, Toast.LENGTH_LONG).show();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Builds the last-backup line as the formatted date, a space, then the success or fail string,
	 * for example the date followed by the fail text when the last backup failed.
	 */
	private void fillBackupInfo() {
		StringBuilder result = new StringBuilder();
		if (lContext.getLastBackupMakeDate() == null)
		{
			// When no backup has ever been made the text is empty.
			result.append("");
		}
		else
		{
			result.append(dateFormat.format(lContext.getLastBackupMakeDate()));
			result.append(" ");
			if (lContext.isLastBackupMakeSuccess())
			{
				result.append(getString(R.string.success));
			}
			else
			{
				result.append(getString(R.string.fail));
			}
		}
		backInfoTV.setText(result);
	}

	/**
	 * The same pattern as fillBackupInfo for the last server restore, then decides whether the SD
	 * restore button is shown.
	 */
	private void fillRestoreInfo() {
		StringBuilder result = new StringBuilder();
		if (lContext.getLastBackupLoadDate() == null)
		{
			result.append("");
		}
		else
		{
			result.append(dateFormat.format(lContext.getLastBackupLoadDate()));
			result.append(" ");
			if (lContext.isLastBackupLoadSuccess())
			{
				result.append(getString(R.string.success));
			}
			else
			{
				result.append(getString(R.string.fail));
			}
		}
		restoreInfoTV.setText(result);

		// The SD restore button and its label are shown only when a last backup file exists and a
		// restore date can be read from it.
		File lastBackupFile = BackupSDMaker.getLastBackupFile();
		if (lastBackupFile == null)
		{
			restoreSDBtn.setVisibility(View.GONE);
			restoreSDInfo.setVisibility(View.GONE);
		}
		else
		{
			Date restoreDate = BackupSDMaker.getRestoreDate(lastBackupFile);
			if (restoreDate == null)
			{
				restoreSDBtn.setVisibility(View.GONE);
				restoreSDInfo.setVisibility(View.GONE);
			}
			else
			{
				restoreSDInfo.setText(
						getString(R.string.last_backup_message,
								dateTimeFormat.format(restoreDate)));
				restoreSDInfo.setVisibility(View.VISIBLE);
				// The tag carries the file path to onMakeRestoreSDClick; a picker result in
				// onActivityResult overwrites it.
				restoreSDBtn.setTag(lastBackupFile.getPath());
				restoreSDBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	private void invalidateView() {
		// With no user, only the registration block is shown; otherwise the account block is shown
		// with the user's name.
		if (authService.getUser() == null)
		{
			accountBlock.setVisibility(View.GONE);
			registrationBtnBlock.setVisibility(View.VISIBLE);
		}
		else
		{
			registrationBtnBlock.setVisibility(View.GONE);
			accountBlock.setVisibility(View.VISIBLE);

			accountNameTV.setText(authService.getUser().getName());
		}

		fillBackupInfo();
		fillRestoreInfo();
	}

	/**
	 * Both pairs of helpers toggle the same two views, so restore and backup states share one
	 * spinner.
	 */
	private void makeRestoreActive() {
		progressBar.setVisibility(View.VISIBLE);
		backupInfoPanels.setVisibility(View.GONE);
	}

	private void makeRestoreIsNotActive() {
		progressBar.setVisibility(View.GONE);
		backupInfoPanels.setVisibility(View.VISIBLE);
	}

	private void makeBackupActive() {
		progressBar.setVisibility(View.VISIBLE);
		backupInfoPanels.setVisibility(View.GONE);
	}

	private void makeBackupIsNotActive() {
		progressBar.setVisibility(View.GONE);
		backupInfoPanels.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears all four local statistic stores without touching programs, workouts or exercises.
	 */
	private class CleanerStatistic extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			LogUtil.logDebug("Clear statistic", this);
			statisticMS.deleteAllWorkoutStatistic();
			statisticMS.deleteAllSetStatistic();
			statisticMS.deleteAllWorkoutExerciseInfo();
			statisticMS.deleteAllBodyStatistics();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(getApplicationContext(), R.string.clear_statistic_success, Toast.LENGTH_LONG).show();
			restoreBtn.setVisibility(View.VISIBLE);
			backupBtn.setVisibility(View.VISIBLE);
			// Orientation is locked in onPreExecute so a rotation does not recreate the activity
			// while the task holds references to its views, and it is unlocked here.
			DisplayUtils.unlockOrientation(BackupActivity.this);
			activeProcess = false;

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			activeProcess = true;
			DisplayUtils.lockOrientation(BackupActivity.this);
			restoreBtn.setVisibility(View.GONE);
			backupBtn.setVisibility(View.GONE);
			super.onPreExecute();
		}
	}

	/**
	 * Replaces local data with the server copy, one entity type at a time, reporting progress from
	 * 0 to 100 percent.
	 */
	private class BackupLoader extends AsyncTask<Void, Integer, Boolean> implements Repeatable<Boolean>
	{

		@Override
		public Boolean repeat() {
			// Retry entry used by AuthentificateUtils.authenticate after re-login; a second
			// TokenInvalidException yields false instead of another retry.
			Boolean result = false;
			try {
				result = doing();
			} catch (TokenInvalidException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			try
			{
				// On an invalid token the task re-authenticates and lets authenticate call repeat,
				// and that outcome becomes the task's result.
				result = doing();
			}
			catch (TokenInvalidException e)
			{
				e.printStackTrace();
				result = (Boolean) AuthentificateUtils.authenticate(authService, this, authServerListener);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The load date is recorded whether the restore succeeded or failed.
			lContext.setLastBackupLoadDate(new Date());
			// A null result counts as success, just like true; only false shows the error toast
			// and records failure.
			if (result == null || result)
			{
				lContext.setLastBackupLoadSuccess(true);
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.load_backup_error, Toast.LENGTH_LONG).show();
				lContext.setLastBackupLoadSuccess(false);
			}
			fillRestoreInfo();
			restoreProgressBlock.setVisibility(View.GONE);
			restoreBtn.setVisibility(View.VISIBLE);
			backupBtn.setVisibility(View.VISIBLE);
			updateAccountButton.setVisibility(View.VISIBLE);
			DisplayUtils.unlockOrientation(BackupActivity.this);
			activeProcess = false;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Hides every button that could start a second transfer or leave for the account
			// screen, and resets the label to 0%.
			activeProcess = true;
			DisplayUtils.lockOrientation(BackupActivity.this);
			restoreBtn.setVisibility(View.GONE);
			backupBtn.setVisibility(View.GONE);
			updateAccountButton.setVisibility(View.GONE);
			restoreProgressBlock.setVisibility(View.VISIBLE);
			restoreProgressTV.setText("0%");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The buttons are hidden again on every update so they cannot reappear mid-restore.
			restoreProgressTV.setText(values[0] + "%");
			backupBtn.setVisibility(View.GONE);
			restoreBtn.setVisibility(View.GONE);
			updateAccountButton.setVisibility(View.GONE);
			super.onProgressUpdate(values);
		}

		/**
		 * Each stage deletes the local data of one type and then saves what the server returns.
		 * The order runs programs, workouts, program-workout links, exercises, exercise measures,
		 * workout exercises, sets and then four kinds of statistics. Returns false with no user,
		 * on an empty program list or on a caught network or sync error.
		 */
		private boolean doing() throws TokenInvalidException {
			LogUtil.logDebug("Load backup", this);

			boolean result = true;
			if (authService.getUser() == null)
			{
				result = false;
			}
			else if (result)
			{
				try {
					//Считываем программы
					List<ProgramForSync> programs = networkMS.getAllPrograms(
						authService.getUser().getToken());
					// Programs are the only stage that deletes local data only after the server
					// returns a non-empty list; an empty list aborts the restore before anything
					// is deleted.
					if (programs != null && !programs.isEmpty())
					{
						programMS.deleteAllPrograms();
						programMS.syncPrograms(programs);
						LogUtil.logDebug("Success sync " + programs.size() + " programs", this);
					}
					else
					{
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.data_on_server_is_empty, Toast.LENGTH_LONG).show();
							}
						});

						// This return skips every later stage, so onPostExecute records a failed
						// restore.
						return false;
					}

					publishProgress(5);

					//Считываем тренировки
					List<WorkoutForSync> workouts = networkMS.getAllWorkouts(
							authService.getUser().getToken());
					// From here each stage deletes local data before fetching, so an empty server
					// list leaves that type empty locally.
					programMS.deleteAllWorkouts();
					if (workouts != null && !workouts.isEmpty())
					{
						programMS.syncWorkouts(workouts);
						LogUtil.logDebug("Success sync " + workouts.size() + " workouts", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workouts from server is empty", this);
					}

                    publishProgress(10);

					//Считываем связи программ и тренировок
                    List<ProgramWorkoutForSync> programWorkouts = networkMS.getAllProgramWorkouts(
                            authService.getUser().getToken());
                    programMS.deleteAllProgramWorkouts();
                    if (programWorkouts != null && !programWorkouts.isEmpty())
                    {
                        programMS.syncComplexTrainings(programWorkouts);
                        LogUtil.logDebug("Success sync " + programWorkouts.size() + " programWorkouts", this);
                    }
                    else
                    {
                        LogUtil.logDebug("Error sync programWorkouts from server is empty", this);
                    }

					publishProgress(20);

					// Paging state reused by each of the following loops; offset, countOfSync and
					// progress are reset before every stage.
					int offset = 0;
					int countOfSync = 0;
					final int limit = NetworkManagementService.DEFAULT_COUNT_EXERCISES_FOR_LOAD_FROM_SERVER;
					int progress = 20;
					//Считываем упражнения
					programMS.deleteAllExercises();
					// Fetches pages of limit rows, advancing offset by limit each time. It stops
					// on an empty page or a short page: with a limit of 100, pages of 100 and 37
					// rows end after the second page with countOfSync 137.
					while (true)
					{
						List<ExerciseForSync> exercises = networkMS.getAllExercises(
								authService.getUser().getToken(),
								limit, offset);

						if (exercises == null || exercises.isEmpty())
						{
							break;
						}
						programMS.syncExercise(exercises);
						countOfSync += exercises.size();
						offset += limit;

						if (exercises.size() < limit)
						{
							break;
						}

						// Adds 2 per full page while below 30, so at most five full pages move
						// progress from 20 to 30; the fixed publish after the loop still reaches
						// 30 if fewer pages came.
						if (progress < 30)
						{
							progress += 2;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " exercises", this);
					}
					else
					{
						LogUtil.logDebug("Error sync exercises from server is empty", this);
					}

					publishProgress(30);

					countOfSync = 0;
					offset = 0;
					progress = 30;
					// Exercise measures, workout statistics and the later statistic stages use a
					// page size of 100 rows.
					final int limitExerciseMeasure = 100;
					//Считываем замеры упражнений
					programMS.deleteAllExerciseMeasures();
					while (true)
					{
						List<ExerciseMeasureForSync> exerciseMeasures = networkMS.getAllExerciseMeasures(
								authService.getUser().getToken(),
								limitExerciseMeasure, offset);

						if (exerciseMeasures == null || exerciseMeasures.isEmpty())
						{
							break;
						}
						programMS.syncExerciseMeasures(exerciseMeasures);
						countOfSync += exerciseMeasures.size();
						offset += limitExerciseMeasure;

						if (exerciseMeasures.size() < limitExerciseMeasure)
						{
							break;
						}

						// Adds 1 per full page, capped so this stage stays within 30 to 35.
						if (progress < 35)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " exerciseMeasures", this);
					}
					else
					{
						LogUtil.logDebug("Error sync exerciseMeasures is empty", this);
					}

                    publishProgress(35);

					countOfSync = 0;
					offset = 0;
                    progress = 35;
					//Считываем workoutExercis
					programMS.deleteAllWorkoutExercises();
					while (true)
					{
						List<WorkoutExerciseForSync> workoutExercises = networkMS.getAllWorkoutExercises(
								authService.getUser().getToken(),
								limit, offset);

						if (workoutExercises == null || workoutExercises.isEmpty())
						{
							break;
						}
						programMS.syncWorkoutExercises(workoutExercises);
						countOfSync += workoutExercises.size();
						offset += limit;

						if (workoutExercises.size() < limit)
						{
							break;
						}

						// Adds 2 per full page while below 50, so at most eight full pages move
						// this stage from 35 to 50.
						if (progress < 50)
						{
							progress += 2;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " workoutExercises", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workoutExercises is empty", this);
					}

                    publishProgress(50);

					countOfSync = 0;
					offset = 0;
                    progress = 50;
					// Sets use their own page size from NetworkManagementService rather than the
					// exercise limit.
					final int limitExerciseSet = NetworkManagementService.DEFAULT_COUNT_SETS_FOR_LOAD_FROM_SERVER;
					//Считываем workoutSets
					programMS.deleteAllWorkoutExerciseSets();
					while (true)
					{
						List<WorkoutExerciseSetForSync> workoutExerciseSets = networkMS.getAllWorkoutExerciseSets(
								authService.getUser().getToken(),
								limitExerciseSet, offset);

						if (workoutExerciseSets == null || workoutExerciseSets.isEmpty())
						{
							break;
						}
						programMS.syncWorkoutExerciseSets(workoutExerciseSets);
						countOfSync += workoutExerciseSets.size();
						offset += limitExerciseSet;

						if (workoutExerciseSets.size() < limitExerciseSet)
						{
							break;
						}

						// Adds 1 per full page, so it takes twenty full pages to move from 50 to
						// 70.
						if (progress < 70)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " workoutExerciseSets", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workoutExerciseSets is empty", this);
					}

					publishProgress(70);

					countOfSync = 0;
					offset = 0;
					progress = 70;
					final int limitStatistic = 100;
					//Считываем workoutStatistic
					statisticMS.deleteAllWorkoutStatistic();
					while (true)
					{
						List<WorkoutStatistic> statistics = networkMS.getAllWorkoutStatistic(
								authService.getUser().getToken(),
								limitStatistic, offset);

						if (statistics == null || statistics.isEmpty())
						{
							break;
						}
						statisticMS.syncWorkoutStatistics(statistics);
						LogUtil.logDebug(statistics, this);
						countOfSync += statistics.size();
						offset += limitStatistic;

						if (statistics.size() < limitStatistic)
						{
							break;
						}

						if (progress < 75)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " workouttatistics", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workoutStatistics is empty", this);
					}

					publishProgress(75);

					countOfSync = 0;
					offset = 0;
					progress = 75;
					//Считываем workoutSetStatistic
					statisticMS.deleteAllSetStatistic();
					while (true)
					{
						List<WorkoutExerciseSetStatisticForSync> statistics = networkMS.getAllWorkoutExerciseSetStatistic(
								authService.getUser().getToken(),
								limitStatistic, offset);

						if (statistics == null || statistics.isEmpty())
						{
							break;
						}
						statisticMS.syncWorkoutExerciseSetStatistics(statistics);
						countOfSync += statistics.size();
						offset += limitStatistic;

						if (statistics.size() < limitStatistic)
						{
							break;
						}

						// This stage owns the widest range: up to twenty full pages move progress
						// from 75 to 95.
						if (progress < 95)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " workoutSetStatistics", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workoutSetStatistics is empty", this);
					}

					publishProgress(95);

					countOfSync = 0;
					offset = 0;
					progress = 95;
					//Считываем workoutExerciseInfo
					statisticMS.deleteAllWorkoutExerciseInfo();
					while (true)
					{
						List<WorkoutExerciseInfoStatisticForSync> infos = networkMS.getAllWorkoutExerciseInfo(
								authService.getUser().getToken(),
								limitStatistic, offset);

						if (infos == null || infos.isEmpty())
						{
							break;
						}
						statisticMS.syncWorkoutExerciseInfo(infos);
						LogUtil.logDebug(infos, this);
						countOfSync += infos.size();
						offset += limitStatistic;

						if (infos.size() < limitStatistic)
						{
							break;
						}

						// The cap of 96 allows at most one step, from 95 to 96.
						if (progress < 96)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " workoutExerciseInfo", this);
					}
					else
					{
						LogUtil.logDebug("Error sync workoutExerciseInfo is empty", this);
					}

					publishProgress(96);

					countOfSync = 0;
					offset = 0;
					progress = 96;
					//Считываем bodyStatistic
					statisticMS.deleteAllBodyStatistics();
					while (true)
					{
						List<BodyStatisticSync> bodyStatistics = networkMS.getAllBodyStatistics(
								authService.getUser().getToken(),
								limitStatistic, offset);

						if (bodyStatistics == null || bodyStatistics.isEmpty())
						{
							break;
						}
						statisticMS.syncBodyStatistics(bodyStatistics);
						LogUtil.logDebug(bodyStatistics, this);
						countOfSync += bodyStatistics.size();
						offset += limitStatistic;

						if (bodyStatistics.size() < limitStatistic)
						{
							break;
						}

						// Adds 1 per full page from 96, so four full pages reach 100; the publish
						// after the loop reports 100 in every case.
						if (progress < 100)
						{
							progress++;
							publishProgress(progress);
						}
					}
					if (countOfSync > 0)
					{
						LogUtil.logDebug("Success sync " + countOfSync + " bodyStatistics", this);
					}
					else
					{
						LogUtil.logDebug("Error sync bodyStatistics is empty", this);
					}

					publishProgress(100);
				} catch (final NetworkAvailableException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									R.string.internet_is_not_available, Toast.LENGTH_LONG).show();
						}
					});
					result = false;
				}
				catch (SynchronizeServerException e)
				{
					// Server errors are logged with their HTTP status and error code, then turned
					// into a false result.
					LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
					LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
					LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
					e.getInnerException().printStackTrace();
					result = false;
				}
				catch (SynchronizeProcessException e)
				{
					LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
					e.getInnerException().printStackTrace();
					result = false;
				}
			}
			return result;
		}

	}

	/**
	 * The pattern gives the day, the full month name and an apostrophe before a two-digit year;
	 * the doubled quote is SimpleDateFormat's escape for a literal apostrophe.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM ''yy");


	/**
	 * Reads the backup state once when binding succeeds, covering a backup that started before
	 * this screen resumed; later changes arrive through synchronizeReceiver.
	 */
	private ServiceConnection synchronizeConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service != null)
			{
				// The cast assumes the service returns its own binder type from onBind.
				SynchronizeService.SynchronizeServiceBinder binder =
						(SynchronizeService.SynchronizeServiceBinder) service;
				if (binder.makeBakupIsProcess())
				{
					makeBackupActive();
				}
				else
				{
					makeBackupIsNotActive();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};



    /**
     * Used for the date line under the SD restore button, with year, month, day, hours and
     * minutes.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	/**
	 * Event codes in the EXTRA_KEY_EVENT extra switch the spinner. Codes 0, 3 and 4 show it; 1 and
	 * 5 hide it and refresh the backup line; 2 also refreshes the restore line; 6 and 7 hide and
	 * show it for restore; 8 and 9 hide it, refresh the backup line and ask for the password.
	 */
	private BroadcastReceiver synchronizeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
			{
				// A missing extra yields -1, which falls to the default case and changes nothing.
				int event = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -1);
				switch (event)
				{
					case 0:
						makeBackupActive();
						break;
					case 1:
						makeBackupIsNotActive();
						fillBackupInfo();
						break;
					case 2:
						makeBackupIsNotActive();
						fillBackupInfo();
						fillRestoreInfo();
						break;
					case 3:
						makeBackupActive();
						break;
					case 4:
						makeBackupActive();
						break;
					case 5:
						makeBackupIsNotActive();
						fillBackupInfo();
						break;
					case 6:
						makeRestoreIsNotActive();
						break;
					case 7:
						makeRestoreActive();
						break;
					case 8:
					case 9:
						makeBackupIsNotActive();
						fillBackupInfo();
						AuthentificateUtils.showEnterPasswordDialog(getSupportFragmentManager(), null);
						break;
					default:
						break;
				}
			}
		}

	};

	public void onMakeRestoreSDClick(View v)
	{
		// The path comes from the view's tag, set either by fillRestoreInfo from the last backup
		// file or by onActivityResult from the picker.
		String filePath = (String)v.getTag();
		// An empty or null path and a path to a missing file both show the same not-found toast
		// and start nothing.
		if (TextUtils.isEmpty(filePath))
		{
			Toast.makeText(getApplicationContext(), R.string.backup_file_not_found, Toast.LENGTH_LONG).show();
		}
		else
		{
			File file = new File(filePath);
			if (!file.exists())
			{
				Toast.makeText(getApplicationContext(), R.string.backup_file_not_found, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent synchronizeIntent = new Intent(
						getApplicationContext(), SynchronizeService.class);
				// Action 2 with the path in EXTRA_SUBJECT asks the service to restore from that
				// file; state changes come back through the 6 and 7 events.
				synchronizeIntent.putExtra("action", 2);
				synchronizeIntent.putExtra(Intent.EXTRA_SUBJECT, filePath);
				startService(synchronizeIntent);
			}
		}
	}

	public void onRegistrationClick(View v)
	{
		// Like onEnterClick, the fragment reports back to this activity's account listener
		// methods.
		RegistrationAccountFragment registrationAccountFragment = RegistrationAccountFragment.getInstance();
		registrationAccountFragment.setListener(this);
		registrationAccountFragment.show(getSupportFragmentManager(), "Registration account fragment");
	}

	public void onUpdateAccountClick(View v)
	{
		// AccountActivity is started without a result; onResume redraws the account block on
		// return.
		Intent accountIntent = new Intent(getApplicationContext(), AccountActivity.class);
		startActivity(accountIntent);
	}
}
