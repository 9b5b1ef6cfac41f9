/*
 * Holds one recorded session of a workout: its workout id, start and end times, a sync flag, a
 * modification time and free text, with the numeric id kept in the field inherited from
 * AbstractDomainObject. Equality and hashing use only the workout id and the start time. Two
 * records for the same workout that started at the same instant are therefore equal even when
 * their end time, text or sync flag differ, and hash-based sets and maps treat them as one
 * session.
 */
package ru.solmenia.fitness.impl.domain.statistic;

import java.util.Date;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class WorkoutStatistic extends AbstractDomainObject<Integer>{

	private static final long serialVersionUID = 1L;
	private int workoutId;
	private Date startDate;
	private Date endDate;
	private boolean sync;
	private Date modificationDate;
	private String text;
	
	public WorkoutStatistic(int id, int workoutId, Date startDate,
			Date endDate, boolean sync, Date modificationDate, String text) {
		this.workoutId = workoutId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.sync = sync;
		this.modificationDate = modificationDate;
		this.text = text;
		// id is not declared in this class; it is the field inherited from AbstractDomainObject,
		// assigned after the class's own fields.
		this.id = id;
		
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkoutStatistic other = (WorkoutStatistic) obj;
		// A null start date matches only another null start date, and hashCode maps a null start
		// date to 0 so the two methods agree.
		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		if (workoutId != other.workoutId)
			return false;
		return true;
	}
	public Date getEndDate() {
		return endDate;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public String getText() {
		return text;
	}
	public int getWorkoutId() {
		return workoutId;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((startDate == null) ? 0 : startDate.hashCode());
		result = prime * result + workoutId;
		return result;
	}
	public boolean isSync() {
		return sync;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setWorkoutId(int trainingId) {
		this.workoutId = trainingId;
	}
}
