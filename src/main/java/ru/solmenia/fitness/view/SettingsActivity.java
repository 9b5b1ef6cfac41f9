package ru.solmenia.fitness.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;

/**
 * The settings LocalContext reads, kept in the default SharedPreferences. A changed language or
 * theme is flagged in LocalContext.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private LocalContext lContext;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lContext = FactoryService.getInstance(getApplicationContext()).getContext();
		addPreferencesFromResource(R.xml.settings);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (LocalContext.PARAM_APP_LANGUAGE.equals(key)) {
			lContext.setAppLanguageChange(true);
		} else if (LocalContext.APP_THEME_PARAM.equals(key)) {
			lContext.setAppThemeChange(true);
		}
	}
}
