/*
 * A training program with an integer id, a name, a removed flag, a modification date, a share link
 * and its trainings. The two-argument constructor leaves removed false and the date and link null,
 * and the four-argument one also sets the flag and the date. getTrainings returns the live list
 * itself, so callers add and remove trainings through it.
 */
package ru.solmenia.fitness.impl.domain.gym;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IProgram;
import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class Program extends AbstractDomainObject<Integer> implements IProgram {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean removed;
	private Date modificationDate;
	private String shareLink;
	/**
	 * Made empty with the object and never replaced, so it is never null.
	 */
	private List<IProgram.Training> trainings = new ArrayList<IProgram.Training>();

	public Program(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Program(int id, String name, boolean removed, Date modificationDate) {
		this(id, name);
		this.removed = removed;
		this.modificationDate = modificationDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public List<IProgram.Training> getTrainings() {
		return trainings;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
