// Stand-in for org.achartengine.renderer.SimpleSeriesRenderer of the AChartEngine charting library (not on the class path).
package org.achartengine.renderer;

import java.io.Serializable;

public class SimpleSeriesRenderer implements Serializable {

	private int color;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** The stand-in chart screen always lists the values. */
	public void setDisplayChartValues(boolean display) {
	}
}
