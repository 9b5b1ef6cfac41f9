/*
 * Keeps per-date statistics keyed by an OtherStatisticMeasure in other_statistics, and reads
 * training-duration values as a single day's value, an average or a total. MEASURE_ID stores the
 * enum ordinal, so reordering OtherStatisticMeasure constants changes the meaning of rows already
 * stored. Locally saved rows are flagged 0 in SYCHRONIZE.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.services.OtherStatisticMeasure;

public class OtherStatisticDao extends BaseDao {

	public OtherStatisticDao(Context context) {
		super(context, "other_statistics");
	}

	/**
	 * Deletes every row at this exact timestamp, whatever its measure.
	 */
	public void deleteStatistics(Date date) {
		StringBuilder filter = new StringBuilder();
		filter.append("DATE").append("=").append(date.getTime());
		synchronized (this) {
			delete(filter.toString());
		}

	}

	/**
	 * Returns the first training-duration value stored at exactly this timestamp as an int, or
	 * null when none exists.
	 */
	public Integer getDurationFromDate(Date date) {

		StringBuilder query = new StringBuilder();
		query.append("select ").append("VALUE");
		query.append(" from ").append(TABLE_NAME);
		query.append(" where ").append("MEASURE_ID").append("=").append(OtherStatisticMeasure.TRAINING_DURATION.ordinal());
		query.append(" and ").append("DATE").append("=").append(date.getTime());


		Cursor c;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		try {
			if (c.moveToFirst()) {
				int idx = c.getColumnIndex("VALUE");
				return c.getInt(idx);
			}

		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Averages all training-duration values with integer division, or returns 0 when there are
	 * none. Example: 30, 45 and 50 sum to 125, and 125 / 3 gives 41.
	 */
	public long getEverageTrainingDuration() {
		StringBuilder query = new StringBuilder();
		query.append("select ").append("VALUE");
		query.append(" from ").append(TABLE_NAME);
		query.append(" where ").append("MEASURE_ID").append("=").append(OtherStatisticMeasure.TRAINING_DURATION.ordinal());


		Cursor c;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		try {
			Long duration = 0l;

			int count = 0;
			if (c.moveToFirst()) {
				// The count is taken from the cursor before the loop and serves as the divisor.
				count = c.getCount();

				while (!c.isAfterLast()) {
					int idx = c.getColumnIndex("VALUE");
					duration += c.getLong(idx);

					c.moveToNext();
				}

			}

			if (count != 0) {
				duration = duration / count;
			}

			return duration;

		} finally {
			c.close();
		}
	}

	/**
	 * The sum aggregate yields one row, read through its 'sum' alias.
	 */
	public Long getSumTrainingDuration() {
		StringBuilder query = new StringBuilder();
		query.append("select sum(").append("VALUE").append(") 'sum'");
		query.append(" from ").append(TABLE_NAME);
		query.append(" where ").append("MEASURE_ID").append("=").append(OtherStatisticMeasure.TRAINING_DURATION.ordinal());


		Cursor c;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		try {
			Long duration = 0l;
			if (c.moveToFirst()) {
				int idx = c.getColumnIndex("sum");

				duration = c.getLong(idx);

			}

			return duration;

		} finally {
			c.close();
		}
	}

	public void save(long value, Date date, OtherStatisticMeasure measure) {
		ContentValues cv = new ContentValues();

		cv.put("VALUE", value);
		cv.put("MEASURE_ID", measure.ordinal());
		cv.put("DATE", date.getTime());
		cv.put("SYCHRONIZE", 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());

		synchronized (this) {
			save(cv);
		}
	}

	@Override
	protected void setUp() {
		executeSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, VALUE INTEGER, "
				+ "MEASURE_ID INTEGER, DATE INTEGER, SYCHRONIZE BOOLEAN, MODIFICATION_DATE INTEGER)");
	}
}
