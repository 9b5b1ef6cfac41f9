package ru.obnolio.viewcommons.graphics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Base of the chart makers: builds the renderer and its settings, subclasses build the data and
 * the intent.
 */
public abstract class AbstractGraphicMaker {

	private static final int[] COLORS = { Color.BLUE, Color.RED, Color.rgb(0, 128, 0), Color.rgb(255, 128, 0), Color.MAGENTA };

	private int colorIndex;

	public abstract String getName();

	public abstract String getDesc();

	public abstract Intent make(Context context);

	/**
	 * Each call gives the next colour of the palette, so every series gets its own.
	 */
	protected int createColor() {
		return COLORS[colorIndex++ % COLORS.length];
	}

	protected XYMultipleSeriesRenderer buildRenderer(List<Integer> colors, List<PointStyle> styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int i = 0; i < colors.size(); i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors.get(i));
			r.setPointStyle(styles.get(i));
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}
}
