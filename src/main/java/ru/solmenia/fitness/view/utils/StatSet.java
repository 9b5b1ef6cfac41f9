/*
 * Holds one numbered set recorded on a date, with a value per measure. equals and hashCode use
 * only index, so two sets with the same index but different dates or values count as equal in
 * hash-based collections.
 */
package ru.solmenia.fitness.view.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.solmenia.fitness.impl.domain.gym.Measure;

public class StatSet {
	private int index;
	private Date date;
	/**
	 * LinkedHashMap keeps measures in the order they were put.
	 */
	private Map<Measure, Double> values = new LinkedHashMap<Measure, Double>();

	public StatSet(int index, Date date) {
		super();
		this.index = index;
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		StatSet statSet = (StatSet) o;
		if (index != statSet.index)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return index;
	}

	public Map<Measure, Double> getValues() {
		return values;
	}

}
