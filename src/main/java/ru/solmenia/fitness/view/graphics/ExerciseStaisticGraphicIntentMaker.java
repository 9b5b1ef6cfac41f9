/*
 * Builds a time-chart Intent that plots exercise results per workout date. The constructor rejects
 * a helper with no workouts and sorts its workouts by start date, earliest first. make can then
 * use the first and last workouts as the X range. Superset exercises are skipped both when
 * counting renderers in make and when building series in buildDateDataset. Both loops walk the
 * same keySet, so the renderer count and the series count stay aligned. Values are stored as
 * strings and parsed per point.
 */
package ru.solmenia.fitness.view.graphics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.view.utils.ExercisesStatisticHelperDates;
import ru.solmenia.fitness.view.utils.SortedType;
import ru.solmenia.fitness.view.utils.StatisticExercise;
import ru.obnolio.viewcommons.graphics.AbstractGraphicMaker;

public class ExerciseStaisticGraphicIntentMaker extends AbstractGraphicMaker {

	private final ExercisesStatisticHelperDates statisticHelper;

	public ExerciseStaisticGraphicIntentMaker(ExercisesStatisticHelperDates statisticHelper) {
		// size() counts workouts, so this guards trainings.get(0) in make against an empty list.
		if (statisticHelper.size() == 0)
			throw new RuntimeException();
		this.statisticHelper = statisticHelper;
		// Sorts the helper's own workout list in place, so the caller sees the new order as well.
		this.statisticHelper.sortedDate(SortedType.ASCENDING);

	}

	@Override
	public String getDesc() {
		return "";
	}

	@Override
	public String getName() {
		return "Statistic";
	}

	@Override
	public Intent make(Context context) {
		List<WorkoutStatistic> trainings = statisticHelper.getWorkouts();
		List<Integer> colors = new ArrayList<Integer>();
		List<PointStyle> pointStyles = new ArrayList<PointStyle>();
		Map<StatisticExercise, Map<WorkoutStatistic, String>> tGymnastics = statisticHelper.getStats();
		// Uses the same superset filter as buildDateDataset; if one loop dropped the filter,
		// renderers and series would no longer pair one to one.
		for (StatisticExercise stat : tGymnastics.keySet()) {
			if (!stat.getTrainingGymnastic().isSuperset()) {
				colors.add(createColor());
				pointStyles.add(PointStyle.POINT);
			}
		}
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, pointStyles);
		// The Y-axis title is left empty, and the X bounds are the start times of the earliest and
		// latest workouts.
		setChartSettings(renderer, context.getString(R.string.statistic), context.getString(R.string.date), "", trainings.get(0).getStartDate().getTime(), trainings.get(trainings.size() - 1).getStartDate().getTime(), statisticHelper.getMinValue(), statisticHelper.getMaxValue(), Color.BLACK, Color.BLACK);
		renderer.setXLabels(5);
		renderer.setYLabels(10);

		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
		}
		// X labels here are day-first, unlike the body chart.
		return ChartFactory.getTimeChartIntent(context, buildDateDataset(statisticHelper), renderer, "dd.MM.yy");
	}

	private XYMultipleSeriesDataset buildDateDataset(ExercisesStatisticHelperDates statisticHelper) {

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		Map<StatisticExercise, Map<WorkoutStatistic, String>> tGymnastics = statisticHelper.getStats();
		List<WorkoutStatistic> trainings = statisticHelper.getWorkouts();
		for (StatisticExercise stat : tGymnastics.keySet()) {
			WorkoutExercise trainingGymnastic = stat.getTrainingGymnastic();
			if (!trainingGymnastic.isSuperset()) {
				TimeSeries series = new TimeSeries(trainingGymnastic.getName());
				Map<WorkoutStatistic, String> trainingsMap = tGymnastics.get(stat);
				// Iterates the sorted workouts so points are added in date order, skipping
				// workouts with no value for this exercise.
				for (WorkoutStatistic t : trainings) {
					if (trainingsMap.get(t) != null) {
						try {
							// A value such as "12.5" plots as 12.5, while "12,5" or non-numeric
							// text throws NumberFormatException and that point is silently
							// dropped.
							double value = Double.parseDouble(trainingsMap.get(t));
							series.add(t.getStartDate(), value);
						} catch (NumberFormatException e) {
						}
					}
				}
				dataset.addSeries(series);
			}
		}
		return dataset;
	}

}
