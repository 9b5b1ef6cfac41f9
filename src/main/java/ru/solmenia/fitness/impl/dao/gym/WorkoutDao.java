/*
 * Stores workouts in the TRAININGS table and turns rows into Workout and WorkoutForSync objects.
 * Each row holds a base NAME, one name column per Location, a HIDDEN flag, a MODIFICATION_DATE in
 * epoch milliseconds and a SYCHRONIZE flag. Local writes (create, save(IWorkout) and update with
 * isSynchronized false) store SYCHRONIZE as 0, and getNotSyncWorkouts selects exactly those rows.
 * Writes built from WorkoutForSync objects store 1 and keep the incoming date. Every database call
 * here runs while holding this instance's monitor, so calls through the same DAO do not
 * interleave.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Workout;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class WorkoutDao extends BaseDao<IWorkout> {

    public WorkoutDao(Context context) {
        // Binds the DAO to the TRAININGS table; the column names used below must match those
        // created in setUp.
        super(context, "TRAININGS");
    }

    /**
     * Inserts a new local workout with its base name and both localized names. The row is not
     * hidden, is unsynchronized and is stamped with the current time; the method returns whatever
     * BaseDao.save gives for the insert.
     */
    public long create(SharedWorkout workout) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", workout.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), workout.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN.name(), workout.getNameRus());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", (new Date()).getTime());
        synchronized (this) {
            return super.save(cv);
        }
    }

    /**
     * Inserts a workout with only a base name, leaving the localized columns unset. The returned
     * long id is narrowed to int for the Workout, e.g. 42L becomes 42.
     */
    public IWorkout create(String name) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", name);
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", (new Date()).getTime());
        Long id;
        synchronized (this) {
            id = super.save(cv);
        }

        return new Workout(id.intValue(), name, 0);
    }

    /**
     * Looks up one row by primary key and returns null when none matches. The name comes from the
     * column for the requested location, e.g. Location.ENGLISH reads NAME_ENGLISH. It falls back
     * to NAME when that value is empty.
     */
    public IWorkout getById(int id, Location location) {
        StringBuilder filter = new StringBuilder();
        filter.append("_id").append("=").append(id);
        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, filter.toString(), null);
        }

        // The finally block closes the cursor on both the null return and the normal return.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int nameIdx = cursor.getColumnIndex("NAME");
            int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
            int idIdx = cursor.getColumnIndex("_id");
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationDateIdx = cursor.getColumnIndex("MODIFICATION_DATE");

            String name = cursor.getString(nameLocIdx);
            if (StringUtils.isEmpty(name))
                name = cursor.getString(nameIdx);

            int mId = cursor.getInt(idIdx);
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modTime = cursor.getLong(modificationDateIdx);

            return new Workout(mId, name, removed, new Date(modTime), 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Does the same lookup as the Location overload, but always returns the base NAME with no
     * localized fallback.
     */
    public IWorkout getById(long id) {
        StringBuilder filter = new StringBuilder();
        filter.append("_id").append("=").append(id);
        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, filter.toString(), null);
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int nameIdx = cursor.getColumnIndex("NAME");
            int nameEngIdx = cursor.getColumnIndex("NAME_" + Location.ENGLISH.name());
            int nameRusIdx = cursor.getColumnIndex("NAME_" + Location.RUSSIAN.name());
            int idIdx = cursor.getColumnIndex("_id");
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationDateIdx = cursor.getColumnIndex("MODIFICATION_DATE");

            String name = cursor.getString(nameIdx);
            cursor.getString(nameEngIdx);
            cursor.getString(nameRusIdx);
            int mId = cursor.getInt(idIdx);
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modTime = cursor.getLong(modificationDateIdx);

            return new Workout(mId, name, removed, new Date(modTime), 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Collects every row with SYCHRONIZE 0, hidden ones included, as WorkoutForSync objects
     * carrying all three names. Returns an empty list when no row matches.
     */
    public List<WorkoutForSync> getNotSyncWorkouts() {
        List<WorkoutForSync> workouts = new ArrayList<WorkoutForSync>();
        StringBuilder filter = new StringBuilder();
        filter.append("SYCHRONIZE").append("=0");
        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, filter.toString(), null);
        }
        try {
            if (cursor.moveToFirst()) {
                // Column indexes are resolved once before the loop, since they are the same for
                // every row.
                int nameIdx = cursor.getColumnIndex("NAME");
                int nameEngIdx = cursor.getColumnIndex("NAME_" + Location.ENGLISH.name());
                int nameRusIdx = cursor.getColumnIndex("NAME_" + Location.RUSSIAN.name());
                int idIdx = cursor.getColumnIndex("_id");
                int removedIdx = cursor.getColumnIndex("HIDDEN");
                int modificationDateIdx = cursor.getColumnIndex("MODIFICATION_DATE");

                while (!cursor.isAfterLast()) {
                    String nameEng = cursor.getString(nameEngIdx);
                    String nameRus = cursor.getString(nameRusIdx);
                    String name = cursor.getString(nameIdx);
                    int id = cursor.getInt(idIdx);
                    boolean removed = cursor.getInt(removedIdx) == 1;
                    long modTime = cursor.getLong(modificationDateIdx);

                    WorkoutForSync workout =
                            new WorkoutForSync(id, name, nameRus, nameEng, removed, new Date(modTime));
                    workouts.add(workout);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return workouts;
    }

    /**
     * Returns the row with the given id in sync form, or null if there is none. The cursor is
     * closed before either result leaves the method.
     */
    public WorkoutForSync getWorkoutForSyncById(int workoutId) {
        StringBuilder filter = new StringBuilder();
        filter.append("_id").append("=").append(workoutId);
        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, filter.toString(), null);
        }

        try {
            if (cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex("NAME");
                int nameEngIdx = cursor.getColumnIndex("NAME_" + Location.ENGLISH.name());
                int nameRusIdx = cursor.getColumnIndex("NAME_" + Location.RUSSIAN.name());
                int idIdx = cursor.getColumnIndex("_id");
                int removedIdx = cursor.getColumnIndex("HIDDEN");
                int modificationDateIdx = cursor.getColumnIndex("MODIFICATION_DATE");

                String nameEng = cursor.getString(nameEngIdx);
                String nameRus = cursor.getString(nameRusIdx);
                String name = cursor.getString(nameIdx);
                int id = cursor.getInt(idIdx);
                boolean removed = cursor.getInt(removedIdx) == 1;
                long modTime = cursor.getLong(modificationDateIdx);

                return new WorkoutForSync(id, name, nameRus, nameEng, removed, new Date(modTime));
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Writes the workout under its own id with the current time. It resets HIDDEN and SYCHRONIZE
     * to 0, so getNotSyncWorkouts picks the row up again. Localized names are not written.
     */
    public long save(IWorkout workout) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", workout.getName());
        cv.put("_id", workout.getId());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", (new Date()).getTime());
        synchronized (this) {
            return super.save(cv);
        }
    }

    /**
     * Stores a workout received in sync form. It keeps the workout's id, names, removed flag and
     * modification date, and marks the row synchronized so getNotSyncWorkouts skips it.
     */
    public void save(WorkoutForSync training) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", training.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), training.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN.name(), training.getNameRus());
        cv.put("_id", training.getId());
        cv.put("SYCHRONIZE", 1);
        cv.put("HIDDEN", training.isRemoved() ? 1 : 0);
        cv.put("MODIFICATION_DATE", training.getModificationDate().getTime());
        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Saves the whole list inside one transaction. The synchronized block in save(IWorkout)
     * re-enters the monitor already held here, which Java allows, so the loop does not block
     * itself.
     */
    public void saveAll(List<IWorkout> workouts) {
        synchronized (this) {
            openTransaction();
            for (IWorkout workout : workouts) {
                save(workout);
            }
            closeSuccessTransaction();
        }
    }

    @Override
    protected void setUp() {
        StringBuilder query = new StringBuilder();
        // IF NOT EXISTS leaves an existing table as it is, so repeated setUp calls do not fail.
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("SYCHRONIZE").append(" BOOLEAN, ");
        query.append("NAME").append(" VARCHAR(255), ");
        query.append("NAME_" + Location.ENGLISH.name()).append(" VARCHAR(255), ");
        query.append("NAME_" + Location.RUSSIAN.name()).append(" VARCHAR(255), ");
        query.append("MODIFICATION_DATE").append(" INTEGER, ");
        query.append("HIDDEN").append(" BOOLEAN");
        query.append(")");
        synchronized (this) {
            super.executeSQL(query.toString());
        }
    }

    /**
     * Updates the row whose _id equals the workout's id. Both localized name columns are
     * overwritten with empty strings, so getById(int, Location) falls back to the edited NAME.
     * With isSynchronized true, the workout's own date is kept and the row is marked synchronized.
     * With false, the date becomes now and the row is queued for sync.
     */
    public long update(IWorkout workout, boolean isSynchronized) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", workout.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), "");
        cv.put("NAME_" + Location.RUSSIAN.name(), "");
        cv.put("HIDDEN", workout.isRemoved() ? 1 : 0);
        cv.put("SYCHRONIZE", isSynchronized ? 1 : 0);
        cv.put("MODIFICATION_DATE", isSynchronized ? workout.getModificationDate().getTime() : new Date().getTime());

        synchronized (this) {
            return super.update(cv, "_id=" + String.valueOf(workout.getId()));
        }
    }

    /**
     * Overwrites the row with a synced version, including both localized names and the incoming
     * date, and marks it synchronized; the update result is discarded.
     */
    public void update(WorkoutForSync workout) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", workout.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), workout.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN.name(), workout.getNameRus());
        cv.put("HIDDEN", workout.isRemoved() ? 1 : 0);
        cv.put("SYCHRONIZE", 1);
        cv.put("MODIFICATION_DATE", workout.getModificationDate().getTime());
        synchronized (this) {
            super.update(cv, "_id=" + workout.getId());
        }
    }
}
