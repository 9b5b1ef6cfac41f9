/*
 * Dialog showing one workout exercise's statistics for the last date as HTML tables in a WebView.
 * The exercise and the statistic id travel in the arguments. onCreateView reads them and fetches
 * the statistics once for the current location, caching them in a field. onResume then either
 * dismisses the dialog or builds the HTML and loads it. Each statistics entry becomes a date, a
 * table with a header row of set numbers and one row per measure, then a separator line.
 */
package ru.solmenia.fitness.view.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.HtmlResultHelper;
import ru.solmenia.fitness.view.utils.StatisticHelperMeasures;

public class ExerciseStatisticsFragment extends DialogFragment {

	private static final String STATISTIC_ID = "statistic_id";
	private static final String WORKOUT_EXERCISE = "workout_exercise";
	private WorkoutExercise workoutExercise;
	private StatisticsManagementService statisticsMS;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat;
	
	/**
	 * Holds -1 when the argument is absent; onResume treats that, like a null exercise, as a
	 * reason to close the dialog.
	 */
	private int workoutStatisticId;
	
	private WebView webView;

	private List<StatisticHelperMeasures> stats;
	
	public static ExerciseStatisticsFragment getInstance(int workoutStatisticId, WorkoutExercise workoutExercise) {
		ExerciseStatisticsFragment fragment = new ExerciseStatisticsFragment();
		Bundle args = new Bundle();
		args.putInt(STATISTIC_ID, workoutStatisticId);
		args.putSerializable(WORKOUT_EXERCISE, workoutExercise);
		fragment.setArguments(args);
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statisticsMS = FactoryService.getInstance(getActivity()).getStatisticsMS();
		dateFormat = new SimpleDateFormat(getString(R.string.date_format));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.exercise_statistics_layout, container, false);
		
		workoutExercise = (WorkoutExercise) getArguments().getSerializable(WORKOUT_EXERCISE);
		workoutStatisticId = getArguments().getInt(STATISTIC_ID, -1);
		
		TextView gymnasticTV = (TextView) view.findViewById(R.id.exerciseName);
		if (workoutExercise != null) {
			gymnasticTV.setText(workoutExercise.getName());
		}
		
		webView = (WebView) view.findViewById(R.id.statisticView);
		// Fetched only while the field is null, so a view rebuilt on the same instance reuses the
		// earlier result without querying again.
		if (stats == null) {
			stats = statisticsMS.getWorkoutExerciseStatisticForLastDate(workoutExercise, workoutStatisticId, Location.getCurrentLocation(getActivity()));
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (workoutStatisticId == -1 || workoutExercise == null) {
			dismiss();
		} else {
			// Only null counts as no data; an empty list skips the loop and loads an empty page
			// without the toast.
			if (stats == null) {
				Toast.makeText(getActivity(), R.string.last_training_gymnastic_empty, Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				HtmlResultHelper helper = new HtmlResultHelper();
				for (StatisticHelperMeasures measures : stats) {
					helper.addText(dateFormat.format(measures.getWorkoutDate()));
					helper.startTable();
					//Выводится заголовок
					helper.startRow();
					helper.startColumn();
					helper.startBold();
					helper.addText(getString(R.string.measure_title) + " / " + getString(R.string.approach_title));
					helper.endBold();
					helper.endColumn();
					
					// Header columns run from 1 to getMaxSet(); with a max set of 3 the header
					// reads the title cell, then 1, 2, 3.
					for (int i = 0; i < measures.getMaxSet(); i++) {
						helper.startColumn();
						helper.startBold();
						helper.addText((i+1) + "");
						helper.endBold();
						helper.endColumn();
					}
					
					helper.endRow();
					
					for (Measure m : measures.getMeasureValues().keySet()) {
						helper.startRow();
						helper.startColumn();
						helper.addText(m.getName());
						helper.endColumn();
						
						// A measure with fewer values than the max set gives a shorter row, since
						// no blank cells are added to pad it.
						for (String value : measures.getMeasureValues().get(m)) {
							helper.startColumn();
							helper.addText(value);
							helper.endColumn();
						}
						
						helper.endRow();
					}
					
					helper.endTable();
					helper.addLine();
				}
				
				// The charset in the MIME type lets non-ASCII dates, titles and names render
				// correctly; the encoding argument is null, so the data is not treated as base64.
				webView.loadData(helper.getHtml(), "text/html; charset=UTF-8", null);
			}
		}
	}
	
	
	
}
