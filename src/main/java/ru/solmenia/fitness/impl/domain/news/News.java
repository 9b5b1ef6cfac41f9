/*
 * A news item that can travel in an Intent or Bundle as a Parcelable. writeToParcel writes the id,
 * title, text and date as epoch milliseconds, and CREATOR reads them back in that same order, so
 * the two must change together.
 */
package ru.solmenia.fitness.impl.domain.news;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class News implements Parcelable {

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		public News createFromParcel(Parcel in) {
			return new News(in.readLong(), in.readString(), in.readString(), new Date(in.readLong()));
		}

		public News[] newArray(int size) {
			return new News[size];
		}
	};

	private long id;
	private String title;
	private String text;
	private Date date;

	public News(long id, String title, String text, Date date) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(text);
		// A null date fails here with a NullPointerException.
		dest.writeLong(date.getTime());
	}
}
