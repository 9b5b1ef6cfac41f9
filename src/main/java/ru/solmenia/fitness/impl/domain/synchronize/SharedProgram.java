/*
 * Describes a program published for sharing: identity, names, description, link, modification
 * time, rating data, download count, cost and owning user, plus the ordered list of its workouts.
 * Every field except the workout list is set in the constructor, and only cost has a setter.
 * Workouts start empty and are added through the list that getWorkouts returns. The class defines
 * no equals or hashCode.
 */
package ru.solmenia.fitness.impl.domain.synchronize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.passport.domain.User;

public class SharedProgram implements Serializable {
	private static final long serialVersionUID = 4929059000979919871L;
	/**
	 * Initialised at declaration rather than in the constructor, so it is non-null as soon as the
	 * object exists.
	 */
	private List<SharedWorkout> workouts = new ArrayList<SharedWorkout>();
	private long id;
	private String name;
	private String nameRus;
	private String nameEng;
	private String description;
	private String link;
	private Date modificationDate;
	/**
	 * Boxed, so it may be null; a caller that unboxes it must check for null first, unlike
	 * rateCount, which defaults to 0.
	 */
	private Integer rate;
	private int rateCount;
	private int downloadCount;
	private int cost;
	private User user;

	public SharedProgram(long id, String name, String nameRus, String nameEng,
			String description, String link, Date modificationDate,
			Integer rate, int rateCount, int downloadCount, int cost,
			User user) {
		super();
		this.id = id;
		this.name = name;
		this.nameRus = nameRus;
		this.nameEng = nameEng;
		this.description = description;
		this.link = link;
		this.modificationDate = modificationDate;
		this.rate = rate;
		this.rateCount = rateCount;
		this.downloadCount = downloadCount;
		this.cost = cost;
		this.user = user;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getDescription() {
		return description;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public long getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public String getName() {
		return name;
	}

	public String getNameEng() {
		return nameEng;
	}

	public String getNameRus() {
		return nameRus;
	}

	public Integer getRate() {
		return rate;
	}

	public int getRateCount() {
		return rateCount;
	}

	public User getUser() {
		return user;
	}

	public List<SharedWorkout> getWorkouts() {
		return workouts;
	}
}
