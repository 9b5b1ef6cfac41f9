/*
 * Stores dated body measurement values in BODY_STATISTICS and reads them back joined with
 * BODY_MEASUREMENT names, either as the latest value per measure or as per-measure date series
 * over a period. Each row carries a SYCHRONIZE flag. Values entered locally are written with 0 and
 * listed by getNotSychronizedStats. Rows written from a BodyStatisticSync, or confirmed through
 * successSynchronize or update, carry 1. For sync, rows are matched by the pair MEASURE_ID plus
 * DATE in epoch milliseconds, not by _id, and database calls run inside synchronized blocks, some
 * on the instance and some on the class object.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.synchronize.BodyStatisticSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class BodyStatisticsDao extends BaseDao {

	public BodyStatisticsDao(Context context) {
		super(context, "BODY_STATISTICS");
	}

	/**
	 * Returns one entry per measure that has at least one row, mapped to the value stored at that
	 * measure's most recent DATE. Measures are built from the base NAME and SHORT_NAME columns
	 * only, with no localized fallback.
	 */
	public Map<BodyMeasure, Double> getLastMeasureValues() {
		StringBuilder query = new StringBuilder();

		// latest value of every measure: join with the max date per measure
		query.append("select bm.").append("_id")
				.append(", bm.").append("NAME")
				.append(", bm.").append("SHORT_NAME")
				.append(", bs1.").append("VALUE")
				.append(" from ").append("BODY_STATISTICS").append(" bs1")
				.append(", ").append("BODY_MEASUREMENT").append(" bm")
				.append(", (select max(").append("DATE").append(") 'date'")
				.append(", ").append("MEASURE_ID").append(" from ")
				.append("BODY_STATISTICS")
				.append(" group by ").append("MEASURE_ID")
				.append(") bs2")
				.append(" where ").append("bs1.").append("MEASURE_ID")
				.append("=bs2.").append("MEASURE_ID")
				.append(" and bs1.").append("DATE")
				.append("=bs2.").append("DATE")
				.append(" and bm.").append("_id")
				.append("=bs2.").append("MEASURE_ID");


		// The subquery aliases max(DATE) as 'date', and bs2.DATE still resolves to it because
		// SQLite identifiers ignore case. If two rows of one measure share the latest timestamp,
		// both join and yield two cursor rows for that measure.
		Cursor c = null;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		Map<BodyMeasure, Double> result = new HashMap<BodyMeasure, Double>();
		try {
			// An empty cursor skips the loop, so an empty table returns an empty map.
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex("_id");
				int nameIdx = c.getColumnIndex("NAME");
				int shortNameIdx = c.getColumnIndex("SHORT_NAME");
				int valueIdx = c.getColumnIndex("VALUE");


				while (!c.isAfterLast()) {

					int id = c.getInt(idIdx);
					String name = c.getString(nameIdx);
					String shortName = c.getString(shortNameIdx);

					BodyMeasure measure = new BodyMeasure(id, name, shortName);

					double value = c.getDouble(valueIdx);

					result.put(measure, value);

					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Lists every row still flagged 0, which means it was saved locally and not yet confirmed. For
	 * example, after save(date, 70.5, m) the row appears here with its save time as modification
	 * date, until successSynchronize for m and date sets the flag to 1.
	 */
	public List<BodyStatisticSync> getNotSychronizedStats() {

		StringBuilder filter = new StringBuilder();
		filter.append("SYCHRONIZE").append("=").append(0);

		Cursor c;

		// This locks on the class object, so it excludes other class-locked calls across all
		// instances. Methods that lock on this only exclude each other within one instance.
		synchronized (BodyStatisticsDao.class) {
			c = getCursor(null, filter.toString(), "DATE");
		}

		List<BodyStatisticSync> stats = new ArrayList<BodyStatisticSync>();
		try {
			if (c.moveToFirst()) {
				int measureIdIdx = c.getColumnIndex("MEASURE_ID");
				int dateIdx = c.getColumnIndex("DATE");
				int valueIdx = c.getColumnIndex("VALUE");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				while (!c.isAfterLast()) {

					int measureId = c.getInt(measureIdIdx);
					// DATE and MODIFICATION_DATE hold epoch milliseconds and are turned back into
					// Date objects below.
					Long time = c.getLong(dateIdx);
					Double value = c.getDouble(valueIdx);
					Long modTime = c.getLong(modificationDateIdx);

					BodyStatisticSync stat = new BodyStatisticSync(measureId, new Date(time), value, new Date(modTime));

					stats.add(stat);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return stats;
	}

	/**
	 * Returns the row for a measure at an exact millisecond timestamp, or null when none matches.
	 * If several rows match, only the first is read. The returned object reuses the passed Date
	 * instead of rebuilding it from the column.
	 */
	public BodyStatisticSync getStatistic(int measureId, Date date) {
		StringBuilder filter = new StringBuilder();

		filter.append("DATE").append("=").append(date.getTime());
		filter.append(" and ").append("MEASURE_ID").append("=").append(measureId);

		Cursor c;

		synchronized (BodyStatisticsDao.class) {
			c = getCursor(null, filter.toString(),
					null);
		}
		try {
			if (c.moveToFirst()) {
				int valueIdx = c.getColumnIndex("VALUE");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");

				Double value = c.getDouble(valueIdx);
				Long modTime = c.getLong(modificationDateIdx);
				return new BodyStatisticSync(measureId, date, value, new Date(modTime));
			}
		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Collects rows whose DATE lies between startDate and endDate, inclusive at both ends under
	 * SQL between. They are grouped into measure → (date → value), with measures in ascending _id
	 * order and dates ascending within each. Names come from the columns suffixed with
	 * location.name(), such as NAME_X for a constant X.
	 */
	public Map<BodyMeasure, Map<Date, Double>> getStatisticsForPeriod(Date startDate, Date endDate, Location location) {
		StringBuilder query = new StringBuilder();

		query.append("select bm.").append("_id")
				.append(", bm.").append("NAME")
				.append(", bm.").append("NAME_" + location.name())
				.append(", bm.").append("SHORT_NAME")
				.append(", bm.").append("SHORT_NAME_" + location.name())
				.append(", stat.").append("VALUE")
				.append(", stat.").append("DATE")
				.append(" from ").append("BODY_STATISTICS").append(" stat")
				.append(", ").append("BODY_MEASUREMENT").append(" bm")
				.append(" where stat.").append("DATE")
				.append(" between ").append(startDate.getTime())
				.append(" and ").append(endDate.getTime())
				.append(" and bm.").append("_id")
				.append("=stat.").append("MEASURE_ID")
				.append(" order by bm.").append("_id")
				.append(", stat.").append("DATE");



		Cursor c = null;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		Map<BodyMeasure, Map<Date, Double>> result = new LinkedHashMap<BodyMeasure, Map<Date, Double>>();
		try {
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex("_id");
				int nameIdx = c.getColumnIndex("NAME");
				int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int shortNameIdx = c.getColumnIndex("SHORT_NAME");
				int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
				int valueIdx = c.getColumnIndex("VALUE");
				int dateIdx = c.getColumnIndex("DATE");


				while (!c.isAfterLast()) {

					int id = c.getInt(idIdx);
					String name = c.getString(nameLocIdx);
					// Falls back to the unsuffixed column when StringUtils.isEmpty reports the
					// localized text empty.
					if(StringUtils.isEmpty(name)) name = c.getString(nameIdx);
					String shortName = c.getString(shortNameLocIdx);
					if(StringUtils.isEmpty(shortName)) shortName = c.getString(shortNameIdx);

					BodyMeasure measure = new BodyMeasure(id, name, shortName);

					double value = c.getDouble(valueIdx);
					long time = c.getLong(dateIdx);
					// Grouping relies on result.get finding an earlier key equal to this freshly
					// built BodyMeasure. Trace: rows (1,t1,70.0), (1,t2,69.5), (2,t1,90.0) give
					// {m1:{t1:70.0, t2:69.5}, m2:{t1:90.0}}. A repeated timestamp within one
					// measure overwrites the earlier value, since Date equality is by time.
					Map<Date, Double> valuesByDate = result.get(measure);

					// The first row of a measure creates its inner map. LinkedHashMap keeps the
					// SQL date order.
					if (valuesByDate == null) {
						Map<Date, Double> newValuesByDate = new LinkedHashMap<Date, Double>();
						newValuesByDate.put(new Date(time), value);

						result.put(measure, newValuesByDate);
					} else {
						valuesByDate.put(new Date(time), value);
					}

					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Same grouping as the other overload, narrowed to measure ids listed in measureIds. The
	 * string is appended verbatim inside in(...), so it must be a comma-separated id list: "3,7"
	 * yields "in (3,7)".
	 */
	public Map<BodyMeasure, Map<Date, Double>> getStatisticsForPeriod(Date startDate, Date endDate, String measureIds, Location location) {
		StringBuilder query = new StringBuilder();

		query.append("select bm.").append("_id")
				.append(", bm.").append("NAME")
				.append(", bm.").append("NAME_" + location.name())
				.append(", bm.").append("SHORT_NAME")
				.append(", bm.").append("SHORT_NAME_" + location.name())
				.append(", stat.").append("VALUE")
				.append(", stat.").append("DATE")
				.append(" from ").append("BODY_STATISTICS").append(" stat")
				.append(", ").append("BODY_MEASUREMENT").append(" bm")
				.append(" where stat.").append("DATE")
				.append(" between ").append(startDate.getTime())
				.append(" and ").append(endDate.getTime())
				.append(" and stat.").append("MEASURE_ID")
				.append(" in (").append(measureIds).append(")")
				.append(" and bm.").append("_id")
				.append("=stat.").append("MEASURE_ID")
				.append(" order by bm.").append("_id")
				.append(", stat.").append("DATE");


		Cursor c = null;

		synchronized (this) {
			c = rawQuery(query.toString());
		}

		Map<BodyMeasure, Map<Date, Double>> result = new LinkedHashMap<BodyMeasure, Map<Date, Double>>();
		try {
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex("_id");
				int nameIdx = c.getColumnIndex("NAME");
				int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int shortNameIdx = c.getColumnIndex("SHORT_NAME");
				int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
				int valueIdx = c.getColumnIndex("VALUE");
				int dateIdx = c.getColumnIndex("DATE");


				while (!c.isAfterLast()) {

					int id = c.getInt(idIdx);

					// Localized names fall back to the base columns, as in the other overload.
					String name = c.getString(nameLocIdx);
					if(StringUtils.isEmpty(name)) name = c.getString(nameIdx);
					String shortName = c.getString(shortNameLocIdx);
					if(StringUtils.isEmpty(shortName)) shortName = c.getString(shortNameIdx);

					BodyMeasure measure = new BodyMeasure(id, name, shortName);

					double value = c.getDouble(valueIdx);
					long time = c.getLong(dateIdx);
					Map<Date, Double> valuesByDate = result.get(measure);

					if (valuesByDate == null) {
						Map<Date, Double> newValuesByDate = new LinkedHashMap<Date, Double>();
						newValuesByDate.put(new Date(time), value);

						result.put(measure, newValuesByDate);
					} else {
						valuesByDate.put(new Date(time), value);
					}

					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Writes a value received from sync. It is flagged 1 so it is not sent back, and it keeps the
	 * sync object's own modification date.
	 */
	public void save(BodyStatisticSync stat) {
		ContentValues cv = new ContentValues();

		cv.put("DATE", stat.getDate().getTime());
		cv.put("VALUE", stat.getValue());
		cv.put("MEASURE_ID", stat.getMeasureId());
		cv.put("SYCHRONIZE", 1);
		cv.put("MODIFICATION_DATE", stat.getModificationDate().getTime());

		synchronized (this) {
			save(cv);
		}
	}

	/**
	 * Writes a locally entered value. It is flagged 0 so getNotSychronizedStats picks it up, and
	 * it is stamped with the current time.
	 */
	public void save(Date date, Double value, BodyMeasure measure) {
		ContentValues cv = new ContentValues();

		cv.put("DATE", date.getTime());
		cv.put("VALUE", value);
		cv.put("MEASURE_ID", measure.getId());
		cv.put("SYCHRONIZE", 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());

		synchronized (this) {
			save(cv);
		}
	}

	/**
	 * Saves every entry of the map under the same date within one transaction. The nested
	 * synchronized(this) in the single-row save re-enters the lock already held here.
	 */
	public void save(Date date, Map<BodyMeasure, Double> statistic) {
		synchronized (this) {
			openTransaction();
			for (BodyMeasure m : statistic.keySet()) {
				save(date, statistic.get(m), m);
			}
			closeSuccessTransaction();
		}
	}

	/**
	 * Marks the row for this measure and date as synchronized, leaving its value and modification
	 * date untouched.
	 */
	public void successSynchronize(BodyStatisticSync s) {
		StringBuilder filter = new StringBuilder();
		filter.append("MEASURE_ID").append("=").append(s.getMeasureId());
		filter.append(" and ").append("DATE").append("=").append(s.getDate().getTime());

		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 1);

		synchronized (BodyStatisticsDao.class) {
			update(cv, filter.toString());
		}
	}

	/**
	 * Overwrites value and modification date from a sync object for the row matching date and
	 * measure, and flags it 1. If no row matches, nothing is written.
	 */
	public void update(BodyStatisticSync stat) {
		StringBuilder filter = new StringBuilder();
		filter.append("DATE").append("=").append(stat.getDate().getTime());
		filter.append(" and ").append("MEASURE_ID").append("=").append(stat.getMeasureId());

		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 1);
		cv.put("VALUE", stat.getValue());
		cv.put("MODIFICATION_DATE", stat.getModificationDate().getTime());

		synchronized (BodyStatisticsDao.class) {
			update(cv, filter.toString());
		}
	}

	@Override
	protected void setUp() {
		// DATE and MODIFICATION_DATE are INTEGER millisecond timestamps, and SYCHRONIZE holds the
		// 0/1 flag.
		StringBuilder query = new StringBuilder();

		query.append("CREATE TABLE IF NOT EXISTS ");
		query.append(TABLE_NAME);
		query.append(" (");
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		query.append("VALUE").append(" REAL, ");
		query.append("DATE").append(" INTEGER, ");
		query.append("MODIFICATION_DATE").append(" INTEGER, ");
		query.append("MEASURE_ID").append(" INTEGER, ");
		query.append("SYCHRONIZE").append(" BOOLEAN");
		query.append(")");

		synchronized (this) {
			executeSQL(query.toString());
		}

		// The DATE index serves the period range scans, and the MEASURE index serves per-measure
		// lookups and joins.
		StringBuilder dateIndexQuery = new StringBuilder();
		dateIndexQuery.append("CREATE INDEX IF NOT EXISTS DATE ON ").append(TABLE_NAME).append(" (").append("DATE").append(")");

		synchronized (this) {
			executeSQL(dateIndexQuery.toString());
		}

		StringBuilder measureIndexQuery = new StringBuilder();
		measureIndexQuery.append("CREATE INDEX IF NOT EXISTS MEASURE ON ").append(TABLE_NAME).append(" (").append("MEASURE_ID").append(")");

		synchronized (this) {
			executeSQL(measureIndexQuery.toString());
		}
	}
}
