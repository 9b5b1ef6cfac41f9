// Stand-in for org.achartengine.chart.PointStyle of the AChartEngine charting library (not on the class path).
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
