/*
 * Keeps one free-text note per pair of workout statistic id and workout exercise id in
 * WORKOUT_EXERCISE_INFO_STATISTICS, with a SYCHRONIZE flag for sync. Callers can look up a note's
 * _id or text by that pair. Local writes, through save(int, int, String) or update by _id, stamp
 * the current time and flag 0, so getNotSyncInfos returns them. Writes built from a
 * WorkoutExerciseInfoStatisticForSync keep its modification date and flag 1. successSynchronize
 * marks matching rows 1 through a caller-supplied where clause.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseInfoStatisticForSync;

public class WorkoutExerciseInfoStatisticsDao extends BaseDao {

	public WorkoutExerciseInfoStatisticsDao(Context context) {
		super(context, "WORKOUT_EXERCISE_INFO_STATISTICS");
	}

	/**
	 * Returns the _id of the first row for this pair, or null if none exists. A caller can use it
	 * to choose between update and save.
	 */
	public Integer getId(int workoutStatisticId, int workoutExerciseId) {
		StringBuilder filter = new StringBuilder();

		filter.append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		filter.append(" and ").append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseId);

		Cursor c;

		synchronized (this) {
			c = getCursor(new String[]{"_id"}, filter.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndex("_id");
				return c.getInt(idIdx);
			}
		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Returns the note text of the first row for this pair. It returns null when no row exists,
	 * and also when the stored text is null.
	 */
	public String getNote(Integer workoutStatisticId, int workoutExerciseId) {
		StringBuilder filter = new StringBuilder();

		filter.append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		filter.append(" and ").append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseId);

		Cursor c;
		synchronized (this) {
			c = getCursor(new String[]{"text"},
					filter.toString(), null);
		}
		try {
			if (c.moveToFirst()) {
				int textIdx = c.getColumnIndex("text");

				return c.getString(textIdx);
			}
		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Builds sync objects from every row flagged 0. The row _id is not carried, so the pair plus
	 * the text identify each note.
	 */
	public List<WorkoutExerciseInfoStatisticForSync> getNotSyncInfos() {
		StringBuilder filter = new StringBuilder();

		filter.append("SYCHRONIZE").append("=").append(0);

		Cursor c;
		synchronized (this) {
			c = getCursor(null,
					filter.toString(), null);
		}

		List<WorkoutExerciseInfoStatisticForSync> infos = new ArrayList<WorkoutExerciseInfoStatisticForSync>();

		try {
			if (c.moveToFirst()) {
				int wStatisticIdIdx = c.getColumnIndex("TRAINING_STATISTIC_ID");
				int wExerciseId = c.getColumnIndex("TRAINING_GYMNASTIC_ID");
				int textIdx = c.getColumnIndex("text");
				int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				while (!c.isAfterLast()) {
					int workoutStatisticId = c.getInt(wStatisticIdIdx);
					int workoutExerciseId = c.getInt(wExerciseId);
					String text = c.getString(textIdx);
					long modificationTime = c.getLong(modDateIdx);

					WorkoutExerciseInfoStatisticForSync info = new WorkoutExerciseInfoStatisticForSync(workoutStatisticId,
							workoutExerciseId, text, new Date(modificationTime));

					infos.add(info);
					c.moveToNext();
				}

			}
		} finally {
			c.close();
		}

		return infos;
	}

	/**
	 * Inserts a local note flagged 0 with the current time. It adds a new row even if one already
	 * exists for the pair.
	 */
	public void save(int workoutStatisticId, int workoutExerciseId, String note) {

		ContentValues cv = new ContentValues();

		cv.put("TRAINING_STATISTIC_ID", workoutStatisticId);
		cv.put("TRAINING_GYMNASTIC_ID", workoutExerciseId);
		cv.put("text", note);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		cv.put("SYCHRONIZE", 0);

		synchronized (this) {
			save(cv);
		}
	}

	/**
	 * Inserts a note received from sync, flagged 1 and keeping its own modification date.
	 */
	public void save(WorkoutExerciseInfoStatisticForSync info) {

		ContentValues cv = new ContentValues();

		cv.put("TRAINING_STATISTIC_ID", info.getWorkoutStatisticId());
		cv.put("TRAINING_GYMNASTIC_ID", info.getWorkoutExerciseId());
		cv.put("text", info.getText());
		cv.put("MODIFICATION_DATE", info.getModificationDate().getTime());
		cv.put("SYCHRONIZE", 1);

		synchronized (this) {
			save(cv);
		}
	}

	@Override
	public void successSynchronize(String filter) {

		ContentValues cv = new ContentValues();

		cv.put("SYCHRONIZE", 1);

		synchronized (this) {
			update(cv, filter);
		}
	}

	/**
	 * Rewrites all fields of the row with this _id, restamps it with the current time and resets
	 * the flag to 0, so the edit is offered for sync again.
	 */
	public void update(Integer id, int workoutStatisticId, int workoutExerciseId, String note) {
		ContentValues cv = new ContentValues();

		cv.put("TRAINING_STATISTIC_ID", workoutStatisticId);
		cv.put("TRAINING_GYMNASTIC_ID", workoutExerciseId);
		cv.put("text", note);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		cv.put("SYCHRONIZE", 0);

		synchronized (this) {
			update(cv, "_id=" + id);
		}
	}

	@Override
	protected void setUp() {
		StringBuilder query = new StringBuilder();

		query.append("CREATE TABLE IF NOT EXISTS ");
		query.append(TABLE_NAME);
		query.append(" (");
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		query.append(", ").append("TRAINING_STATISTIC_ID").append(" INTEGER");
		query.append(", ").append("TRAINING_GYMNASTIC_ID").append(" INTEGER");
		query.append(", ").append("text").append(" TEXT");
		query.append(", ").append("MODIFICATION_DATE").append(" INTEGER");
		query.append(", ").append("SYCHRONIZE").append(" BOOLEAN");
		query.append(")");

		synchronized (this) {
			executeSQL(query.toString());
		}

		// The two indexes serve lookups by exercise id and by statistic id.
		StringBuilder exerciseIndexQuery = new StringBuilder();
		exerciseIndexQuery.append("CREATE INDEX IF NOT EXISTS WORKOUT_EXERCISE ON ").append(TABLE_NAME).append(" (").append("TRAINING_GYMNASTIC_ID").append(")");

		synchronized (this) {
			executeSQL(exerciseIndexQuery.toString());
		}

		StringBuilder statisticIndexQuery = new StringBuilder();
		statisticIndexQuery.append("CREATE INDEX IF NOT EXISTS WORKOUT_STATISTIC ON ").append(TABLE_NAME).append(" (").append("TRAINING_STATISTIC_ID").append(")");

		synchronized (this) {
			executeSQL(statisticIndexQuery.toString());
		}

	}

}
