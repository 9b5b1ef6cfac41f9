package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;

/**
 * A measure of a shared set with its value. Identity and hash are the measure id alone: a set item
 * holds one value per measure.
 */
public class SharedMeasure implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String shortName;
	private double value;

	public SharedMeasure(int id, String name, String shortName, double value) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public double getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SharedMeasure && id == ((SharedMeasure) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
