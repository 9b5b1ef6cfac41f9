/*
 * Reads and writes application settings through the preferences and editor inherited from
 * PropertiesBase. It also keeps the current program, exercise, workout and workout exercise in
 * memory for screens to share. Each setter that persists a value puts it through editor and then
 * calls commit(). The in-memory fields and the theme and language change flags are not stored:
 * they start as null or false in every new instance. Several settings are kept as strings and
 * parsed to numbers on read, with defaults applied when a key is absent.
 */
package ru.solmenia.fitness.impl.services;

import android.content.Context;

import java.util.Date;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.obnolio.utilcommons.storage.PropertiesBase;

public class LocalContext extends PropertiesBase {

	/**
	 * This field and the next three are held only in memory; nothing in this class writes them to
	 * preferences.
	 */
	private IProgram currentComplex;
	private IExercise currentGymnastic;
	private IWorkout currentWorkout;
	private WorkoutExercise currentWorkoutExercise;
	
	/**
	 * These key texts are what preferences store; renaming any of them loses values already saved
	 * under the old key.
	 */
	public static final String APP_THEME_PARAM = "app_theme";
	
	private static final String NUMBER_INPUT_MODE = "number_input_mode";
	
	private static final String PAUSE_VIBRO_PARAM = "pause_vibro";
	
	private static final String TIMER_ACTION_PARAM = "timer_action";
	/**
	 * The stored key text differs from the constant's name; keep the text as it is so existing
	 * values are still found.
	 */
	private static final String ENABLE_PAST_TEMPLATE_SET = "enable_past_approach_to_empty_gymnastic";
	private static final String ENABLE_LOCK_SLEEP_PARAM = "enable_lock_sleep";
	private static final String ENABLE_DIFFICULT_TRAINING_EXIT = "enable_difficult_training_exit"; 
	
	private static final String TRAINING_PAUSE_MUSIC = "pause_music";
	private static final String TRAINING_PRE_PAUSE_MUSIC = "pre_pause_music";
	
	private static final String DEFAULT_SET_PAUSE = "default_approach_pause";
	private static final String SET_ALARM_ON = "approach_alarm";
	
	private static final String PROGRAMM_VERSION = "programm_version";
	private static final String MAX_NEWS_ID_PARAM = "max_news_id";
	private static final String NEED_ADD_AVATAR_PARAM = "need_add_avatar";
	private static final String NEED_ENTER_TO_WEB_PARAM = "need_enter_to_web";
	private static final String LAST_BACK_UP_MAKE_DATE_PARAM = "last_back_up_make_date";
	private static final String LAST_BACK_UP_LOAD_DATE_PARAM = "last_back_up_load_date";
	private static final String LAST_BACKUP_LOAD_SUCCESS_PARAM = "last_backup_load_success";
	private static final String LAST_BACKUP_MAKE_SUCCESS_PARAM = "last_backup_make_success";
	private static final String NEED_MAKE_BACKUP_PARAM = "need_make_backup";
	private static final String NEED_SHOW_ARTICLES_PROMO_PARAM = "need_show_articles_promo";
	private static final String TIMER_ROUTE_PARAM = "timer_route";
	private static final String ENABLE_SAVE_STRETCH_SET_STATISTICS = "enable_save_stretch_set_statistics";
	private static final String GOOGLE_FIT_ENABLED_PARAM = "google_fit_enabled";
	
	public static final String PARAM_APP_LANGUAGE = "app_language";

	/**
	 * Plain fields rather than preferences, so a theme or language change flag lasts only as long
	 * as this object.
	 */
	private boolean appThemeChange = false;
	private boolean appLanguageIsChange = false;
	
	public static final boolean DEBUG_MODE = false;
	public static final String DEBUG_TAG = "fitnes";
	
	/**
	 * Numeric theme ids that getAppTheme returns; its default string "1" yields DIMLY_THEME.
	 */
	public static final int BRIGHT_THEME = 0;
	public static final int DIMLY_THEME = 1;
	public static final int BLACK_WHITE_THEME = 2;
	
	/**
	 * Protected, so instances come from same-package code such as FactoryService.getContext, or
	 * from subclasses.
	 */
	protected LocalContext(Context context) {
		super(context);
	}
	
	public String getAppLanguage() {
		return preferences.getString(PARAM_APP_LANGUAGE, null);
	}
	
	public int getAppTheme() {
		// The theme is stored as a string. A missing key parses "1", and a non-numeric stored
		// string makes parseInt throw NumberFormatException.
		return Integer.parseInt(preferences.getString(APP_THEME_PARAM, "1"));
	}

	public IExercise getCurrentExercise() {
		return currentGymnastic;
	}

	public IProgram getCurrentProgram() {
		return currentComplex;
	}


	public void setCurrentProgram(IProgram currentComplex) {
		this.currentComplex = currentComplex;
	}


	public IWorkout getCurrentWorkout() {
		return currentWorkout;
	}


	public void setCurrentWorkout(IWorkout training) {
		this.currentWorkout = training;
	}


	public WorkoutExercise getCurrentWorkoutExercise() {
		return currentWorkoutExercise;
	}


	public void setCurrentWorkoutExercise(WorkoutExercise tGymnastic) {
		this.currentWorkoutExercise = tGymnastic;
	}

	/**
	 * Falls back to 60 both when the key is missing and when the stored text is not a number; for
	 * example, "abc" gives 60.0 while "90" gives 90.0.
	 */
	public Double getDefaultSetResttime() {
		Double ret = 60.;
		try {
			ret = Double.parseDouble(preferences.getString(DEFAULT_SET_PAUSE, "60"));
		} catch (NumberFormatException e) {
			ret = 60.;
		}
		return ret;
	}
	
	
	public Date getLastBackupLoadDate() {
		// -1 marks an absent value, so an unset key returns null rather than a Date.
		long dateTime = preferences.getLong(LAST_BACK_UP_LOAD_DATE_PARAM, -1);
		if(dateTime == -1) {
			return null;
		}
		return new Date(dateTime);
	}
	
	public void setLastBackupLoadDate(Date date) {
		// Stores the epoch milliseconds; a null date throws NullPointerException before anything
		// is written.
		editor.putLong(LAST_BACK_UP_LOAD_DATE_PARAM, date.getTime());
		commit();
	}
	
	
	public Date getLastBackupMakeDate() {
		long dateTime = preferences.getLong(LAST_BACK_UP_MAKE_DATE_PARAM, -1);
		if(dateTime == -1) {
			return null;
		}
		return new Date(dateTime);
	}
	
	public void setLastBackupMakeDate(Date date) {
		editor.putLong(LAST_BACK_UP_MAKE_DATE_PARAM, date.getTime());
		commit();
	}
	
	
	/**
	 * Returns -1 when no id has been saved.
	 */
	public long getMaxNewsId() {
		return preferences.getLong(MAX_NEWS_ID_PARAM, -1L);
	}
	
	public void setMaxNewsId(long maxNewsId) {
		editor.putLong(MAX_NEWS_ID_PARAM, maxNewsId);
		commit();
	}
	
	
	public int getNumberInputMode() {
		// Defaults to "0"; parseInt throws NumberFormatException if the stored text is not an
		// integer.
		String ret = preferences.getString(NUMBER_INPUT_MODE, "0");
		return Integer.parseInt(ret);
	}
	
	
	public String getPauseMusicPath() {
		return preferences.getString(TRAINING_PAUSE_MUSIC, null);
	}
	
	public String getPrePauseMusicPath() {
		return preferences.getString(TRAINING_PRE_PAUSE_MUSIC, null);
	}
	
	public int getProgrammVersion() {
		// Returns -1 until setProgrammVersion has stored a value.
		return preferences.getInt(PROGRAMM_VERSION, -1);
	}
	
	public void setProgrammVersion(int appVersion) {
		editor.putInt(PROGRAMM_VERSION, appVersion);
		commit();
	}
	
	
	/**
	 * Returns the raw stored string, with default "0", without parsing it.
	 */
	public String getTimerAction() {
		return preferences.getString(TIMER_ACTION_PARAM, "0");
	}
	
	public void setTimerAction(String action) {
		editor.putString(TIMER_ACTION_PARAM, action);
		commit();
	}
	
	
	public boolean isAppLanguageChange() {
		return appLanguageIsChange;
	}
	public void setAppLanguageChange(boolean change) {
		this.appLanguageIsChange = change;
	}
	
	/**
	 * Defaults to true when setApproachAlarm has never been called.
	 */
	public boolean isApproachAlarmON() {
		return preferences.getBoolean(SET_ALARM_ON, true);				
	}
	public boolean isAppThemeChange() {
		return appThemeChange;
	}
	public void setAppThemeChange(boolean flag) {
		appThemeChange = flag;		
	}
	
	/**
	 * This, isLockSleep and enableStretchSaveStatistics default to false and have no setter in
	 * this class.
	 */
	public boolean isEnableDifficultSuccessTrainingExit() {
		return preferences.getBoolean(ENABLE_DIFFICULT_TRAINING_EXIT, false);
	}
	
	
	public boolean isEnablePastTemplateSet() {
		return preferences.getBoolean(ENABLE_PAST_TEMPLATE_SET, true);
	}
	
	public void setEnablePastTemplateSet(boolean enable) {
		editor.putBoolean(ENABLE_PAST_TEMPLATE_SET, enable);
		commit();
	}
	
	
	/**
	 * Both backup success flags default to true, so before any backup is recorded they report
	 * success.
	 */
	public boolean isLastBackupLoadSuccess() {
		return preferences.getBoolean(LAST_BACKUP_LOAD_SUCCESS_PARAM, true);
	}
	
	public void setLastBackupLoadSuccess(boolean success) {
		editor.putBoolean(LAST_BACKUP_LOAD_SUCCESS_PARAM, success);
		commit();
	}
	
	
	public boolean isLastBackupMakeSuccess() {
		return preferences.getBoolean(LAST_BACKUP_MAKE_SUCCESS_PARAM, true);
	}
	
	public void setLastBackupMakeSuccess(boolean success) {
		editor.putBoolean(LAST_BACKUP_MAKE_SUCCESS_PARAM, success);
		commit();
	}
	
	
	public boolean isLockSleep() {
		return preferences.getBoolean(ENABLE_LOCK_SLEEP_PARAM, false);
	}
	
	
	public boolean enableStretchSaveStatistics() {
		return preferences.getBoolean(ENABLE_SAVE_STRETCH_SET_STATISTICS, false);
	}
	
	/**
	 * This and the other need flags default to true until their setters store false.
	 */
	public boolean needAddAvatar() {
		return preferences.getBoolean(NEED_ADD_AVATAR_PARAM, true);
	}
	
	public boolean needEnterToWeb() {
		return preferences.getBoolean(NEED_ENTER_TO_WEB_PARAM, true);
	}
	
	
	public boolean needMakeBackup() {		
		return preferences.getBoolean(NEED_MAKE_BACKUP_PARAM, true);
	}

	
	public boolean needShowSolmeniaArtcilesPromo() {
		return preferences.getBoolean(NEED_SHOW_ARTICLES_PROMO_PARAM, true);
	}
	
	public void setApproachAlarm(boolean isChecked) {
		editor.putBoolean(SET_ALARM_ON, isChecked);
		commit();
	}
	
	/**
	 * Setter for currentGymnastic, which is read back by getCurrentExercise.
	 */
	public void setCurrentGymnastic(IExercise gymnastic) {
		currentGymnastic = gymnastic;
	}
	
	
	public void setNeedAddAvatar(boolean need) {
		editor.putBoolean(NEED_ADD_AVATAR_PARAM, need);
		commit();
	}
	
	
	public void setNeedEnterToWeb(boolean need) {
		editor.putBoolean(NEED_ENTER_TO_WEB_PARAM, need);
		commit();
	}
	
	
	public void setNeedMakeBackup(boolean need) {
		editor.putBoolean(NEED_MAKE_BACKUP_PARAM, need);
		commit();
	}

	public void setNeedShowSolmeniaArticlesPromo(boolean need) {
		editor.putBoolean(NEED_SHOW_ARTICLES_PROMO_PARAM, need);
		commit();
	}
	
	
	public void setVibroEnable(boolean enable) {
		editor.putBoolean(PAUSE_VIBRO_PARAM, enable);
		commit();
	}
	
	
	/**
	 * Defaults to false and has no setter in this class.
	 */
	public boolean timerIsReverse() {
		return preferences.getBoolean(TIMER_ROUTE_PARAM, false);
	}


	/**
	 * Reads the key that setVibroEnable writes, with default true.
	 */
	public boolean vibroIsEnabled() {
		return preferences.getBoolean(PAUSE_VIBRO_PARAM, true);
	}


	/**
	 * Defaults to true and has no setter in this class.
	 */
	public boolean googleFitEnabled() {
		return preferences.getBoolean(GOOGLE_FIT_ENABLED_PARAM, true);
	}
}
