/*
 * Shows per-exercise statistics for one measure over the workouts in a period, as a WebView table
 * with one row per exercise and one column per workout start date. The measure arrives as a
 * Serializable extra under PARAM_MEASURE and decides the label above the values. The user can
 * narrow the exercises by picking them in AddExerciseActivity, which is started for a result; the
 * returned list rebuilds the helper and the table. exerciseStatisticHelper is shared by the table
 * and both buttons; after recreation the WebView restores its page and only the helper is computed
 * again.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.graphics.ExerciseStaisticGraphicIntentMaker;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.solmenia.fitness.view.utils.ExercisesStatisticHelperDates;
import ru.solmenia.fitness.view.utils.HtmlResultHelper;
import ru.solmenia.fitness.view.utils.StatisticExercise;

public class ExercisesStatisticsActivity extends AbstractStatisticsActivity {
	
	
	/**
	 * Links startActivityForResult in onCheckExerciseClick to the matching branch in
	 * onActivityResult.
	 */
	private static final int CHECK_GYMNATIC_REQUEST_CODE = 100;
	/**
	 * Extra key for the measure; onCreate casts the value to Measure and reads its name and id, so
	 * every caller must supply it.
	 */
	public static final String PARAM_MEASURE = "measure";
	private ProgramManagementService programMS;
	private LocalContext lContext;
	private WebView webView;
	private Measure measure;
	/**
	 * Statistics behind the current table, read by both button handlers and by the picker launch.
	 */
	private ExercisesStatisticHelperDates exerciseStatisticHelper;
	/**
	 * Created once in init from the date_format string and reused for every header cell.
	 */
	private SimpleDateFormat dFormat;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CHECK_GYMNATIC_REQUEST_CODE:
			switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					List<IExercise> exercises = data.getParcelableArrayListExtra("exercises");
					showGymnasticStatistic(exercises);
				}
				break;

			default:
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Opens the exercise picker in ADD_EXERCISES_TYPE mode, seeded with the exercise list of the
	 * current helper, and waits for a result under CHECK_GYMNATIC_REQUEST_CODE.
	 */
	public void onCheckExerciseClick(View v) {
		Intent gymnasticIntent = new Intent(this, AddExerciseActivity.class);
		gymnasticIntent.putExtra(AddExerciseActivity.ADD_EXERCISE_TYPE_PARAM, AddExerciseActivity.ADD_EXERCISES_TYPE);
		gymnasticIntent.putParcelableArrayListExtra("exercises", exerciseStatisticHelper.getGymnasticList());
		startActivityForResult(gymnasticIntent, CHECK_GYMNATIC_REQUEST_CODE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home arrow closes this screen; the item still goes on to the parent
		// class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the graphics screen for the current helper, or shows a toast when it holds no data.
	 */
	public void onShowGraphicsClick(View v) {
		if (exerciseStatisticHelper.size() > 0) {
			Intent graphicIntent = new ExerciseStaisticGraphicIntentMaker(exerciseStatisticHelper).make(this);
			startActivity(graphicIntent);
		} else {
			Toast.makeText(ExercisesStatisticsActivity.this, R.string.data_is_not_exist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// init runs first because setTheme reads lContext and the table code needs dFormat and
		// programMS.
		init();
		ActivityUtils.setTheme(lContext, this);

		setContentView(R.layout.statistic_view_panel_exercises);

		Intent intent = getIntent();
		measure = (Measure) intent.getSerializableExtra(PARAM_MEASURE);
		TextView measureTV = (TextView) findViewById(R.id.measure);
		measureTV.setText(measure.getName());

		TextView valuesTV = (TextView) findViewById(R.id.values);
		// A measure whose id equals 1 gets the total workout weight label; any other measure gets
		// the average value label.
		if (measure.getId().equals(1)) {
			valuesTV.setText(getString(R.string.total_weight_of_workout));
		} else {
			valuesTV.setText(getString(R.string.average_value_of_workout));
		}

		webView = (WebView) findViewById(R.id.statisticsView);
		// After recreation the WebView content comes from the saved state; only the helper that the
		// buttons read is computed again.
		if (savedInstanceState == null) {
			showExercisesStatistic();
		} else {
			// This recomputed helper covers all exercises, as in showExercisesStatistic, not a
			// list picked earlier.
			exerciseStatisticHelper = statisticsMS.getExerciseStatisticsForPeriod(measure, startDate, endDate, programMS, Location.getCurrentLocation(getApplicationContext()));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Brings back the page that onSaveInstanceState wrote into the same bundle.
		webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView state is written into the bundle before the parent saves its own.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	private void init() {
		// lContext, programMS and dFormat are all set here, once per activity instance.
		FactoryService fs = FactoryService.getInstance(getApplicationContext());
		lContext = fs.getContext();
		programMS = fs.getProgramMS();

		dFormat = new SimpleDateFormat(getString(R.string.date_format));
	}

	private void showExercisesStatistic() {

		exerciseStatisticHelper = statisticsMS.getExerciseStatisticsForPeriod(measure, startDate, endDate, programMS, Location.getCurrentLocation(getApplicationContext()));
		List<WorkoutStatistic> workouts = exerciseStatisticHelper.getWorkouts();

		HtmlResultHelper resultHelper = new HtmlResultHelper();

		// With no data the page is a single data_not_found paragraph instead of a table.
		if (exerciseStatisticHelper.size() > 0) {
			
			resultHelper.startTable();
			resultHelper.startRow();

			resultHelper.startHeaderColumn();
			resultHelper.addText(getString(R.string.name));
			resultHelper.endHeaderColumn();

			for (WorkoutStatistic t : workouts) {
				resultHelper.startHeaderColumn();

				resultHelper.addText(dFormat.format(t.getStartDate()));
				resultHelper.endHeaderColumn();
			}

			resultHelper.endRow();

			Map<StatisticExercise, Map<WorkoutStatistic, String>> stats = exerciseStatisticHelper.getStats();
			// Row order is the iteration order of the key set of the map from getStats; each row
			// is labelled with the name of its workout exercise.
			for (StatisticExercise stat : stats.keySet()) {
				WorkoutExercise tg = stat.getTrainingGymnastic();
				resultHelper.startRow();

				resultHelper.startColumn();

				resultHelper.addText(tg.getName());
				resultHelper.endColumn();

				Map<WorkoutStatistic, String> trainingsMap = stats.get(stat);

				// Walking the same workouts list as the header keeps each cell under its workout
				// column.
				for (WorkoutStatistic t : workouts) {
					resultHelper.startColumn();
					// A missing map and a missing workout entry both print "-".
					resultHelper.addText((trainingsMap != null && trainingsMap.get(t) != null) ? trainingsMap.get(t).toString() : "-");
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
		// MIME type.
		resultHelper.end();
		webView.loadData(resultHelper.getHtml(), "text/html; charset=UTF-8", null);
	}

	/**
	 * Same table layout as showExercisesStatistic, but the statistics are limited to the exercises
	 * returned by the picker.
	 */
	private void showGymnasticStatistic(List<IExercise> gymnastics) {
		exerciseStatisticHelper = statisticsMS.getExerciseStatisticsForPeriod(measure, startDate, endDate, gymnastics, programMS, Location.getCurrentLocation(getApplicationContext()));
		List<WorkoutStatistic> workouts = exerciseStatisticHelper.getWorkouts();

		HtmlResultHelper resultHelper = new HtmlResultHelper();

		if (exerciseStatisticHelper.size() > 0) {
			
			resultHelper.startTable();
			resultHelper.startRow();

			resultHelper.startHeaderColumn();
			resultHelper.addText(getString(R.string.name));
			resultHelper.endHeaderColumn();

			for (WorkoutStatistic t : workouts) {
				resultHelper.startHeaderColumn();

				resultHelper.addText(dFormat.format(t.getStartDate()));
				resultHelper.endHeaderColumn();
			}

			resultHelper.endRow();

			Map<StatisticExercise, Map<WorkoutStatistic, String>> stats = exerciseStatisticHelper.getStats();
			for (StatisticExercise stat : stats.keySet()) {
				WorkoutExercise tg = stat.getTrainingGymnastic();
				resultHelper.startRow();

				resultHelper.startColumn();

				resultHelper.addText(tg.getName());
				resultHelper.endColumn();

				Map<WorkoutStatistic, String> datesMap = stats.get(stat);

				for (WorkoutStatistic t : workouts) {
					resultHelper.startColumn();
					resultHelper.addText((datesMap != null && datesMap.get(t) != null) ? datesMap.get(t).toString() : "-");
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
