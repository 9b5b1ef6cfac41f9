package ru.solmenia.fitness.view.utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;

/**
 * Holds each body measure's value per date, plus the y range for charts; the body twin of
 * ExercisesStatisticHelperDates.
 */
public class BodyStatisticHelperDates {

	private double minValue;
	private double maxValue;
	private Map<BodyMeasure, Map<Date, Double>> stats; // measures and their values per date
	private List<Date> dates;

	public List<Date> getDates() {
		return dates;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public Map<BodyMeasure, Map<Date, Double>> getStats() {
		return stats;
	}

	public void setDates(List<Date> dates) {
		this.dates = dates;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setStats(Map<BodyMeasure, Map<Date, Double>> stats) {
		this.stats = stats;
	}

	public int size() {
		return dates.size();
	}

	/**
	 * Sorts the dates in place. Any type other than ASCENDING gives descending order.
	 */
	public void sortedDate(SortedType type) {
		if (type == SortedType.ASCENDING) {
			Collections.sort(dates);
		} else
			Collections.sort(dates, Collections.<Date>reverseOrder());
	}

}
