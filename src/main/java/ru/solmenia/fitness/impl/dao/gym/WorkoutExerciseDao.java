/*
 * Stores the links between workouts and exercises in the TRAINING_GYMNASTICS table. Each row holds
 * one placement of an exercise: its position (PROCESS), a superset flag with the member position
 * inside the superset, a HIDDEN soft-delete flag, a SYCHRONIZE flag and a modification time. Local
 * writes clear SYCHRONIZE so getNotSyncWorkoutExercises picks those rows up, while writes built
 * from WorkoutExerciseForSync objects and successSynchronize set it to 1. Readers join GYMNASTICS
 * and MUSCLE_GROUP, and for single lookups also TRAININGS and COMPLEX_TRAINING, to build
 * WorkoutExercise objects with names for the requested Location. Database calls are made inside
 * synchronized blocks, while cursors are read after leaving them and are closed in finally blocks.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Exercise;
import ru.solmenia.fitness.impl.domain.gym.Workout;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

/**
 * DAO bound to the TRAINING_GYMNASTICS table through BaseDao, which supplies TABLE_NAME and the
 * save, update, rawQuery, getCursor, executeSQL and transaction helpers used below.
 */
public class WorkoutExerciseDao extends BaseDao {

    /**
     * Column positions cached by setIndexes and read only in getNotSyncWorkoutExercises. Because
     * they are instance fields, they hold the positions of whichever cursor was last passed to
     * setIndexes, so they must be filled from the same cursor before its rows are read.
     */
    private Integer exerciseIdIdx;
    private Integer workoutIdIdx;
    private Integer orderIdx;
    private Integer removedIdx;

    public WorkoutExerciseDao(Context context) {
        // The table name passed here becomes TABLE_NAME for every statement this class builds.
        super(context, "TRAINING_GYMNASTICS");
    }

    /**
     * Schema upgrade that adds the SUPERSET flag to a table created before that column existed.
     * SQLite rejects adding a column that is already present, and setUp's CREATE TABLE already
     * includes this column, so this must run only against tables that lack it.
     */
    public void addSupersetBooleanColumn() {
        StringBuilder query = new StringBuilder();
        query.append("alter table ").append(TABLE_NAME);
        query.append(" add ").append("SUPERSET").append(" BOOLEAN");
        synchronized (this) {
            executeSQL(query.toString());
        }
    }

    /**
     * Companion upgrade for SUPERSET_ORDER with the same rule: run it only on tables without the
     * column, because setUp already creates it for new tables.
     */
    public void addSupersetColumn() {
        StringBuilder query = new StringBuilder();
        query.append("alter table ").append(TABLE_NAME);
        query.append(" add ").append("SUPERSET_ORDER").append(" integer");
        synchronized (this) {
            executeSQL(query.toString());
        }
    }

    /**
     * Places a standalone (non-superset) exercise into a workout at position order and returns the
     * row id. Before inserting, it looks for a hidden standalone row for the same workout and
     * exercise. If one exists, that row is rewritten with the new order and hidden flag, so
     * re-adding a removed exercise revives its old id instead of adding a second row. Example: a
     * hidden row with _id 7 is found, is updated with PROCESS=order and HIDDEN=0 when hidden is
     * false, and 7 is returned.
     */
    public long create(IWorkout workout, IExercise exercise, int order, boolean hidden) {
        Integer id = getIdByWorkoutAndExercise(workout, exercise, true);

        ContentValues cv = new ContentValues();
        cv.put("TRAINING_ID", workout.getId());
        cv.put("GYMNASTIC_ID", exercise.getId());
        cv.put("PROCESS", order);
        // SYCHRONIZE 0 queues the row for getNotSyncWorkoutExercises. SUPERSET and SUPERSET_ORDER
        // are reset to 0, because this path only creates standalone entries, even when it revives
        // a row.
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", hidden ? 1 : 0);
        cv.put("SUPERSET", 0);
        cv.put("SUPERSET_ORDER", 0);
        // Modification time is stored as epoch milliseconds; the readers fetch it with getLong and
        // wrap it back in a Date.
        cv.put("MODIFICATION_DATE", new Date().getTime());

        long rowId;
        synchronized (this) {
            // A revived row keeps its id, so the returned value is that id rather than a fresh
            // insert result.
            if (id != null) {
                update(cv, "_id=" + id);
                rowId = id;
            } else {
                rowId = save(cv);
            }
        }
        return rowId;
    }

    /**
     * Adds one member of a superset. SUPERSET is 1 and superOrder is the member's position inside
     * the group, while order is shared by the whole group; getExercises relies on that shared
     * order to merge the members into one entry. Unlike the standalone create, it calls save
     * directly and does not look for a hidden row to reuse.
     */
    public long create(IWorkout workout, IExercise exercise, int order, int superOrder, boolean hidden) {
        ContentValues cv = new ContentValues();
        cv.put("TRAINING_ID", workout.getId());
        cv.put("GYMNASTIC_ID", exercise.getId());
        cv.put("PROCESS", order);
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", hidden ? 1 : 0);
        cv.put("SUPERSET", 1);
        cv.put("SUPERSET_ORDER", superOrder);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            return super.save(cv);
        }
    }

    /**
     * Inserts a visible standalone row whose position comes from the Gymnastic's own order. It
     * returns nothing and is the per-item step of saveAll.
     */
    public void create(IWorkout workout, IWorkout.Gymnastic exercise) {
        ContentValues cv = new ContentValues();
        cv.put("TRAINING_ID", workout.getId());
        cv.put("GYMNASTIC_ID", exercise.getId());
        cv.put("PROCESS", exercise.getOrder());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("SUPERSET", 0);
        cv.put("SUPERSET_ORDER", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Stores a row received from synchronization under its own _id, so local and remote rows share
     * ids. SYCHRONIZE is written as 1 so the row is not queued again, the removed flag maps to
     * HIDDEN, and a missing modification date is replaced with the current time.
     */
    public void create(WorkoutExerciseForSync workoutExercise) {
        ContentValues cv = new ContentValues();
        cv.put("_id", workoutExercise.getId());
        cv.put("TRAINING_ID", workoutExercise.getWorkoutId());
        cv.put("GYMNASTIC_ID", workoutExercise.getExerciseId());
        cv.put("PROCESS", workoutExercise.getOrder());
        cv.put("SYCHRONIZE", 1);
        cv.put("HIDDEN", workoutExercise.isRemoved() ? 1 : 0);
        cv.put("SUPERSET", !workoutExercise.isSuperset() ? 0 : 1);
        cv.put("SUPERSET_ORDER", workoutExercise.getSupersetOrder());
        cv.put("MODIFICATION_DATE", workoutExercise.getModificationDate() == null ?
                new Date().getTime() : workoutExercise.getModificationDate().getTime());


        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Marks every row as unsynchronized: the null filter makes the update cover the whole table,
     * so the next getNotSyncWorkoutExercises call returns all rows.
     */
    public void fillSynchronizeColumnFromTrainingsGymnastics() {
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 0);

        synchronized (this) {
            update(cv, null);
        }
    }

    /**
     * Loads one link row by its _id together with its exercise, muscle group and workout, or
     * returns null when nothing matches. The comma joins act as inner joins, so a link whose
     * exercise, workout, muscle group or COMPLEX_TRAINING entry is missing also yields null. If
     * the workout has several COMPLEX_TRAINING rows, only the first result row is used.
     */
    public WorkoutExercise getById(int id, Location location) {
        StringBuilder query = new StringBuilder();
        query.append("select g.").append("_id").append(" 'gymnasticId'");
        query.append(", g.").append("NAME");
        // Localized names come from columns named NAME_ followed by the Location constant's name,
        // so each Location value used here needs a matching column in GYMNASTICS, MUSCLE_GROUP and
        // TRAININGS.
        query.append(", g.").append("NAME_" + location.name());
        query.append(", g.").append("HIDDEN");
        query.append(", g.").append("MODIFICATION_DATE");
        query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
        query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
        query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
        query.append(", tg.").append("PROCESS");
        query.append(", tg.").append("SUPERSET_ORDER");
        query.append(", tg.").append("_id");
        query.append(", tg.").append("SUPERSET");
        // The link row's HIDDEN is aliased so it does not clash with the exercise's own HIDDEN
        // column. The plain HIDDEN feeds Exercise and the aliased one feeds WorkoutExercise.
        query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
        query.append(", t.").append("_id").append(" 'trainingId'");
        query.append(", t.").append("NAME").append(" 'trainingName'");
        query.append(", t.").append("NAME_" + location.name()).append(" 'trainingLocName'");
        query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
        query.append(" from ").append(TABLE_NAME).append(" tg");
        query.append(", ").append("GYMNASTICS").append(" g");
        query.append(", ").append("TRAININGS").append(" t");
        query.append(", ").append("COMPLEX_TRAINING").append(" pw");
        query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
        query.append(" where tg.").append("_id").append("=").append(id);
        query.append(" and g.").append("_id").append("=tg.").append("GYMNASTIC_ID");
        query.append(" and t.").append("_id").append("=tg.").append("TRAINING_ID");
        query.append(" and pw.").append("TRAINING_ID").append("=t.").append("_id");
        query.append(" and mGroup.").append("_id").append("=g.").append("MUSCLE_GROUP_ID");


        Cursor cursor;
        synchronized (this) {
            // The query runs under the lock, but rows are read after the lock is released. The
            // finally block closes the cursor on every path, including the early null return.
            cursor = super.rawQuery(query.toString());
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            int nameIdx = cursor.getColumnIndex("NAME");
            int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
            int exerciseIdIdx = cursor.getColumnIndex("gymnasticId");
            int muscleGroupIdIdx = cursor.getColumnIndex("muscleGroupId");
            int muscleGroupNameIdx = cursor.getColumnIndex("muscleGroupName");
            int muscleGroupNameLocIdx = cursor.getColumnIndex("muscleGroupName_" + location.name());
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int orderIdx = cursor.getColumnIndex("PROCESS");
            int superOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");
            int tExerciseRemovedIdx = cursor.getColumnIndex("tGymnasticRemoved");

            int workoutNameIdx = cursor.getColumnIndex("trainingName");
            int workoutLocNameIdx = cursor.getColumnIndex("trainingLocName");
            int workoutOrderIdx = cursor.getColumnIndex("trainingOrder");
            int workoutIdIdx = cursor.getColumnIndex("trainingId");

            // The localized name is preferred, and the plain NAME is used when StringUtils.isEmpty
            // reports the localized value empty. The same fallback is applied to the muscle group
            // name and the workout name.
            String name = cursor.getString(nameLocIdx);
            if (StringUtils.isEmpty(name)) {
                name = cursor.getString(nameIdx);
            }
            int exerciseId = cursor.getInt(exerciseIdIdx);
            int mGroupId = cursor.getInt(muscleGroupIdIdx);
            String gName = cursor.getString(muscleGroupNameLocIdx);
            if (StringUtils.isEmpty(gName)) {
                gName = cursor.getString(muscleGroupNameIdx);
            }
            // This is the exercise's own HIDDEN flag, distinct from tExerciseRemoved below, which
            // is the link row's flag.
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modificationTime = cursor.getLong(modificationIdx);
            IExercise gymnastic = new Exercise(exerciseId, name, mGroupId, gName, new Date(modificationTime), removed);


            int workoutId = cursor.getInt(workoutIdIdx);
            String workoutName = cursor.getString(workoutLocNameIdx);
            if (StringUtils.isEmpty(workoutName)) {
                workoutName = cursor.getString(workoutNameIdx);
            }
            int workoutOrder = cursor.getInt(workoutOrderIdx);
            IWorkout workout = new Workout(workoutId, workoutName, workoutOrder);

            int order = cursor.getInt(orderIdx);
            Integer superOrder = cursor.getInt(superOrderIdx);
            boolean tExerciseRemoved = cursor.getInt(tExerciseRemovedIdx) == 1;
            boolean superset = cursor.getInt(supersetIdx) == 1;


            // The requested id is used for the result, since the where clause pins tg._id to it.
            return new WorkoutExercise(id, workout, gymnastic, order, superOrder, tExerciseRemoved, superset);
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds the link for a workout, exercise and position, matching the Gymnastic's id and order.
     * Hidden rows and superset members are not excluded, and there is no ORDER BY, so when several
     * rows match (for example superset members with different SUPERSET_ORDER) the first row SQLite
     * returns is used. The caller's workout object is put into the result as is rather than
     * reloaded, which is why only GYMNASTICS and MUSCLE_GROUP are joined.
     */
    public WorkoutExercise getByWorkoutAndExercise(IWorkout workout, IWorkout.Gymnastic exercise, Location location) {
        StringBuilder query = new StringBuilder();
        query.append("select g.").append("_id").append(" 'gymnasticId'");
        query.append(", g.").append("NAME");
        query.append(", g.").append("NAME_" + location.name());
        query.append(", g.").append("HIDDEN");
        query.append(", g.").append("MODIFICATION_DATE");
        query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
        query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
        query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
        query.append(", tg.").append("PROCESS");
        query.append(", tg.").append("SUPERSET_ORDER");
        query.append(", tg.").append("_id");
        query.append(", tg.").append("SUPERSET");
        query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
        query.append(" from ").append(TABLE_NAME).append(" tg");
        query.append(", ").append("GYMNASTICS").append(" g ");
        query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
        query.append(" where tg.").append("TRAINING_ID").append("=").append(workout.getId());
        query.append(" and tg.").append("GYMNASTIC_ID").append("=").append(exercise.getId());
        query.append(" and tg.").append("PROCESS").append("=").append(exercise.getOrder());
        query.append(" and g.").append("_id").append("=tg.").append("GYMNASTIC_ID");
        query.append(" and mGroup.").append("_id").append("=g.").append("MUSCLE_GROUP_ID");


        Cursor cursor;
        synchronized (this) {
            cursor = super.rawQuery(query.toString());
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            int nameIdx = cursor.getColumnIndex("NAME");
            int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
            int gymnasticIdIdx = cursor.getColumnIndex("gymnasticId");
            // The unaliased _id is the link row's id, because the exercise id is selected under
            // the alias gymnasticId.
            int idIdx = cursor.getColumnIndex("_id");
            int muscleGroupIdIdx = cursor.getColumnIndex("muscleGroupId");
            int muscleGroupNameIdx = cursor.getColumnIndex("muscleGroupName");
            int muscleGroupNameLocIdx = cursor.getColumnIndex("muscleGroupName_" + location.name());
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int orderIdx = cursor.getColumnIndex("PROCESS");
            int superOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");
            int tGymnasticRemovedIdx = cursor.getColumnIndex("tGymnasticRemoved");


            if (cursor.isAfterLast()) {
                return null;
            }

            String name = cursor.getString(nameLocIdx);
            if (StringUtils.isEmpty(name)) {
                name = cursor.getString(nameIdx);
            }
            int gymnasticId = cursor.getInt(gymnasticIdIdx);
            int mGroupId = cursor.getInt(muscleGroupIdIdx);
            String gName = cursor.getString(muscleGroupNameLocIdx);
            if (StringUtils.isEmpty(gName)) {
                gName = cursor.getString(muscleGroupNameIdx);
            }
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modificationTime = cursor.getLong(modificationIdx);

            IExercise gymnastic = new Exercise(gymnasticId, name, mGroupId, gName, new Date(modificationTime), removed);

            int order = cursor.getInt(orderIdx);
            // SUPERSET_ORDER tells superset members apart; the standalone create methods write 0
            // here.
            Integer superOrder = cursor.getInt(superOrderIdx);
            int id = cursor.getInt(idIdx);
            boolean tGymnasticRemoved = cursor.getInt(tGymnasticRemovedIdx) == 1;
            boolean superset = cursor.getInt(supersetIdx) == 1;

            return new WorkoutExercise(id, workout, gymnastic, order, superOrder, tGymnasticRemoved, superset);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the _id of the row with exactly this workout, exercise, position and SUPERSET_ORDER,
     * or -1 when there is none. Hidden rows are not excluded. Standalone rows created by this
     * class carry SUPERSET_ORDER 0, so they are found with superOrder 0.
     */
    public int getByWorkoutAndExerciseAndOrder(int workoutId, int exerciseId, int order, int superOrder) {
        StringBuilder query = new StringBuilder();
        query.append("select we.").append("_id");
        query.append(" from ").append(TABLE_NAME).append(" we");
        query.append(" where we.").append("TRAINING_ID").append("=").append(workoutId);
        query.append(" and we.").append("GYMNASTIC_ID").append("=").append(exerciseId);
        query.append(" and we.").append("PROCESS").append("=").append(order);
        query.append(" and we.").append("SUPERSET_ORDER").append("=").append(superOrder);

        Cursor cursor;
        synchronized (this) {
            cursor = super.rawQuery(query.toString());
        }

        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            int idIdx = cursor.getColumnIndex("_id");
            return cursor.getInt(idIdx);
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists the visible entries of a workout in display order and folds superset members into one
     * entry. Rows are sorted by PROCESS and then SUPERSET_ORDER, so the members of one superset
     * arrive one after another, already in member order. An empty list, not null, comes back when
     * the workout has no visible rows.
     */
    public List<WorkoutExercise> getExercises(IWorkout workout, Location location) {

        StringBuilder query = new StringBuilder();
        query.append("select g.").append("_id").append(" 'gymnasticId'");
        query.append(", g.").append("NAME");
        query.append(", g.").append("NAME_" + location.name());
        query.append(", g.").append("HIDDEN");
        query.append(", g.").append("MODIFICATION_DATE");
        query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
        query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
        query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
        query.append(", tg.").append("PROCESS");
        query.append(", tg.").append("SUPERSET_ORDER");
        query.append(", tg.").append("_id");
        query.append(", tg.").append("SUPERSET");
        query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
        query.append(" from ").append(TABLE_NAME).append(" tg");
        query.append(", ").append("GYMNASTICS").append(" g");
        query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
        query.append(" where tg.").append("TRAINING_ID").append("=").append(workout.getId());
        query.append(" and g.").append("_id").append("=tg.").append("GYMNASTIC_ID");
        // Only visible links are listed. Hidden rows stay in the table and drop out of the result.
        query.append(" and tg.").append("HIDDEN").append("=0");
        query.append(" and mGroup.").append("_id").append("=g.").append("MUSCLE_GROUP_ID");
        query.append(" order by tg.").append("PROCESS").append(", tg.").append("SUPERSET_ORDER");

        Cursor cursor;
        synchronized (this) {
            cursor = super.rawQuery(query.toString());
        }
        List<WorkoutExercise> exercises = new ArrayList<WorkoutExercise>();
        try {
            if (!cursor.moveToFirst()) {
                return exercises;
            }

            int nameIdx = cursor.getColumnIndex("NAME");
            int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
            int exerciseIdIdx = cursor.getColumnIndex("gymnasticId");
            int idIdx = cursor.getColumnIndex("_id");
            int muscleGroupIdIdx = cursor.getColumnIndex("muscleGroupId");
            int muscleGroupNameIdx = cursor.getColumnIndex("muscleGroupName");
            int muscleGroupNameLocIdx = cursor.getColumnIndex("muscleGroupName_" + location.name());
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int orderIdx = cursor.getColumnIndex("PROCESS");
            int superOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");
            int tExerciseRemovedIdx = cursor.getColumnIndex("tGymnasticRemoved");
            // Position of the last entry added. Starting at -1 makes the first row open a new
            // entry for any non-negative PROCESS.
            int lastOrder = -1;

            while (!cursor.isAfterLast()) {

                String name = cursor.getString(nameLocIdx);
                if (StringUtils.isEmpty(name)) {
                    name = cursor.getString(nameIdx);
                }
                int exerciseId = cursor.getInt(exerciseIdIdx);
                int mGroupId = cursor.getInt(muscleGroupIdIdx);
                String gName = cursor.getString(muscleGroupNameLocIdx);
                if (StringUtils.isEmpty(gName)) {
                    gName = cursor.getString(muscleGroupNameIdx);
                }
                boolean removed = cursor.getInt(removedIdx) == 1;
                long modificationTime = cursor.getLong(modificationIdx);
                IExercise exercise = new Exercise(exerciseId, name, mGroupId, gName, new Date(modificationTime), removed);

                int order = cursor.getInt(orderIdx);
                Integer superOrder = cursor.getInt(superOrderIdx);
                int id = cursor.getInt(idIdx);
                boolean tExerciseRemoved = cursor.getInt(tExerciseRemovedIdx) == 1;
                boolean isSuperset = cursor.getInt(supersetIdx) == 1;

                // rows of one superset share the order and are merged into a single entry
                if ((order == lastOrder) && isSuperset) {
                    // The previous entry is the last element of the list. Example: rows (PROCESS
                    // 3, superset, member 0), (3, superset, member 1) and (5, standalone) give two
                    // entries. The second row is added as an item of the first entry, and the
                    // PROCESS 5 row starts a new one.
                    WorkoutExercise we = exercises.get(exercises.size() - 1);
                    if (we.isSuperset()) {
                        WorkoutExerciseItem item = new WorkoutExerciseItem(id, exercise, superOrder);
                        we.getItems().add(item);
                    } else {
                        // A superset row that shares its position with a standalone entry is not
                        // merged; it becomes its own entry with the same PROCESS.
                        WorkoutExercise newExercise = new WorkoutExercise(id, workout, exercise, order, superOrder, tExerciseRemoved, isSuperset);
                        exercises.add(newExercise);
                        lastOrder = order;
                    }
                } else {
                    // A new position, or a standalone row at the same position, starts a new entry
                    // that becomes the reference for later merges.
                    WorkoutExercise we = new WorkoutExercise(id, workout, exercise, order, superOrder, tExerciseRemoved, isSuperset);
                    exercises.add(we);
                    lastOrder = order;
                }

                cursor.moveToNext();
            }
            return exercises;
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds a hidden standalone link for the workout and exercise, the kind of row the standalone
     * create revives, or returns null when none exists. Superset rows are excluded by SUPERSET=0,
     * and with several matches the first result row is used. The workout is rebuilt from TRAININGS
     * and COMPLEX_TRAINING, so a missing row in either table also yields null.
     */
    public WorkoutExercise getHiddenWorkoutExerciseByWorkoutAndExercise(int workoutId, int exerciseId, Location location) {
        StringBuilder query = new StringBuilder();
        query.append("select g.").append("_id").append(" 'gymnasticId'");
        query.append(", g.").append("NAME");
        query.append(", g.").append("NAME_" + location.name());
        query.append(", g.").append("HIDDEN");
        query.append(", g.").append("MODIFICATION_DATE");
        query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
        query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
        query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
        query.append(", tg.").append("PROCESS");
        query.append(", tg.").append("SUPERSET_ORDER");
        query.append(", tg.").append("_id");
        query.append(", tg.").append("SUPERSET");
        query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
        query.append(", t.").append("NAME").append(" 'trainingName'");
        query.append(", t.").append("NAME_" + location.name()).append(" 'trainingLocName'");
        query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
        query.append(" from ").append(TABLE_NAME).append(" tg");
        query.append(", ").append("GYMNASTICS").append(" g");
        query.append(", ").append("TRAININGS").append(" t");
        query.append(", ").append("COMPLEX_TRAINING").append(" pw");
        query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
        query.append(" where tg.").append("TRAINING_ID").append("=").append(workoutId);
        query.append(" and tg.").append("GYMNASTIC_ID").append("=").append(exerciseId);
        query.append(" and tg.").append("HIDDEN").append("=").append(1);
        query.append(" and tg.").append("SUPERSET").append("=").append(0);
        query.append(" and g.").append("_id").append("=tg.").append("GYMNASTIC_ID");
        query.append(" and t.").append("_id").append("=tg.").append("TRAINING_ID");
        query.append(" and pw.").append("TRAINING_ID").append("=t.").append("_id");
        query.append(" and mGroup.").append("_id").append("=g.").append("MUSCLE_GROUP_ID");


        Cursor cursor;
        synchronized (this) {
            cursor = super.rawQuery(query.toString());
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            int nameIdx = cursor.getColumnIndex("NAME");
            int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
            int exerciseIdIdx = cursor.getColumnIndex("gymnasticId");
            int idIdx = cursor.getColumnIndex("_id");
            int muscleGroupIdIdx = cursor.getColumnIndex("muscleGroupId");
            int muscleGroupNameIdx = cursor.getColumnIndex("muscleGroupName");
            int muscleGroupNameLocIdx = cursor.getColumnIndex("muscleGroupName_" + location.name());
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int orderIdx = cursor.getColumnIndex("PROCESS");
            int superOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");

            int workoutNameIdx = cursor.getColumnIndex("trainingName");
            int workoutLocNameIdx = cursor.getColumnIndex("trainingLocName");
            int workoutOrderIdx = cursor.getColumnIndex("trainingOrder");
            int tExerciseRemovedIdx = cursor.getColumnIndex("tGymnasticRemoved");

            String name = cursor.getString(nameLocIdx);
            if (StringUtils.isEmpty(name)) {
                name = cursor.getString(nameIdx);
            }
            int mExerciseId = cursor.getInt(exerciseIdIdx);
            int mGroupId = cursor.getInt(muscleGroupIdIdx);
            String gName = cursor.getString(muscleGroupNameLocIdx);
            if (StringUtils.isEmpty(gName)) {
                gName = cursor.getString(muscleGroupNameIdx);
            }
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modificationTime = cursor.getLong(modificationIdx);
            IExercise gymnastic = new Exercise(mExerciseId, name, mGroupId, gName, new Date(modificationTime), removed);


            String workoutName = cursor.getString(workoutLocNameIdx);
            if (StringUtils.isEmpty(workoutName)) {
                workoutName = cursor.getString(workoutNameIdx);
            }
            int workoutOrder = cursor.getInt(workoutOrderIdx);
            // The workout id comes from the argument, since the query does not select t._id.
            IWorkout workout = new Workout(workoutId, workoutName, workoutOrder);

            int mOrder = cursor.getInt(orderIdx);
            Integer superOrder = cursor.getInt(superOrderIdx);
            int id = cursor.getInt(idIdx);
            boolean tExerciseRemoved = cursor.getInt(tExerciseRemovedIdx) == 1;
            boolean superset = cursor.getInt(supersetIdx) == 1;

            return new WorkoutExercise(id, workout, gymnastic, mOrder, superOrder, tExerciseRemoved, superset);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the highest PROCESS among the workout's visible rows. A max aggregate without
     * grouping yields one row, so the -1 default is kept only if the cursor comes back empty. With
     * no visible rows, the value read is whatever the cursor gives for a NULL max.
     */
    public int getMaxOrder(IWorkout workout) {
        StringBuilder query = new StringBuilder();
        query.append("select max(").append("PROCESS").append(")");
        query.append(" from ").append(TABLE_NAME);
        query.append(" where ").append("TRAINING_ID").append("=").append(workout.getId());
        query.append(" and ").append("HIDDEN").append("=0");

        Cursor cursor;
        synchronized (this) {
            cursor = rawQuery(query.toString());
        }
        int order = -1;
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is the unnamed max expression, the only column in the result.
                order = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return order;
    }

    /**
     * Collects every row whose SYCHRONIZE is 0, hidden ones included, as WorkoutExerciseForSync
     * objects. An empty list is returned when every row is synchronized. Rows stay in this result
     * until successSynchronize or a sync-driven write sets the flag to 1.
     */
    public List<WorkoutExerciseForSync> getNotSyncWorkoutExercises() {

        List<WorkoutExerciseForSync> workouts = new ArrayList<WorkoutExerciseForSync>();

        StringBuilder filter = new StringBuilder();
        filter.append("SYCHRONIZE").append("=0");

        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, filter.toString(), null);
        }
        // setIndexes runs on this cursor before the loop, because the loop reads the shared index
        // fields it fills.
        setIndexes(cursor);
        try {
            if (!cursor.moveToFirst()) {
                return workouts;
            }

            // These four positions are looked up locally; the other four come from the fields
            // filled by setIndexes.
            int modDateIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");
            int supersetOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int idIdx = cursor.getColumnIndex("_id");

            while (!cursor.isAfterLast()) {

                int workoutId = cursor.getInt(workoutIdIdx);
                int exerciseId = cursor.getInt(exerciseIdIdx);
                int order = cursor.getInt(orderIdx);
                boolean removed = cursor.getInt(removedIdx) == 1;
                long modTime = cursor.getLong(modDateIdx);
                boolean superset = cursor.getInt(supersetIdx) == 1;
                int supersetOrder = cursor.getInt(supersetOrderIdx);
                int id = cursor.getInt(idIdx);

                WorkoutExerciseForSync workoutExercise = new WorkoutExerciseForSync(id, workoutId, exerciseId, order, removed, new Date(modTime), superset, supersetOrder);

                workouts.add(workoutExercise);

                cursor.moveToNext();
            }

            return workouts;
        } finally {
            cursor.close();
        }
    }


    /**
     * Reads one row by _id as a WorkoutExerciseForSync, or returns null when it is absent. No
     * joins are made, so the result holds only ids, flags, positions and the modification time.
     */
    public WorkoutExerciseForSync getWorkoutExerciseSyncById(int id) {

        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(null, "_id=" + id, null);
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            int exerciseIdIdx = cursor.getColumnIndex("GYMNASTIC_ID");
            int workoutIdIdx = cursor.getColumnIndex("TRAINING_ID");
            int removedIdx = cursor.getColumnIndex("HIDDEN");
            int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
            int orderIdx = cursor.getColumnIndex("PROCESS");
            int superOrderIdx = cursor.getColumnIndex("SUPERSET_ORDER");
            int supersetIdx = cursor.getColumnIndex("SUPERSET");

            int exerciseId = cursor.getInt(exerciseIdIdx);
            int workoutId = cursor.getInt(workoutIdIdx);
            boolean removed = cursor.getInt(removedIdx) == 1;
            long modificationTime = cursor.getLong(modificationIdx);
            int mOrder = cursor.getInt(orderIdx);
            Integer superOrder = cursor.getInt(superOrderIdx);
            boolean superset = cursor.getInt(supersetIdx) == 1;

            return new WorkoutExerciseForSync(id, workoutId, exerciseId, mOrder, removed, new Date(modificationTime), superset, superOrder);
        } finally {
            cursor.close();
        }
    }

    /**
     * Soft-deletes every row of the workout that has this exercise at this position, superset
     * members included, and queues those rows for sync with a fresh modification time. The rows
     * are kept, so the standalone create can later revive a hidden standalone row.
     */
    public void hide(IWorkout workout, IExercise exercise, int order) {
        StringBuilder filter = new StringBuilder();
        filter.append("TRAINING_ID").append("=").append(workout.getId());
        filter.append(" and ").append("GYMNASTIC_ID").append("=").append(exercise.getId());
        filter.append(" and ").append("PROCESS").append("=").append(order);

        ContentValues cv = new ContentValues();
        cv.put("HIDDEN", 1);
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            update(cv, filter.toString());
        }
    }

    /**
     * Soft-deletes each member row of an entry by its own _id, so hiding a superset entry hides
     * all of its members. Each row is updated in a separate statement under its own lock
     * acquisition and gets its own timestamp.
     */
    public void hide(WorkoutExercise workoutExercise) {
        for (WorkoutExerciseItem item : workoutExercise.getItems()) {
            StringBuilder filter = new StringBuilder();
            filter.append("_id").append("=").append(item.getWorkoutExerciseId());

            ContentValues cv = new ContentValues();
            cv.put("HIDDEN", 1);
            cv.put("SYCHRONIZE", 0);
            cv.put("MODIFICATION_DATE", new Date().getTime());

            synchronized (this) {
                update(cv, filter.toString());
            }
        }
    }

    /**
     * Hides every link to the exercise in every workout, matching on GYMNASTIC_ID alone, and
     * queues those rows for sync.
     */
    public void hideAllWorkoutExercise(IExercise exercise) {
        ContentValues cv = new ContentValues();
        cv.put("HIDDEN", 1);
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            update(cv, "GYMNASTIC_ID=" + String.valueOf(exercise.getId()));
        }
    }

    /**
     * Inserts the given exercises as visible standalone rows inside one transaction, holding the
     * instance lock for the whole batch so no other instance-locked call runs between the inserts.
     * Each create takes the same lock again, which Java allows because monitors are reentrant.
     */
    public void saveAll(IWorkout workout, List<IWorkout.Gymnastic> exercises) {
        synchronized (this) {
            openTransaction();
            for (IWorkout.Gymnastic g : exercises) {
                create(workout, g);
            }
            closeSuccessTransaction();
        }
    }

    /**
     * Marks the rows chosen by the caller's filter as synchronized. A null filter covers the whole
     * table, as in fillSynchronizeColumnFromTrainingsGymnastics.
     */
    @Override
    public void successSynchronize(String filter) {
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 1);

        synchronized (this) {
            update(cv, filter);
        }
    }

    /**
     * Writes an entry back row by row. Every item gets the entry's PROCESS, superset flag and
     * hidden flag, while SUPERSET_ORDER comes from each item. Passing null keeps the entry's
     * current order, and a number moves the whole group; for example, order 4 sets PROCESS=4 on
     * all member rows. Each row is marked unsynchronized with a new timestamp.
     */
    public void update(WorkoutExercise workoutExercise, Integer order) {
        for (WorkoutExerciseItem item : workoutExercise.getItems()) {
            ContentValues cv = new ContentValues();
            cv.put("PROCESS", order == null ? workoutExercise.getOrder() : order);
            cv.put("SUPERSET_ORDER", item.getSuperOrder());
            cv.put("SUPERSET", workoutExercise.isSuperset() ? 1 : 0);
            cv.put("SYCHRONIZE", 0);
            cv.put("MODIFICATION_DATE", new Date().getTime());
            cv.put("HIDDEN", workoutExercise.isRemoved());

            StringBuilder filter = new StringBuilder();
            filter.append("_id").append("=").append(item.getWorkoutExerciseId());

            synchronized (this) {
                update(cv, filter.toString());
            }
        }
    }

    /**
     * Applies a synchronized version of a row by _id and marks it synchronized. The modification
     * date is used without a null check, so it must be set, unlike the sync insert path, which
     * falls back to the current time. TRAINING_ID and GYMNASTIC_ID are left unchanged.
     */
    public void update(WorkoutExerciseForSync workoutExercise) {
        StringBuilder filter = new StringBuilder();
        filter.append("_id").append("=").append(workoutExercise.getId());

        ContentValues cv = new ContentValues();
        cv.put("PROCESS", workoutExercise.getOrder());
        cv.put("SUPERSET_ORDER", workoutExercise.getSupersetOrder());
        cv.put("MODIFICATION_DATE", workoutExercise.getModificationDate().getTime());
        cv.put("HIDDEN", workoutExercise.isRemoved() ? 1 : 0);
        cv.put("SUPERSET", workoutExercise.isSuperset() ? 1 : 0);
        cv.put("SYCHRONIZE", 1);


        synchronized (WorkoutExerciseDao.class) {
            update(cv, filter.toString());
        }
    }

    /**
     * Creates the table with every column, both superset columns included, plus indexes on
     * TRAINING_ID and GYMNASTIC_ID. These indexes back the per-workout queries and the
     * per-exercise filters such as hideAllWorkoutExercise. IF NOT EXISTS lets the statements run
     * again without failing on an existing table or index.
     */
    @Override
    protected void setUp() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ");
        query.append(TABLE_NAME);
        query.append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("TRAINING_ID").append(" INTEGER, ");
        query.append("GYMNASTIC_ID").append(" INTEGER, ");
        query.append("SYCHRONIZE").append(" BOOLEAN, ");
        query.append("HIDDEN").append(" BOOLEAN, ");
        query.append("PROCESS").append(" INTEGER, ");
        query.append("MODIFICATION_DATE").append(" INTEGER, ");
        query.append("SUPERSET").append(" BOOLEAN, ");
        query.append("SUPERSET_ORDER").append(" INTEGER");
        query.append(")");

        synchronized (this) {
            executeSQL(query.toString());
        }

        StringBuilder trainingIndexQuery = new StringBuilder();
        trainingIndexQuery.append("CREATE INDEX IF NOT EXISTS TRAINING ON ").append(TABLE_NAME).append(" (").append("TRAINING_ID").append(")");

        synchronized (this) {
            executeSQL(trainingIndexQuery.toString());
        }

        StringBuilder gymnasticIndexQuery = new StringBuilder();
        gymnasticIndexQuery.append("CREATE INDEX IF NOT EXISTS GYMNASTIC ON ").append(TABLE_NAME).append(" (").append("GYMNASTIC_ID").append(")");

        synchronized (this) {
            executeSQL(gymnasticIndexQuery.toString());
        }
    }

    /**
     * Returns the _id of the first standalone row (SUPERSET=0) for the workout and exercise with
     * the given HIDDEN value, or null when there is none. The standalone create calls it with
     * hidden=true to find a row to revive.
     */
    private Integer getIdByWorkoutAndExercise(IWorkout workout, IExercise exercise, boolean hidden) {
        StringBuilder filter = new StringBuilder();
        filter.append("TRAINING_ID").append("=").append(workout.getId());
        filter.append(" and ").append("GYMNASTIC_ID").append("=").append(exercise.getId());
        filter.append(" and ").append("HIDDEN").append("=").append(hidden ? 1 : 0);
        filter.append(" and ").append("SUPERSET").append("=").append(0);


        Cursor cursor;
        synchronized (this) {
            cursor = getCursor(new String[]{"_id"}, filter.toString(), null);
        }
        Integer id = null;
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            cursor.close();
        }

        return id;
    }

    /**
     * Fills the shared index fields from a table cursor. getColumnIndex returns -1 for a column
     * the cursor lacks.
     */
    private void setIndexes(Cursor cursor) {
        exerciseIdIdx = cursor.getColumnIndex("GYMNASTIC_ID");
        workoutIdIdx = cursor.getColumnIndex("TRAINING_ID");
        orderIdx = cursor.getColumnIndex("PROCESS");
        removedIdx = cursor.getColumnIndex("HIDDEN");
    }
}
