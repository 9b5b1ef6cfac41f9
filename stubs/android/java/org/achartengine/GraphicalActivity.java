// Stand-in for org.achartengine.GraphicalActivity of the AChartEngine charting library (not on the class path):
// a plain screen that shows the chart's title and each series with its points as text.
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Shows each series as one line of text, its points written as date=value, colored by the matching
 * series renderer, unlike AChartEngine, whose screen draws the chart.
 */
public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) getIntent().getSerializableExtra(ChartFactory.DATASET);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER);
		SimpleDateFormat format = new SimpleDateFormat(getIntent().getStringExtra(ChartFactory.DATE_FORMAT));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addText(layout, renderer.getChartTitle() + " (" + renderer.getXTitle() + " / " + renderer.getYTitle() + ")");
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			TimeSeries series = dataset.getSeriesAt(i);
			StringBuilder text = new StringBuilder(series.getTitle()).append(':');
			for (int j = 0; j < series.getItemCount(); j++) {
				text.append(' ').append(format.format(series.getX(j))).append('=').append(series.getY(j));
			}
			TextView seriesTV = addText(layout, text.toString());
			if (i < renderer.getSeriesRendererCount()) {
				seriesTV.setTextColor(renderer.getSeriesRendererAt(i).getColor());
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private TextView addText(LinearLayout layout, String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setPadding(16, 16, 16, 16);
		layout.addView(tv);
		return tv;
	}
}
