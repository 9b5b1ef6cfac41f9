/*
 * Builds an AChartEngine time-chart Intent that plots one line per body measure against dates. The
 * constructor rejects a helper whose size is zero and calls sortedDate with ASCENDING. make then
 * uses the first and last entries of getDates as the X-axis bounds. make creates one color and
 * point style per stats key, sets titles and bounds, turns on value labels, and passes the dataset
 * from buildDateDataset to ChartFactory.
 */
package ru.solmenia.fitness.view.graphics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.view.utils.BodyStatisticHelperDates;
import ru.solmenia.fitness.view.utils.SortedType;
import ru.obnolio.viewcommons.graphics.AbstractGraphicMaker;

public class BodyStatisticGraphicIntentMaker extends AbstractGraphicMaker {

	private final BodyStatisticHelperDates statisticHelper;

	public BodyStatisticGraphicIntentMaker(BodyStatisticHelperDates statisticHelper) {
		// Fails fast on an empty helper, because make reads dates.get(0) and the last date without
		// any check.
		if (statisticHelper.size() == 0)
			throw new RuntimeException();
		this.statisticHelper = statisticHelper;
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
		List<Date> dates = statisticHelper.getDates();
		List<Integer> colors = new ArrayList<Integer>();
		List<PointStyle> pointStyles = new ArrayList<PointStyle>();
		// Creates one color and point style per measure key, matching the one series per key that
		// buildDateDataset adds, so each series gets its own renderer.
		for (int i = 0; i < statisticHelper.getStats().keySet().size(); i++) {
			colors.add(createColor());
			pointStyles.add(PointStyle.POINT);
		}

		XYMultipleSeriesRenderer renderer = buildRenderer(colors, pointStyles);
		// The X range runs from the first to the last date in epoch milliseconds, and the Y range
		// comes from the helper's stored min and max.
		setChartSettings(renderer, context.getString(R.string.statistic), context.getString(R.string.date), context.getString(R.string.sm), dates.get(0).getTime(), dates.get(dates.size() - 1).getTime(), statisticHelper.getMinValue(), statisticHelper.getMaxValue(), Color.BLACK, Color.BLACK);
		renderer.setXLabels(5);
		renderer.setYLabels(10);

		int length = renderer.getSeriesRendererCount();
		// Turns on the printed value at every point for each series.
		for (int i = 0; i < length; i++) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
		}
		// X labels are formatted month-first, so 3 April 2015 shows as 04.03.15.
		return ChartFactory.getTimeChartIntent(context, buildDateDataset(statisticHelper), renderer, "MM.dd.yy");
	}

	private XYMultipleSeriesDataset buildDateDataset(BodyStatisticHelperDates statisticHelper) {

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		Map<BodyMeasure, Map<Date, Double>> stats = statisticHelper.getStats();
		List<Date> dates = statisticHelper.getDates();
		for (BodyMeasure bm : stats.keySet()) {
			TimeSeries series = new TimeSeries(bm.getName());
			Map<Date, Double> datesMap = stats.get(bm);
			// Walks the shared date list rather than the measure's own map, so points follow that
			// list's order. Dates with no value for this measure are skipped, which leaves a gap
			// rather than a zero.
			for (Date d : dates) {
				if (datesMap.get(d) != null) {
					series.add(d, datesMap.get(d));
				}
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
