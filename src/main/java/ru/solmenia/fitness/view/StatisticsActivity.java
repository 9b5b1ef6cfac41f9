/*
 * Lists the workouts recorded between two dates and opens a workout's details, or the exercise or
 * body statistics for the same period. onCreate sets the period to a month back through today,
 * builds the measure spinner and the list, and wires the list's clicks and delete requests back
 * here. showPeriod is the one place the list is reloaded: it runs on each resume and after each
 * date choice, and it reads startDate and endDate, which every date change sets through dayBound.
 * The detail screens get the period as millisecond extras and, for exercises, the measure picked
 * in the spinner.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.impl.utils.StatisticDeleter;
import ru.solmenia.fitness.view.adapter.WorkoutsStatisticsAdapter;
import ru.solmenia.fitness.view.fragment.DatePickerDialogFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;

/**
 * The workouts done in a chosen period, and the way to the exercise and body statistics of that
 * period.
 */
public class StatisticsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		WorkoutsStatisticsAdapter.DeleteWorkoutStatisticsListener {

	/**
	 * Tag under which the date picker dialog is shown.
	 */
	private static final String DATE_PICKER_DIALOG = "date_picker_dialog";

	/**
	 * Settings holder taken from FactoryService in init; its theme is applied before the layout is
	 * set.
	 */
	private LocalContext lContext;

	private StatisticsManagementService statisticsMS;

	private WorkoutsStatisticsAdapter adapter;

	/**
	 * Kept in the same order as the spinner's names, so a spinner position indexes straight into
	 * this list.
	 */
	private List<Measure> measures;

	private Spinner measureSpinner;

	private Button startDateBtn;

	private Button endDateBtn;

	private SimpleDateFormat dateFormat;

	/**
	 * Always midnight of its day, since every assignment goes through dayBound with end false.
	 */
	private Date startDate;

	/**
	 * Always 23:59:59.999 of its day, since every assignment goes through dayBound with end true.
	 */
	private Date endDate;

	@Override
	public void deleteWorkoutStatistics(WorkoutStatisticHelper statistic) {
		// Deletion runs in a StatisticDeleter thread; the list is not reloaded here, only by the
		// next showPeriod.
		new StatisticDeleter(statistic.getWorkoutStatisticId(), getApplicationContext()).start();
	}

	public void onBodyStatisticsClick(View v) {
		// The period goes as epoch milliseconds under the shared AbstractStatisticsActivity keys.
		Intent bodyIntent = new Intent(this, BodyStatisticsActivity.class);
		bodyIntent.putExtra(AbstractStatisticsActivity.PARAM_START_DATE, startDate.getTime());
		bodyIntent.putExtra(AbstractStatisticsActivity.PARAM_END_DATE, endDate.getTime());
		startActivity(bodyIntent);
	}

	/**
	 * Both date buttons open the picker; the start takes the beginning of the chosen day, the end
	 * its last moment.
	 */
	public void onChangeDateClick(View v) {
		// One handler serves both buttons; isEnd is final because the anonymous listener below
		// reads it.
		final boolean isEnd = v.getId() == R.id.endDateBtn;
		// The picker opens on the bound being changed.
		DatePickerDialogFragment fragment = DatePickerDialogFragment.getInstanse(isEnd ? endDate : startDate);
		fragment.setListener(new DatePickerDialogFragment.SelectDateListener() {

			@Override
			public void selectDate(Date date) {
				if (isEnd) {
					endDate = dayBound(date, true);
				} else {
					startDate = dayBound(date, false);
				}
				// Redraws the button labels and reloads the list for the new period.
				showPeriod();
			}
		});
		fragment.show(getSupportFragmentManager(), DATE_PICKER_DIALOG);
	}

	public void onExercisesStatisticsClick(View v) {
		Intent exercisesIntent = new Intent(this, ExercisesStatisticsActivity.class);
		exercisesIntent.putExtra(AbstractStatisticsActivity.PARAM_START_DATE, startDate.getTime());
		exercisesIntent.putExtra(AbstractStatisticsActivity.PARAM_END_DATE, endDate.getTime());
		// The spinner position picks the Measure whose name sits at that position, because
		// measureNames was filled in the order of measures.
		exercisesIntent.putExtra(ExercisesStatisticsActivity.PARAM_MEASURE, measures.get(measureSpinner.getSelectedItemPosition()));
		startActivity(exercisesIntent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent statisticIntent = new Intent(this, WorkoutStatisticActivity.class);
		// The adapter position maps straight to the workout statistic shown in that row.
		statisticIntent.putExtra(WorkoutStatisticActivity.CURRENT_WORKOUT_STATISTIC_ID_PARAM, adapter.getItem(position).getWorkoutStatisticId());
		startActivity(statisticIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow finishes; the item still goes on to super.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first, because setTheme reads lContext and the theme has to be set before
		// setContentView.
		init();
		ActivityUtils.setTheme(lContext, this);
		setContentView(R.layout.statistics_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The period starts a month back and ends with today.
		Calendar monthAgo = Calendar.getInstance();
		// Calendar clamps the day when the month is shorter: from March 31 this gives the last day
		// of February.
		monthAgo.add(Calendar.MONTH, -1);
		startDate = dayBound(monthAgo.getTime(), false);
		endDate = dayBound(new Date(), true);
		dateFormat = new SimpleDateFormat(getString(R.string.date_format));
		startDateBtn = (Button) findViewById(R.id.startDateBtn);
		endDateBtn = (Button) findViewById(R.id.endDateBtn);

		// Measures are read for the current location; their names alone feed the spinner.
		measures = FactoryService.getInstance(getApplicationContext()).getProgramMS().getMeasures(Location.getCurrentLocation(getApplicationContext()));
		List<String> measureNames = new ArrayList<String>();
		for (Measure m : measures) {
			measureNames.add(m.getName());
		}
		ArrayAdapter<String> measureAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, measureNames);
		measureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		measureSpinner = (Spinner) findViewById(R.id.measureSpinner);
		measureSpinner.setAdapter(measureAdapter);

		// The adapter starts empty and is first filled by showPeriod in onResume.
		adapter = new WorkoutsStatisticsAdapter(this, getLayoutInflater());
		adapter.setDeleteWorkoutStatisticsListener(this);
		ListView workoutsList = (ListView) findViewById(R.id.workoutsList);
		workoutsList.setAdapter(adapter);
		workoutsList.setOnItemClickListener(this);
	}

	/**
	 * The history is read again on each resume, so a workout finished or deleted meanwhile shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showPeriod();
	}

	/**
	 * Moves a date to the first or last millisecond of its day in the default time zone:
	 * 14:37:12.345 becomes 00:00:00.000 with end false and 23:59:59.999 with end true.
	 */
	private Date dayBound(Date date, boolean end) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
		c.set(Calendar.MINUTE, end ? 59 : 0);
		c.set(Calendar.SECOND, end ? 59 : 0);
		c.set(Calendar.MILLISECOND, end ? 999 : 0);
		return c.getTime();
	}

	/**
	 * Gets the settings and statistics service from the FactoryService singleton.
	 */
	private void init() {
		FactoryService fs = FactoryService.getInstance(getApplicationContext());
		lContext = fs.getContext();
		statisticsMS = fs.getStatisticsMS();
	}

	/**
	 * Needs the buttons, format and adapter made in onCreate, so it must not run before it.
	 */
	private void showPeriod() {
		startDateBtn.setText(dateFormat.format(startDate));
		endDateBtn.setText(dateFormat.format(endDate));
		// Fetches the statistics within the inclusive day bounds for the current location and
		// replaces the adapter's data, which the notify call then redraws.
		adapter.rewriteStatistic(statisticsMS.getWorkoutStatisticsForPeriod(startDate, endDate, Location.getCurrentLocation(getApplicationContext())));
		adapter.notifyDataSetChanged();
	}
}
