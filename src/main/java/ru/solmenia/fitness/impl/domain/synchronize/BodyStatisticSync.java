/*
 * Carries one body measurement for synchronization: the measure it belongs to, the date it was
 * taken, its value and when the record was last changed. Equality and hashing cover the measure
 * id, date and value but leave out the modification date, so the same reading saved again with a
 * newer modification time still compares equal.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.util.Date;

public class BodyStatisticSync {
	private int measureId;
	private Date date;
	/**
	 * Boxed, so a reading may have no value; equals treats two nulls as equal, and hashCode maps
	 * null to 0.
	 */
	private Double value;
	private Date modificationDate;
	public BodyStatisticSync(int measureId, Date date, Double value,
			Date modificationDate) {
		super();
		this.measureId = measureId;
		this.date = date;
		this.value = value;
		this.modificationDate = modificationDate;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BodyStatisticSync other = (BodyStatisticSync) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (measureId != other.measureId)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	public Date getDate() {
		return date;
	}
	public int getMeasureId() {
		return measureId;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public Double getValue() {
		return value;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + measureId;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setMeasureId(int measureId) {
		this.measureId = measureId;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public void setValue(Double value) {
		this.value = value;
	}
	@Override
	public String toString() {
		// Prints the same three fields used for equality and leaves out modificationDate.
		return "BodyStatisticSync [measureId=" + measureId + ", date=" + date
				+ ", value=" + value + "]";
	}
	

}
