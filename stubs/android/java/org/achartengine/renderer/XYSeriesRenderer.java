// Stand-in for org.achartengine.renderer.XYSeriesRenderer of the AChartEngine charting library (not on the class path).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	/** The stand-in chart screen lists the points and draws no markers. */
	public void setPointStyle(PointStyle style) {
	}
}
