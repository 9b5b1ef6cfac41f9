// Stand-in for org.achartengine.model.TimeSeries of the AChartEngine charting library (not on the class path).
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps each x as a Date in its own list, so getX returns a Date, unlike AChartEngine, where it
 * returns a double.
 */
public class TimeSeries implements Serializable {

	private final String title;

	private final List<Date> xs = new ArrayList<Date>();

	private final List<Double> ys = new ArrayList<Double>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public void add(Date x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return xs.size();
	}

	public Date getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}
}
