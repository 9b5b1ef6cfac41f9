// Stand-in for org.achartengine.ChartFactory of the AChartEngine charting library (not on the class path).
// Its intent opens GraphicalActivity, the stand-in chart screen in this folder.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static final String DATASET = "dataset";

	public static final String RENDERER = "renderer";

	public static final String DATE_FORMAT = "date_format";

	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(DATE_FORMAT, format);
		return intent;
	}
}
