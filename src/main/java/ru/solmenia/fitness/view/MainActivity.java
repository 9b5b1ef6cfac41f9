/*
 * Main screen of the app: a navigation drawer whose header shows the signed-in user's avatar, name
 * and balance, a list that routes to other screens, and two embedded fragments for new programs
 * and short statistics. onCreate runs init to look up the services, applies locale and theme,
 * builds the view, then postInit starts a news load whose result returns through finishNewsLoad as
 * a dialog. onResume refreshes the header from the authentication service each time the screen
 * comes back and may offer a backup recommendation. Starting the next workout stores the chosen
 * program and workout in the shared local context, and the next-workout dialog later reads them to
 * build its message and its launch intents.
 */
package ru.solmenia.fitness.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.billing.util.PurchaseHelper;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.news.News;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.executor.NewsLoader;
import ru.solmenia.fitness.impl.utils.GoogleFitClientUtils;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.impl.utils.StatisticDeleter;
import ru.solmenia.fitness.view.adapter.ContextMenuAdapter;
import ru.solmenia.fitness.view.fragment.AboutFragment;
import ru.solmenia.fitness.view.fragment.AddAvatarDialogFragment;
import ru.solmenia.fitness.view.fragment.NewFunctionFragment;
import ru.solmenia.fitness.view.fragment.NewProgramsFragment;
import ru.solmenia.fitness.view.fragment.NewsFragment;
import ru.solmenia.fitness.view.fragment.RecommendationFragment;
import ru.solmenia.fitness.view.fragment.ShortStatisticsFragment;
import ru.solmenia.fitness.view.fragment.WelcomeDialogFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.solmenia.fitness.view.utils.ImageLoaderUtils;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.AuthURLHolder;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.view.AccountActivity;
import ru.solmenia.passport.view.AccountDialog;
import ru.solmenia.passport.view.EnterPasswordFragment;
import ru.solmenia.passport.view.RegistrationAccountFragment;
import ru.obnolio.viewcommons.utils.DisplayUtils;

public class MainActivity extends AppCompatActivity
		implements View.OnLongClickListener, NewsLoader.NewsLoadListener, AddAvatarDialogFragment.AddAvatarListener,
		RecommendationFragment.RecommendationListener {

	/**
	 * Source of the current user; a null user is treated everywhere here as signed out.
	 */
	private AuthentificateService authService;
	private ImageLoader imageLoader;
	/**
	 * Header views are created in createView and refreshed in onResume and by purchaseListener.
	 */
	private ImageView avatarIV;
	private TextView accountNameTV;
	private TextView balanceLabelTV;
	private TextView balanceTV;

	private ActionBar actionBar;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout mainLayout;
	private ListView navigationListView;

	/**
	 * Callback of the NewsLoader started in postInit. A null or empty list shows nothing. The list
	 * is copied into an ArrayList before it is passed to the fragment, and any exception while
	 * creating or showing the dialog is dropped.
	 */
	@Override
	public void finishNewsLoad(List<News> news) {
		if (news != null && !news.isEmpty()) {
			try {
				NewsFragment newsFragment = NewsFragment.getInstance(new ArrayList<>(news));
				newsFragment.show(getSupportFragmentManager(), "news_dialog");
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Called by AddAvatarDialogFragment; adding an avatar is done on the account screen.
	 */
	@Override
	public void needAddAvatar() {
		showUpdateAccount();
	}

	/**
	 * Order matters: init must run first because the locale, theme and postInit all use lContext.
	 * createView must run before postInit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// The locale is applied only when a language has been stored.
		if (lContext.getAppLanguage() != null) {
			DisplayUtils.setDisplayLocale(getApplicationContext(), lContext.getAppLanguage());
		}
		ActivityUtils.setTheme(lContext, this);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		createView();
		postInit();
		Intent intent = getIntent();
		// The dialogs are shown under tags that onResume and showRecommendation look up so that
		// other dialogs are not stacked on top of them.
		if (intent.getBooleanExtra("need_show_info", false)) {
			NewFunctionFragment newFunctionFragment = NewFunctionFragment.getInstance();
			newFunctionFragment.show(getSupportFragmentManager(), NEW_FUNCTION_DIALOG);
		}
		// Each extra is removed after it is read, so reading this Intent again does not show the
		// dialog a second time.
		intent.removeExtra("need_show_info");
		if (intent.getBooleanExtra("need_show_instruction", false)) {
			WelcomeDialogFragment welcomeFragment = WelcomeDialogFragment.getInstance();
			welcomeFragment.show(getSupportFragmentManager(), WELCOME_DIALOG);
		}
		intent.removeExtra("need_show_instruction");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onEmpty(View view) {
	}

	/**
	 * Long pressing the start-training button, registered in createView, skips preparation and
	 * goes straight to the next workout. Returning true consumes the event; any other view returns
	 * false.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean result;
		switch (v.getId()) {
			case R.id.main_start_training_btn:
				startNextWorkout(null);
				result = true;
				break;
			default:
				result = false;

		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button opens the drawer when it is closed and closes it when it is open.
			case android.R.id.home:
				if (mainLayout.isDrawerOpen(navigationListView)) {
					mainLayout.closeDrawer(navigationListView);
				} else {
					mainLayout.openDrawer(navigationListView);
				}
				break;
			case R.id.show_screen_info:
				// Opens the instruction page in an external viewer through ACTION_VIEW.
				Intent instructionsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fitness-app.example/instruction/fitness-app/main_screen"));
				startActivity(instructionsIntent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// Runs on every return to the screen, so the name and balance reflect any change made on
		// the account or balance screens.
		if (authService.getUser() != null) {
			accountNameTV.setText(authService.getUser().getName());
			balanceTV.setText(authService.getUser().getBalance() + " руб.");
			balanceLabelTV.setVisibility(View.VISIBLE);
			// The purchase listener is attached on each resume. Money data is refreshed only when
			// it is null or empty.
			PurchaseHelper pHelper = PurchaseHelper.getInstance();
			pHelper.setListener(purchaseListener);
			if (pHelper != null && (pHelper.getMoneys() == null || pHelper.getMoneys().isEmpty())) {
				pHelper.refreshMoneys();
			}
		} else {
			balanceLabelTV.setVisibility(View.GONE);
		}
		// A restored avatar dialog gets this activity as its listener again, but only while
		// neither the new-function dialog nor the welcome dialog is present.
		if (getSupportFragmentManager().findFragmentByTag(NEW_FUNCTION_DIALOG) == null &&
				getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG) == null) {
			Fragment needAddAvatarFragment = getSupportFragmentManager().findFragmentByTag(ADD_AVATAR_DIALOG);
			if (needAddAvatarFragment != null) {
				((AddAvatarDialogFragment) needAddAvatarFragment).setListener(this);
			}
		}
		// A signed-out user who needs a backup is offered the backup recommendation. A signed-in
		// user gets an avatar, loaded only when one is set.
		if (authService.getUser() == null) {
			if (lContext.needMakeBackup()) {
				showRecommendation(RecommendationFragment.RecommendationType.NEED_MAKE_BACKUP);
			}
		} else {
			if (authService.getUser().getAvatar() != null) {
				// The avatar URL is the base address, then the fixed public users path, then the
				// avatar name.
				imageLoader.displayImage(AuthURLHolder.url("http://fitness-app.example") + "/public_images/users/" + authService.getUser().getAvatar(), avatarIV, ImageLoaderUtils.OPTIONS);
			}
		}
		// The Google Fit client is set up only when the feature is enabled and the welcome dialog
		// is not showing.
		if (lContext.googleFitEnabled() && getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG) == null) {
			GoogleFitClientUtils.getInstanse(this);
		}
		super.onResume();
	}

	/**
	 * GO_TO_WEB only clears the stored flag. Every other recommendation type opens the backup
	 * screen.
	 */
	@Override
	public void recommendationAction(RecommendationFragment.RecommendationType type) {
		switch (type) {
			case GO_TO_WEB:
				lContext.setNeedEnterToWeb(false);
				break;
			default:
				showBackupRestore(null);
		}
	}

	/**
	 * The screen launchers take a View so that a layout can use them as click handlers; code calls
	 * them with null, and the argument is not read.
	 */
	public void showAbout(View view) {
		AboutFragment aboutFragment = AboutFragment.getInstance();
		aboutFragment.show(getSupportFragmentManager(), "about_fragment");
	}


	public void showAllSharedPrograms(View v) {
		Intent sharedProgramsIntent = new Intent(getApplicationContext(), SharedProgramsActivity.class);
		startActivity(sharedProgramsIntent);
	}

	public void showBackupRestore(View view) {
		// backup and restore
		Intent backupRestoreIntent = new Intent(getApplicationContext(), BackupActivity.class);
		startActivity(backupRestoreIntent);
	}


	public void showBodyMeasures(View view) {
		Intent bodyMeasuresIntent = new Intent(this, BodyMeasuresActivity.class);
		startActivity(bodyMeasuresIntent);
	}

	public void showStatistic(View view) {
		Intent statisticIntent = new Intent(this, StatisticsActivity.class);
		startActivity(statisticIntent);
	}

	public void startGym(View view) {
		Intent preparationIntent = new Intent(this, PreparationActivity.class);
		startActivity(preparationIntent);
	}

	/**
	 * Looks up the last workout for the current location and asks the program service for the one
	 * that follows it. Each missing step ends with a toast. On success, the program and workout
	 * are stored in lContext before showDialog, because both onPrepareDialog and the dialog
	 * buttons read them from there.
	 */
	public void startNextWorkout(View v) {
		IWorkout workout = statisticsMS.getLastWorkout(Location.getCurrentLocation(getApplicationContext()));

		if (workout == null) {
			// не найдена последняя тренировка
			showLongToast(getString(R.string.last_training_not_found));
		} else {
			IWorkout nextWorkout = programMS
					.getNextWorkout(workout, Location.getCurrentLocation(getApplicationContext()));

			if (nextWorkout == null) {
				// не найдена следующая тренировка
				showLongToast(getString(R.string.next_training_not_found));
			} else {
				lContext.setCurrentProgram(nextWorkout.getProgram());
				lContext.setCurrentWorkout(nextWorkout);
				showDialog(NEXT_WORKOUT_DIALOG);
			}
		}
	}

	/**
	 * Lets the sensor decide orientation again.
	 */
	public void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Builds the managed next-workout dialog for showDialog. Its initial message is replaced in
	 * onPrepareDialog. Both buttons read lContext at click time, so they always act on the workout
	 * stored by the latest startNextWorkout, not on the one present when the dialog was first
	 * created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case NEXT_WORKOUT_DIALOG:
				builder.setMessage("prepare");
				builder.setPositiveButton(R.string.start_workout,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent workoutIntent = new Intent(getApplicationContext(),
										WorkoutActivity.class);
								// The start button passes only the workout id to the workout
								// screen.
								workoutIntent
										.putExtra("workout_id_param",
												lContext.getCurrentWorkout().getId());
								startActivity(workoutIntent);
							}
						});
				builder.setNeutralButton(R.string.edit_workout, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent preparationIntent = new Intent(getApplicationContext(),
								PreparationActivity.class);
						// The edit button passes the whole workout object, cast to Serializable,
						// to the preparation screen.
						preparationIntent.putExtra("workout",
								(Serializable) lContext.getCurrentWorkout());
						startActivity(preparationIntent);
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing of a managed dialog. For the next-workout dialog the message is
	 * formatted from the workout and program names; for example, workout "Day A" in program
	 * "Split" fills the two arguments of next_training_text. If either is null, the message stays
	 * as it was and super is not called.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case NEXT_WORKOUT_DIALOG:
				if (lContext.getCurrentWorkout() != null
						&& lContext.getCurrentProgram() != null) {
					AlertDialog aDialog = (AlertDialog) dialog;
					aDialog.setMessage(getString(R.string.next_training_text,
							lContext.getCurrentWorkout().getName(), lContext
									.getCurrentProgram().getName()));
					super.onPrepareDialog(id, aDialog);
				}
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	/**
	 * Fragment tags used to detect which dialogs are currently shown.
	 */
	private static final String WELCOME_DIALOG = "welcome_dialog";
	private static final String NEW_FUNCTION_DIALOG = "new_function_dialog";
	private static final String ADD_AVATAR_DIALOG = "add_avatar_dialog";
	private static final String ARTICLES_PROMO_DIALOG = "articles_promo_dialog";

	/**
	 * Ids of the drawer items, matched in navigationClickListener. The order of the list comes
	 * from the addMenuItem calls in createView, not from these values; START_NEXT_WORKOUT is the
	 * second row.
	 */
	private static final int START_WORKOUT = 0;
	private static final int SHOW_STATISTIC = 1;
	private static final int SHOW_BODY_MEASURE = 2;
	private static final int SHOW_BACKUP = 3;
	private static final int SHOW_PREFERENCES = 4;
	private static final int SHOW_ABOUT = 5;
	private static final int START_NEXT_WORKOUT = 6;
	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int NEXT_WORKOUT_DIALOG = 100;

	private static final String SHORT_STATISTICS_TAG = "short_statistics";

	private FactoryService factory;
	private LocalContext lContext;
	private NetworkManagementService networkMS;
	private StatisticsManagementService statisticsMS;
	private ProgramManagementService programMS;

	/**
	 * Handles drawer row clicks. Because the header is added as non-selectable, only menu rows
	 * arrive here, and getItemAtPosition on the list accounts for the header offset. The drawer is
	 * closed after any click, including one with an id that matches no case.
	 */
	private final AdapterView.OnItemClickListener navigationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View row, int position, long arg3) {
			ContextMenuAdapter.MenuItem item = (ContextMenuAdapter.MenuItem) adapter.getItemAtPosition(position);
			switch (item.getId()) {
				case START_WORKOUT:
					startGym(null);
					break;
				case SHOW_STATISTIC:
					showStatistic(null);
					break;
				case SHOW_BODY_MEASURE:
					showBodyMeasures(null);
					break;
				case SHOW_BACKUP:
					showBackupRestore(null);
					break;
				case SHOW_PREFERENCES:
					Intent prefIntent = new Intent(getApplicationContext(),
							SettingsActivity.class);
					startActivity(prefIntent);
					break;
				case SHOW_ABOUT:
					showAbout(null);
					break;
				case START_NEXT_WORKOUT:
					startNextWorkout(null);
					break;
			}
			mainLayout.closeDrawer(navigationListView);
		}
	};

	private StatisticDeleter.StatisticDeleteListener statisticDeleteListener = new StatisticDeleter.StatisticDeleteListener() {

		@Override
		public void successStatisticDelete() {
			Fragment shortStatisticsFragment = getSupportFragmentManager()
					.findFragmentByTag(SHORT_STATISTICS_TAG);
			if (shortStatisticsFragment != null) {
				shortStatisticsFragment.onResume();
			}
		}
	};

	/**
	 * Used when a signed-out user taps the balance: a successful registration continues to the
	 * balance screen. An error or a skip leaves the user on this screen.
	 */
	private AccountDialog.GetAccountListener balanceRegistrationListener = new AccountDialog.GetAccountListener() {

		@Override
		public void successGetAccount() {
			Intent balanceIntent = new Intent(getApplicationContext(), BalanceActivity.class);
			startActivity(balanceIntent);
		}

		@Override
		public void errorGetAccount() {
		}

		@Override
		public void skipGetAccount() {
		}

	};

	/**
	 * After a correct password is entered, money data is requested again.
	 */
	private EnterPasswordFragment.EnterPasswordListener enterPasswordListener = new EnterPasswordFragment.EnterPasswordListener() {

		@Override
		public void successPassword() {
			PurchaseHelper.getInstance().refreshMoneys();
		}
	};

	/**
	 * On a successful purchase, the balance text update is posted with runOnUiThread so that the
	 * view is touched only on the UI thread.
	 */
	private PurchaseHelper.PurchaseListener purchaseListener = new PurchaseHelper.PurchaseListener() {

		@Override
		public void successPurchase() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					balanceTV.setText(authService.getUser().getBalance() + " руб.");
				}
			});
		}

		@Override
		public void successRefreshMoneys() {
		}

		// An invalid password opens the password dialog, whose success path in
		// enterPasswordListener retries refreshMoneys.
		@Override
		public void invalidPassword() {
			AuthentificateUtils.showEnterPasswordDialog(getSupportFragmentManager(), enterPasswordListener);
		}
	};

	/**
	 * Inflates the layout and wires the drawer, its header, the menu and the embedded fragments.
	 * Must run after init, because the click handlers use authService.
	 */
	private void createView() {
		setContentView(R.layout.main_layout);
		mainLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, mainLayout, R.string.open_drawer, R.string.close_drawer);
		mainLayout.setDrawerListener(drawerToggle);
		navigationListView = (ListView) mainLayout.findViewById(R.id.navigation_list);
		navigationListView.setOnItemClickListener(navigationClickListener);
		// The header is inflated from its own layout with the list as parent but not attached to
		// it; addHeaderView attaches it below.
		View navigationHeader = getLayoutInflater().inflate(R.layout.main_navigation_menu_header, navigationListView, false);
		avatarIV = (ImageView) navigationHeader.findViewById(R.id.avatar);
		// Tapping the avatar or the name sends a signed-out user to backup and restore, and a
		// signed-in user to the account screen.
		avatarIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authService.getUser() == null) {
					showBackupRestore(null);
				} else {
					showUpdateAccount();
				}
			}
		});
		accountNameTV = (TextView) navigationHeader.findViewById(R.id.accountName);
		accountNameTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authService.getUser() == null) {
					showBackupRestore(null);
				} else {
					showUpdateAccount();
				}
			}
		});
		balanceLabelTV = (TextView) navigationHeader.findViewById(R.id.balanceLabel);
		balanceTV = (TextView) navigationHeader.findViewById(R.id.balance);
		// Tapping the balance asks a signed-out user to register first;
		// balanceRegistrationListener then opens the balance screen.
		balanceTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authService.getUser() == null) {
					RegistrationAccountFragment registrationAccountFragment = RegistrationAccountFragment.getInstance();
					registrationAccountFragment.setListener(balanceRegistrationListener);
					registrationAccountFragment.show(getSupportFragmentManager(), "Registration account fragment");
				} else {
					Intent balanceIntent = new Intent(getApplicationContext(), BalanceActivity.class);
					startActivity(balanceIntent);
				}
			}
		});
		// The header is added as non-selectable before setAdapter, which older platform versions
		// require.
		navigationListView.addHeaderView(navigationHeader, null, false);
		ContextMenuAdapter menuAdapter = new ContextMenuAdapter(getLayoutInflater());
		menuAdapter.addMenuItem(START_WORKOUT, R.string.go_to_preparation, R.drawable.ic_action_start_workout);
		menuAdapter.addMenuItem(START_NEXT_WORKOUT, R.string.start_next_training, R.drawable.ic_action_next_workout);
		menuAdapter.addMenuItem(SHOW_STATISTIC, R.string.show_statistic, R.drawable.ic_action_statistic);
		menuAdapter.addMenuItem(SHOW_BODY_MEASURE, R.string.show_body_measures, R.drawable.ic_action_body_measures);
		menuAdapter.addMenuItem(SHOW_BACKUP, R.string.backup_menu_label, R.drawable.ic_action_backup);
		menuAdapter.addMenuItem(SHOW_PREFERENCES, R.string.show_preferences, R.drawable.ic_action_settings);
		menuAdapter.addMenuItem(SHOW_ABOUT, R.string.about, R.drawable.ic_action_about);
		navigationListView.setAdapter(menuAdapter);
		// Syncs the drawer indicator with the drawer's current open or closed state.
		drawerToggle.syncState();
		Button startGymButton = (Button) mainLayout.findViewById(R.id.main_start_training_btn);
		startGymButton.setOnLongClickListener(this);
		// Fragments are looked up by tag first, so a recreated activity reuses the restored
		// fragments instead of adding duplicates.
		Fragment newProgramsFragment = getSupportFragmentManager().findFragmentByTag("new_programs");
		if (newProgramsFragment == null) {
			newProgramsFragment = NewProgramsFragment.getInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.newProgramsBlock, newProgramsFragment, "new_programs").commit();
		}
		Fragment shortStatisticsFragment = getSupportFragmentManager().findFragmentByTag(SHORT_STATISTICS_TAG);
		if (shortStatisticsFragment == null) {
			shortStatisticsFragment = ShortStatisticsFragment.getInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.shortStatisticsBlock, shortStatisticsFragment, SHORT_STATISTICS_TAG).commit();
		}
	}

	/**
	 * Fetches all services and shared state; it must run before anything else in onCreate.
	 */
	private void init() {
		factory = FactoryService.getInstance(getApplicationContext());
		lContext = factory.getContext();
		statisticsMS = factory.getStatisticsMS();
		programMS = factory.getProgramMS();
		networkMS = factory.getNetworkMS();
		authService = AuthentificateService.getInstance(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
	}

	private void postInit() {
		printDebug("post init");
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The loader is given the stored highest news id and reports back through finishNewsLoad.
		new NewsLoader(lContext.getMaxNewsId(), networkMS, this).start();
	}

	private void printDebug(Object object) {
	}

	private void showLongToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * The recommendation is skipped while the new-function, welcome or articles-promo dialog is
	 * present, so two dialogs never stack.
	 */
	private void showRecommendation(RecommendationFragment.RecommendationType type) {
		if (getSupportFragmentManager().findFragmentByTag(NEW_FUNCTION_DIALOG) == null &&
				getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG) == null &&
				getSupportFragmentManager().findFragmentByTag(ARTICLES_PROMO_DIALOG) == null) {
			RecommendationFragment recommendationFragment = RecommendationFragment.getInstance(type);
			recommendationFragment.setListener(this);
			recommendationFragment.show(getSupportFragmentManager(), "recommendation_dialog");
		}
	}

	private void showUpdateAccount() {
		Intent accountIntent = new Intent(getApplicationContext(), AccountActivity.class);
		startActivity(accountIntent);
	}
}
