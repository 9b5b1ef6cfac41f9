/*
 * Builds a table of body measurements over a date period and shows it in a WebView, with one row
 * per measure and one column per date. The statistics come from the inherited statisticsMS for
 * startDate to endDate, either for all measures or for those picked in CheckBodyMeasuresFragment.
 * The bodyStatisticHelper field holds the last computed statistics and is shared by the table, the
 * graphics button and the dialog button. Across a configuration change that helper is handed back
 * through onRetainCustomNonConfigurationInstance, while the WebView keeps its page through the
 * saved instance state bundle.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.fragment.statistics.CheckBodyMeasuresFragment;
import ru.solmenia.fitness.view.graphics.BodyStatisticGraphicIntentMaker;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.solmenia.fitness.view.utils.BodyStatisticHelperDates;
import ru.solmenia.fitness.view.utils.HtmlResultHelper;

public class BodyStatisticsActivity extends AbstractStatisticsActivity implements CheckBodyMeasuresFragment.BodyMeasureCheckListener {
	
	/**
	 * The dialog is shown under this tag and found again by it in onResume, so both places must
	 * use this same constant.
	 */
	private static final String CHECK_MEASURES_DIALOG = "check_measures_dialog";

	private LocalContext lContext;

	private WebView webView;

	/**
	 * Set by showStatistics or checkMeasures(List), or taken from the retained instance in
	 * onCreate; both button handlers read its size before acting.
	 */
	private BodyStatisticHelperDates bodyStatisticHelper;

	@Override
	public void checkMeasures(List<BodyMeasure> measures) {
		if (!measures.isEmpty()) {
			bodyStatisticHelper = statisticsMS.getBodyStatisticsForPeriod(startDate, endDate, measures, Location.getCurrentLocation(getApplicationContext()));
			List<Date> dates = bodyStatisticHelper.getDates();

			HtmlResultHelper resultHelper = new HtmlResultHelper();
			SimpleDateFormat dFormat = new SimpleDateFormat(getString(R.string.date_format));

			// With no data the page is a single data_not_found paragraph instead of a table.
			if (bodyStatisticHelper.size() > 0) {
				
				resultHelper.startTable();
				resultHelper.startRow();

				resultHelper.startHeaderColumn();
				resultHelper.addText(getString(R.string.name));
				resultHelper.endHeaderColumn();

				// One header column per date, in the order getDates returns them; the first column
				// holds the measure names.
				for (Date d : dates) {
					resultHelper.startHeaderColumn();
					resultHelper.addText(dFormat.format(d));
					resultHelper.endHeaderColumn();
				}

				resultHelper.endRow();

				Map<BodyMeasure, Map<Date, Double>> stats = bodyStatisticHelper.getStats();
				// Row order is the iteration order of the key set of the map from getStats.
				for (BodyMeasure bm : stats.keySet()) {
					resultHelper.startRow();

					resultHelper.startColumn();

					resultHelper.addText(bm.getName());
					resultHelper.endColumn();

					Map<Date, Double> datesMap = stats.get(bm);

					// Each row walks the same dates list as the header, so every cell lands under
					// its date even when a measure has no value there. With dates d1, d2 and a
					// value only on d2, the row reads name, "-", value.
					for (Date d : dates) {
						resultHelper.startColumn();
						// A measure with no map at all and a date with no entry both print "-".
						resultHelper.addText((datesMap != null && datesMap.get(d) != null) ? datesMap.get(d).toString() : "-");
						resultHelper.endColumn();
					}

					resultHelper.endRow();
				}

				resultHelper.endTable();
				
			} else {
				StringBuilder dataNotFountText = new StringBuilder();
				dataNotFountText.append("<p>").append(getString(R.string.data_not_found)).append("</p>");
				resultHelper.addText(dataNotFountText.toString());
			}

			// end() is called on both branches before the HTML is read; the charset travels in the
			// MIME type because the encoding argument is null.
			resultHelper.end();
			webView.loadData(resultHelper.getHtml(), "text/html; charset=UTF-8", null);
		}
	}

	/**
	 * Button handler: the listener is set before show, so the selection comes back to
	 * checkMeasures(List); with no data a toast is shown instead of the dialog.
	 */
	public void checkMeasures(View v) {
		if (bodyStatisticHelper.size() > 0) {
			CheckBodyMeasuresFragment fragment = CheckBodyMeasuresFragment.getInstance();
			fragment.setListener(this);
			fragment.show(getSupportFragmentManager(), CHECK_MEASURES_DIALOG);
		} else {
			Toast.makeText(getApplicationContext(), R.string.data_is_not_exist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home arrow closes this screen; the item still goes on to the parent
		// class.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return bodyStatisticHelper;
	}

	/**
	 * Button handler: opens the graphics screen with an intent built from the current helper, or
	 * shows a toast when it holds no data.
	 */
	public void showGraphics(View v) {
		if (bodyStatisticHelper.size() > 0) {
			Intent graphicIntent = new BodyStatisticGraphicIntentMaker(bodyStatisticHelper).make(getApplicationContext());
			startActivity(graphicIntent);
		} else {
			Toast.makeText(getApplicationContext(), R.string.data_is_not_exist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

		// init must come before setTheme, which reads lContext, and the theme is applied before
		// setContentView so the layout is inflated with it.
		init();
		ActivityUtils.setTheme(lContext, this);

		setContentView(R.layout.body_statistics_layout);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// On a fresh start the statistics are computed and rendered. After recreation the helper
		// comes from the retained instance, and the page comes from the WebView state. When no
		// instance was retained, the statistics are computed again.
		if (savedInstanceState == null) {
			showStatistics();
		} else {
			bodyStatisticHelper = (BodyStatisticHelperDates) getLastCustomNonConfigurationInstance();
			if (bodyStatisticHelper == null) {
				showStatistics();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Brings back the page that onSaveInstanceState wrote into the same bundle.
		webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After recreation a dialog that is still open is restored by the fragment manager, not
		// shown through checkMeasures(View), so this activity is attached to it again as the
		// listener.
		Fragment checkMeasuresDialog = getSupportFragmentManager().findFragmentByTag(CHECK_MEASURES_DIALOG);
		if (checkMeasuresDialog != null) {
			((CheckBodyMeasuresFragment) checkMeasuresDialog).setListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView state is written into the bundle before the parent saves its own.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	private void init() {
		// lContext comes from the FactoryService instance for the application context.
		FactoryService fs = FactoryService.getInstance(getApplicationContext());
		lContext = fs.getContext();
	}

	private void showStatistics() {
		// Computes statistics for the period without a measure selection and renders the same
		// table as checkMeasures(List).
		bodyStatisticHelper = statisticsMS.getBodyStatisticsForPeriod(startDate, endDate, Location.getCurrentLocation(getApplicationContext()));
		List<Date> dates = bodyStatisticHelper.getDates();

		HtmlResultHelper resultHelper = new HtmlResultHelper();
		SimpleDateFormat dFormat = new SimpleDateFormat(getString(R.string.date_format));

		if (bodyStatisticHelper.size() > 0) {
			
			resultHelper.startTable();
			resultHelper.startRow();

			resultHelper.startHeaderColumn();
			resultHelper.addText(getString(R.string.name));
			resultHelper.endHeaderColumn();

			for (Date d : dates) {
				resultHelper.startHeaderColumn();
				resultHelper.addText(dFormat.format(d));
				resultHelper.endHeaderColumn();
			}

			resultHelper.endRow();

			Map<BodyMeasure, Map<Date, Double>> stats = bodyStatisticHelper.getStats();
			for (BodyMeasure bm : stats.keySet()) {
				resultHelper.startRow();

				resultHelper.startColumn();

				resultHelper.addText(bm.getName());
				resultHelper.endColumn();

				Map<Date, Double> datesMap = stats.get(bm);

				for (Date d : dates) {
					resultHelper.startColumn();
					resultHelper.addText((datesMap != null && datesMap.get(d) != null) ? datesMap.get(d).toString() : "-");
					resultHelper.endColumn();
				}

				resultHelper.endRow();
			}

			resultHelper.endTable();
			
		} else {
			StringBuilder dataNotFountText = new StringBuilder();
			dataNotFountText.append("<p>").append(getString(R.string.data_not_found)).append("</p>");
			resultHelper.addText(dataNotFountText.toString());
		}

		resultHelper.end();
		webView.loadData(resultHelper.getHtml(), "text/html; charset=UTF-8", null);
	}
}
