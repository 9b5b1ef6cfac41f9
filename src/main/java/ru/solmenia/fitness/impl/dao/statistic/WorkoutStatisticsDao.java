/*
 * Stores and reads workout sessions in the TRAINING_STATISTICS_PARENT table: each row holds a
 * workout id, start and end times as epoch milliseconds, a text, a modification time and a 0/1
 * SYCHRONIZE flag. Every method takes its cursor or runs its write inside synchronized(this), then
 * reads the cursor outside the lock and closes it in a finally block. Edits made through
 * createNotSynchronized, updateStartDate and updateEndDate set the flag to 0 and stamp
 * MODIFICATION_DATE. getNotSyncWorkoutStatistic collects the rows whose flag is 0, and
 * successSynchronize sets it back to 1. Queries that return names read the NAME_<location> column
 * first and fall back to NAME when it is empty. setUp creates the table and its TRAINING_ID index.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Workout;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;
import ru.obnolio.utilcommons.StringUtils;

public class WorkoutStatisticsDao extends BaseDao<WorkoutStatistic> {

    public WorkoutStatisticsDao(final Context context) {
        // The same table name is also written out literally in the joins of
        // getWorkoutStatisticHelper and getWorkoutStatisticsForPeriod, so renaming it means
        // changing those queries too.
        super(context, "TRAINING_STATISTICS_PARENT");
    }

    /**
     * Inserts a new session with no _id, so the AUTOINCREMENT key from setUp assigns one, and
     * returns whatever BaseDao.save reports for the insert. duration is in milliseconds because it
     * is added to date.getTime(): a date of 1000 and a duration of 60000 store START_DATE 1000 and
     * END_DATE 61000.
     */
    public long createNotSynchronized(final Date date, final IWorkout workout, final String text, final int duration) {

        final ContentValues cv = new ContentValues();
        cv.put("TRAINING_ID", workout.getId());
        cv.put("START_DATE", date.getTime());
        cv.put("END_DATE", (date.getTime() + duration));
        cv.put("text", text);
        // Writing 0 makes the new row show up in getNotSyncWorkoutStatistic until
        // successSynchronize marks it.
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        // The lock covers only the database call, because building the ContentValues touches no
        // shared state.
        synchronized (this) {

            return save(cv);
        }
    }

    /**
     * Adds up END_DATE minus START_DATE over every row and divides by the row count with long
     * integer division, so the result is truncated. For example, rows 0–3000 and 0–4000 give 7000
     * / 2 = 3500. An empty table returns 0.
     */
    public long getEverageWrokoutDuration() {

        final String[] columns = new String[]{"START_DATE",
                "END_DATE"};

        final Cursor cursor;

        synchronized (this) {

            cursor = getCursor(columns, null, null);
        }

        Long duration = 0L;

        try {

            int length = 0;

            if (cursor.moveToFirst()) {

                final int colStartDate = cursor.getColumnIndex("START_DATE");
                final int colEndDate = cursor.getColumnIndex("END_DATE");

                // length is set only when the cursor has rows, so it stays 0 for an empty table
                // and the division below is skipped.
                length = cursor.getCount();

                while (!cursor.isAfterLast()) {

                    long startDate = cursor.getLong(colStartDate);
                    long endDate = cursor.getLong(colEndDate);

                    duration += endDate - startDate;

                    cursor.moveToNext();
                }
            }

            // Guards against dividing by zero when there are no rows.
            if (length != 0) {

                duration = duration / length;
            }
        }
        finally {
            // Closing in finally releases the cursor even if reading a column throws.
            cursor.close();
        }

        return duration;
    }

    /**
     * Finds the _id of the session for workoutId with the latest START_DATE, leaving out the row
     * statisticId. Under SQLite's rule for max() aggregates, the bare ts._id column takes its
     * value from the row that holds the maximum. Both ids are numbers appended straight into the
     * SQL text.
     */
    public Integer getIdLastStatisticForWorkout(final Integer workoutId, final int statisticId) {

        final StringBuilder query = new StringBuilder();

        // The quoted alias names the result column _id, which is what getColumnIndex looks up
        // below.
        query.append("select max(ts.").append("START_DATE").append(")")
                .append(", ts.").append("_id").append(" '").append("_id").append("'")
                .append(" from ").append(TABLE_NAME).append(" ts")
                .append(" where ts.").append("TRAINING_ID").append("=").append(workoutId)
                .append(" and ts.").append("_id").append("!=").append(statisticId);

        final Cursor cursor;

        synchronized (this) {

            cursor = rawQuery(query.toString());
        }

        try {

            // An aggregate query with no GROUP BY still yields one row even when nothing matches,
            // and in that case both of its columns are NULL.
            if (!cursor.moveToFirst()) {
                return null;
            }

            final int colWorkoutId = cursor.getColumnIndex("_id");

            return cursor.getInt(colWorkoutId);
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Joins the sessions to TRAININGS and COMPLEX_TRAINING on the training id and takes the joined
     * row with the latest START_DATE, again through SQLite's bare-column rule for max(). It
     * returns a Workout built from that training's id, its name (localized if present) and
     * COMPLEX_TRAINING.PROCESS, which is aliased as trainingOrder.
     */
    public IWorkout getLastWorkout(final Location location) {
        final StringBuilder query = new StringBuilder();

        query.append("select max(ts.").append("START_DATE").append(")")
                .append(", t.").append("_id").append(" '").append("_id").append("'")
                .append(", t.").append("NAME").append(" '").append("NAME").append("'")
                .append(", t.").append("NAME_" + location.name()).append(" '").append("NAME_" + location.name()).append("'")
                .append(", pw.").append("PROCESS").append(" 'trainingOrder'")
                .append(" from ").append(TABLE_NAME).append(" ts")
                .append(", ").append("TRAININGS").append(" t")
                .append(", ").append("COMPLEX_TRAINING").append(" pw")
                .append(" where t.").append("_id").append("=ts.").append("TRAINING_ID")
                .append(" and pw.").append("TRAINING_ID").append("=ts.").append("TRAINING_ID");

        final Workout workout;

        final Cursor cursor;

        synchronized (this) {

            cursor = rawQuery(query.toString());

            workout = null;
        }

        try {
            if (cursor.moveToFirst()) {

                final int colId = cursor.getColumnIndex("_id");
                final int colName = cursor.getColumnIndex("NAME");
                final int colLocName = cursor.getColumnIndex("NAME_" + location.name());
                final int colProcess = cursor.getColumnIndex("trainingOrder");

                final int id = cursor.getInt(colId);

                // The localized name is preferred, and the plain NAME is used only when it is null
                // or empty.
                String name = cursor.getString(colLocName);

                if (StringUtils.isEmpty(name)) {

                    name = cursor.getString(colName);
                }

                final int order = cursor.getInt(colProcess);

                // A Workout is built only when one of the two names is non-empty. Otherwise the
                // method falls through and returns null, the same as when there is no row.
                if (!StringUtils.isEmpty(name)) {

                    return new Workout(id, name, order);
                }
            }
        }
        finally {

            cursor.close();
        }

        return workout;
    }

    /**
     * Returns the latest START_DATE across all sessions in milliseconds, or null when the cursor
     * has no row.
     */
    public Long getMaxTime() {

        final StringBuilder query = new StringBuilder();

        // The alias gives the max() column the name START_DATE so the lookup below can find it.
        query.append("select max(").append("START_DATE").append(") '").append("START_DATE").append("'")
                .append(" from ").append(TABLE_NAME);

        final Long lastTime;

        final Cursor cursor;

        synchronized (this) {

            cursor = rawQuery(query.toString());

            lastTime = null;
        }

        try {

            if (cursor.moveToFirst()) {
                final int colLastTime = cursor.getColumnIndex("START_DATE");

                return cursor.getLong(colLastTime);
            }
        }
        finally {

            cursor.close();
        }

        return lastTime;
    }

    /**
     * Loads every session whose SYCHRONIZE flag is 0 and returns them in cursor order. When
     * nothing is pending it returns an empty list, never null.
     */
    public List<WorkoutStatistic> getNotSyncWorkoutStatistic() {

        final Cursor cursor;

        synchronized (this) {

            // Passing null columns selects every column, and all seven are read below.
            cursor = getCursor(null, "SYCHRONIZE=0", null);
        }

        final List<WorkoutStatistic> statistic = new ArrayList<WorkoutStatistic>();

        try {

            if (cursor.moveToFirst()) {

                final int colTraining = cursor.getColumnIndex("TRAINING_ID");
                final int colStartDate = cursor.getColumnIndex("START_DATE");
                final int colEndDate = cursor.getColumnIndex("END_DATE");
                final int colSync = cursor.getColumnIndex("SYCHRONIZE");
                final int colModificationDate = cursor.getColumnIndex("MODIFICATION_DATE");
                final int colText = cursor.getColumnIndex("text");
                final int colId = cursor.getColumnIndex("_id");

                while (!cursor.isAfterLast()) {
                    final int id = cursor.getInt(colId);

                    final int trainingId = cursor.getInt(colTraining);

                    final Date startDate = new Date(cursor.getLong(colStartDate));

                    final Date endDate = new Date(cursor.getLong(colEndDate));

                    // The flag is stored as 0 or 1, and only 1 reads as true, so rows from this
                    // query always carry false.
                    final boolean sync = cursor.getInt(colSync) == 1;

                    final Date modificationDate = new Date(cursor.getLong(colModificationDate));

                    final String text = cursor.getString(colText);

                    final WorkoutStatistic item = new WorkoutStatistic(id, trainingId, startDate, endDate, sync,
                            modificationDate, text);

                    statistic.add(item);

                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return statistic;
    }

    /**
     * Returns the START_DATE of session id, or null when no row has that id.
     */
    public Date getStartDateById(final Integer id) {

        final Date date = null;

        final Cursor cursor;

        synchronized (this) {

            // The id is concatenated into the where clause, so a null Integer becomes the text
            // null and matches no row.
            cursor = getCursor(new String[]{"START_DATE"}, "_id=" + id, null);
        }

        try {
            if (!cursor.moveToFirst()) {
                return date;
            }

            final int colStartDate = cursor.getColumnIndex("START_DATE");

            return new Date(cursor.getLong(colStartDate));
        }
        finally {

            cursor.close();
        }
    }

    /**
     * Adds up END_DATE minus START_DATE over every session and returns the total in milliseconds,
     * or 0 for an empty table. Rows 0–3000 and 0–4000 give 7000.
     */
    public long getSumWorkoutDuration() {

        final String[] columns = new String[]{"START_DATE",
                "END_DATE"};

        final Cursor cursor;

        synchronized (this) {

            cursor = getCursor(columns, null, null);
        }

        Long duration = 0L;

        try {

            if (cursor.moveToFirst()) {

                final int colStartDate = cursor.getColumnIndex("START_DATE");
                final int colEndDate = cursor.getColumnIndex("END_DATE");

                while (!cursor.isAfterLast()) {

                    long startDate = cursor.getLong(colStartDate);
                    long endDate = cursor.getLong(colEndDate);

                    duration += endDate - startDate;

                    cursor.moveToNext();
                }
            }
        }
        finally {

            cursor.close();
        }

        return duration;
    }

    /**
     * Loads one session by primary key, or returns null when no row has that id.
     */
    public WorkoutStatistic getWorkoutStatisticById(final int id) {

        final Cursor cursor;

        synchronized (this) {

            cursor = getCursor(null, "_id=" + id, null);
        }

        try {

            if (!cursor.moveToFirst()) {
                return null;
            }

            final int colTraining = cursor.getColumnIndex("TRAINING_ID");
            final int colStartDate = cursor.getColumnIndex("START_DATE");
            final int colEndDate = cursor.getColumnIndex("END_DATE");
            final int colSync = cursor.getColumnIndex("SYCHRONIZE");
            final int colModificationDate = cursor.getColumnIndex("MODIFICATION_DATE");
            final int colText = cursor.getColumnIndex("text");

            final int trainingId = cursor.getInt(colTraining);

            final Date startDate = new Date(cursor.getLong(colStartDate));

            final Date endDate = new Date(cursor.getLong(colEndDate));

            final boolean sync = cursor.getInt(colSync) == 1;

            final Date modificationDate = new Date(cursor.getLong(colModificationDate));

            final String text = cursor.getString(colText);

            // The id passed in is reused for the object instead of being read back from the
            // cursor, since the where clause fixed it.
            return new WorkoutStatistic(id, trainingId, startDate, endDate, sync, modificationDate,
                    text);
        }
        finally {

            cursor.close();
        }
    }

    /**
     * Builds a display record for one session, holding the complex name, the training name, the
     * start and end dates and the duration. It joins COMPLEXES through COMPLEX_TRAINING, so a
     * training that belongs to several complexes produces several rows. Only the first row is
     * used, and because every row shares the same START_DATE the DESC order does not decide which
     * complex name is returned. It returns null when the join finds nothing.
     */
    public WorkoutStatisticHelper getWorkoutStatisticHelper(final int statisticId, final Location location) {

        final StringBuilder query = new StringBuilder();

        query
                .append("select ct.").append("NAME").append(" 'complex_name'")
                .append(", ct.").append("NAME_" + location.name()).append(" 'complex_nameLoc'")
                .append(", tt.").append("NAME").append(" 'training_name'")
                .append(", tt.").append("NAME_" + location.name()).append(" 'training_nameLoc'")
                .append(", ts.").append("_id")
                .append(", ts.").append("START_DATE")
                .append(", ts.").append("END_DATE")
                .append(" from ")
                .append("COMPLEXES").append(" ct")
                .append(", ").append("TRAININGS").append(" tt")
                .append(", ").append("COMPLEX_TRAINING").append(" ctt")
                .append(", ").append("TRAINING_STATISTICS_PARENT").append(" ts")
                .append(" where ts.").append("_id").append("=").append(statisticId)
                .append(" and ctt.").append("TRAINING_ID").append("=ts.").append("TRAINING_ID")
                .append(" and ct.").append("_id").append("=ctt.").append("COMPLEX_ID")
                .append(" and tt.").append("_id").append("=ts.").append("TRAINING_ID")
                .append(" order by ts.").append("START_DATE").append(" DESC");

        final Cursor cursor;

        synchronized (this) {

            cursor = rawQuery(query.toString());
        }

        try {

            if (!cursor.moveToFirst()) {
                return null;
            }

            final int colComplexName = cursor.getColumnIndex("complex_name");
            final int colComplexNameLoc = cursor.getColumnIndex("complex_nameLoc");
            final int colTrainingName = cursor.getColumnIndex("training_name");
            final int colTrainingNameLoc = cursor.getColumnIndex("training_nameLoc");
            final int colTrainingId = cursor.getColumnIndex("_id");
            final int colStartDate = cursor.getColumnIndex("START_DATE");
            final int colEndDate = cursor.getColumnIndex("END_DATE");

            if (cursor.isAfterLast()) {
                return null;
            }

            // Each name falls back from the localized column to the plain NAME column when the
            // localized value is empty.
            String complexName = cursor.getString(colComplexNameLoc);

            if (StringUtils.isEmpty(complexName)) {

                complexName = cursor.getString(colComplexName);
            }

            String trainingName = cursor.getString(colTrainingNameLoc);

            if (StringUtils.isEmpty(trainingName)) {

                trainingName = cursor.getString(colTrainingName);
            }

            // Despite its name, this value is the session's own _id (ts._id), not the training id.
            final int tsTrainingId = cursor.getInt(colTrainingId);

            final long startDate = cursor.getLong(colStartDate);
            final Date sDate = new Date(startDate);
            final long endDate = cursor.getLong(colEndDate);
            final Date eDate = new Date(endDate);

            // The duration is END_DATE minus START_DATE in milliseconds, cast to int. An int holds
            // about 24.8 days of milliseconds, and longer spans wrap around.
            return new WorkoutStatisticHelper(tsTrainingId, complexName, trainingName, sDate, eDate,
                    (int) (endDate - startDate));
        }
        finally {

            cursor.close();
        }
    }

    /**
     * Returns display records for sessions whose START_DATE lies between the two dates, inclusive
     * at both ends and compared in milliseconds, newest first. It returns null rather than an
     * empty list when nothing matches.
     */
    public List<WorkoutStatisticHelper> getWorkoutStatisticsForPeriod(final Date startDate, final Date endDate,
                                                                      final Location location) {

        final StringBuilder query = new StringBuilder();

        query
                .append("select ct.").append("NAME").append(" 'complex_name'")
                .append(", ct.").append("NAME_" + location.name()).append(" 'complex_nameLoc'")
                .append(", tt.").append("NAME").append(" 'training_name'")
                .append(", tt.").append("NAME_" + location.name()).append(" 'training_nameLoc'")
                .append(", ts.").append("_id")
                .append(", ts.").append("START_DATE")
                .append(", ts.").append("END_DATE")
                .append(" from ")
                .append("COMPLEXES").append(" ct")
                .append(", ").append("TRAININGS").append(" tt")
                .append(", ").append("COMPLEX_TRAINING").append(" ctt")
                .append(", ").append("TRAINING_STATISTICS_PARENT").append(" ts")
                .append(" where ts.").append("START_DATE").append(" between ").append(startDate.getTime())
                .append(" and ").append(endDate.getTime())
                .append(" and ctt.").append("TRAINING_ID").append("=ts.").append("TRAINING_ID")
                .append(" and ct.").append("_id").append("=ctt.").append("COMPLEX_ID")
                .append(" and tt.").append("_id").append("=ts.").append("TRAINING_ID")
                .append(" order by ts.").append("START_DATE").append(" DESC");

        final Cursor cursor;

        // The list stays null until the cursor proves there is at least one row, and that null is
        // what callers get for an empty period.
        List<WorkoutStatisticHelper> statistic;

        synchronized (this) {

            cursor = rawQuery(query.toString());

            statistic = null;
        }

        try {

            if (!cursor.moveToFirst()) {
                return statistic;
            }

            final int colComplexName = cursor.getColumnIndex("complex_name");
            final int colComplexNameLoc = cursor.getColumnIndex("complex_nameLoc");
            final int colTrainingName = cursor.getColumnIndex("training_name");
            final int colTrainingNameLoc = cursor.getColumnIndex("training_nameLoc");
            final int colTrainingId = cursor.getColumnIndex("_id");
            final int colStartDate = cursor.getColumnIndex("START_DATE");
            final int colEndDate = cursor.getColumnIndex("END_DATE");

            statistic = new ArrayList<WorkoutStatisticHelper>();

            // A session whose training belongs to more than one complex appears once per complex,
            // each time with a different complex name.
            while (!cursor.isAfterLast()) {

                String complexName = cursor.getString(colComplexNameLoc);

                if (StringUtils.isEmpty(complexName)) {

                    complexName = cursor.getString(colComplexName);
                }

                String trainingName = cursor.getString(colTrainingNameLoc);

                if (StringUtils.isEmpty(trainingName)) {

                    trainingName = cursor.getString(colTrainingName);
                }

                final int tsTrainingId = cursor.getInt(colTrainingId);

                final long startTime = cursor.getLong(colStartDate);
                final Date sDate = new Date(startTime);
                final long endTime = cursor.getLong(colEndDate);
                final Date eDate = new Date(endTime);

                // As in getWorkoutStatisticHelper, the first argument is the session _id and the
                // duration is an int count of milliseconds.
                final WorkoutStatisticHelper item = new WorkoutStatisticHelper(tsTrainingId, complexName,
                        trainingName,
                        sDate, eDate, (int) (endTime - startTime));

                statistic.add(item);

                cursor.moveToNext();
            }
        }
        finally {

            cursor.close();
        }

        return statistic;
    }

    /**
     * Writes every column of the session, including its explicit _id, through BaseDao.save. The
     * sync argument chooses a flag of 1 or 0, and a missing modification date is replaced with the
     * current time.
     */
    public void save(final WorkoutStatistic s, final boolean sync) {

        final ContentValues cv = new ContentValues();
        cv.put("_id", s.getId());
        cv.put("TRAINING_ID", s.getWorkoutId());
        cv.put("START_DATE", s.getStartDate().getTime());
        cv.put("END_DATE", s.getEndDate().getTime());
        cv.put("text", s.getText());
        cv.put("SYCHRONIZE", sync ? 1 : 0);
        cv.put("MODIFICATION_DATE", s.getModificationDate() == null ? new Date().getTime()
                : s.getModificationDate().getTime());

        synchronized (this) {

            save(cv);
        }
    }

    /**
     * Sets only the flag to 1 and leaves MODIFICATION_DATE unchanged, so marking a row
     * synchronized is not recorded as an edit.
     */
    public void successSynchronize(final WorkoutStatistic stat) {

        final ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 1);

        synchronized (this) {

            update(cv, "_id=" + String.valueOf(stat.getId()));
        }
    }

    /**
     * Rewrites all columns except _id, which becomes the where clause instead. The flag and
     * modification-date rules are the same as in save.
     */
    public void update(final WorkoutStatistic s, final boolean sync) {

        final ContentValues cv = new ContentValues();
        cv.put("TRAINING_ID", s.getWorkoutId());
        cv.put("START_DATE", s.getStartDate().getTime());
        cv.put("END_DATE", s.getEndDate().getTime());
        cv.put("text", s.getText());
        cv.put("SYCHRONIZE", sync ? 1 : 0);
        cv.put("MODIFICATION_DATE", s.getModificationDate() == null ? new Date().getTime()
                : s.getModificationDate().getTime());

        synchronized (this) {

            update(cv, "_id=" + String.valueOf(s.getId()));
        }
    }

    /**
     * Changes only the end time, sets the flag back to 0 and stamps MODIFICATION_DATE, so the
     * edited row comes back in getNotSyncWorkoutStatistic.
     */
    public void updateEndDate(final int statisticId, final Date date) {

        final ContentValues cv = new ContentValues();
        cv.put("END_DATE", date.getTime());
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {

            update(cv, "_id=" + statisticId);
        }
    }

    /**
     * Changes only the start time, with the same unsynchronize and timestamp steps as
     * updateEndDate.
     */
    public void updateStartDate(final int statisticId, final Date date) {

        final ContentValues cv = new ContentValues();
        cv.put("START_DATE", date.getTime());
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {

            update(cv, "_id=" + statisticId);
        }
    }

    /**
     * Creates the table and its index with IF NOT EXISTS, so running this again on an existing
     * database changes nothing. A column added here will not reach an existing table.
     */
    @Override
    protected void setUp() {

        final StringBuilder query = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_NAME)
                .append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(", ").append("TRAINING_ID").append(" INTEGER")
                .append(", ").append("START_DATE").append(" INTEGER")
                .append(", ").append("END_DATE").append(" INTEGER")
                .append(", ").append("text").append(" TEXT")
                .append(", ").append("MODIFICATION_DATE").append(" INTEGER")
                .append(", ").append("SYCHRONIZE").append(" BOOLEAN")
                .append(")");

        synchronized (this) {

            executeSQL(query.toString());
        }

        final StringBuilder indexSql = new StringBuilder();

        // Index names share one namespace per SQLite database, so another index already named
        // TRAINING would make this statement a silent no-op. The index serves the TRAINING_ID
        // lookups and joins above.
        indexSql.append("CREATE INDEX IF NOT EXISTS TRAINING")
                .append(" ON ").append(TABLE_NAME)
                .append(" (").append("TRAINING_ID")
                .append(")");

        synchronized (this) {

            executeSQL(indexSql.toString());
        }

    }
}
