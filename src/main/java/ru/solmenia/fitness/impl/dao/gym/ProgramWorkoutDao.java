/*
 * Stores and reads the link rows that place workouts into programs, each with a position
 * (PROCESS), a sync flag (SYCHRONIZE) and a modification time in epoch milliseconds. Local edits
 * write SYCHRONIZE 0 and the current time. getNotSyncProgramWorkouts collects those pending rows
 * as ProgramWorkoutForSync, and successSynchronize sets the flag to 1 for rows matching a filter.
 * Rows created from a given date are stored already flagged. Read queries join TRAININGS and
 * COMPLEXES to build Workout and Program objects whose localized names fall back to the base NAME.
 * Most database calls run inside synchronized(this), and the cached column-index fields must be
 * refreshed by setIndexes on a cursor before they are read from it.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Program;
import ru.solmenia.fitness.impl.domain.gym.Workout;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramWorkoutForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class ProgramWorkoutDao extends BaseDao {

    /**
     * Cursor column positions shared by the methods that read whole table rows. setIndexes fills
     * them, and they are only valid for the cursor they were taken from.
     */
    private Integer idIdx;

    private Integer workoutIdIdx;

    private Integer programIdIdx;

    private Integer orderIdx;

    public ProgramWorkoutDao(Context context) {
        // Binds this DAO to the COMPLEX_TRAINING link table.
        super(context, "COMPLEX_TRAINING");
    }

    /**
     * Inserts a link that carries its own modification date and stores SYCHRONIZE as true (1), so
     * getNotSyncProgramWorkouts, which filters on SYCHRONIZE=0, does not return it.
     */
    public void create(int workoutId, int programId, int order, Date modificationDate) {
        ContentValues cv = new ContentValues();

        cv.put("COMPLEX_ID", programId);
        cv.put("TRAINING_ID", workoutId);
        cv.put("PROCESS", order);
        cv.put("SYCHRONIZE", true);
        cv.put("MODIFICATION_DATE", modificationDate.getTime());

        synchronized (this) {
            super.save(cv);
        }
    }


    /**
     * Inserts a local link at an explicit position. SYCHRONIZE 0 and the current time leave it
     * pending for getNotSyncProgramWorkouts.
     */
    public void create(IWorkout workout, IProgram program, int order) {
        ContentValues cv = new ContentValues();

        cv.put("COMPLEX_ID", program.getId());
        cv.put("TRAINING_ID", workout.getId());
        cv.put("PROCESS", order);
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Works like the IWorkout overload, but the position comes from the Training itself. saveAll
     * calls this once per entry inside one transaction.
     */
    public void create(IProgram.Training workout, IProgram program) {
        ContentValues cv = new ContentValues();

        cv.put("COMPLEX_ID", program.getId());
        cv.put("TRAINING_ID", workout.getId());
        cv.put("PROCESS", workout.getOrder());
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Numbers rows whose PROCESS is null within each program, in _id order. Rows that already have
     * a PROCESS are not read, so the new numbers start at 0 regardless of existing positions in
     * the same program.
     */
    public void fillEmptyOrderColumns() {
        StringBuilder filter = new StringBuilder();

        filter.append("PROCESS").append(" is null");

        Cursor c;

        synchronized (this) {
            c = getCursor(null, filter.toString(), "COMPLEX_ID, _id");
        }

        // setIndexes must run before the loop reads programIdIdx and idIdx from this cursor.
        setIndexes(c);
        try {
            if (c.moveToFirst()) {
                // Both start at -1: the program sentinel makes the first row always open a new
                // program, and the increment below turns -1 into 0. Rows for programs 5, 5, 7 get
                // orders 0, 1, 0. The cursor is ordered by program, so each program's rows arrive
                // next to each other.
                int currentProgramId = -1;
                int order = -1;
                while (!c.isAfterLast()) {
                    int programId = c.getInt(programIdIdx);

                    // order numbering restarts for each program
                    if (programId != currentProgramId) {
                        currentProgramId = programId;
                        order = -1;
                    }

                    order++;

                    int id = c.getInt(idIdx);

                    ContentValues cv = new ContentValues();

                    cv.put("PROCESS", order);
                    // Each renumbered row also gets a fresh modification time, while SYCHRONIZE
                    // keeps its current value.
                    cv.put("MODIFICATION_DATE", new Date().getTime());

                    // Updates by primary key, one statement per row, while the cursor is still
                    // open.
                    update(cv, "_id=" + id);


                    c.moveToNext();
                }
            }
        } finally {
            c.close();

        }

    }

    /**
     * Passes a null filter to update, so SYCHRONIZE=0 is applied with no row condition, which
     * makes rows pending for getNotSyncProgramWorkouts.
     */
    public void fillSynchronizeColumnFromProgramWorkout() {
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 0);

        synchronized (this) {
            update(cv, null);
        }
    }

    /**
     * Looks up the link with exactly this program, workout and position and returns it with its
     * stored modification date. It returns null when nothing matches and only the first row when
     * several match.
     */
    public ProgramWorkoutForSync getByProgramAndWorkoutAndOrder(int programId, int workoutId, int order) {
        StringBuilder filter = new StringBuilder();

        filter.append("TRAINING_ID").append("=").append(workoutId);
        filter.append(" and ").append("COMPLEX_ID").append("=").append(programId);
        filter.append(" and ").append("PROCESS").append("=").append(order);

        Cursor c;

        synchronized (ProgramWorkoutDao.class) {
            c = getCursor(null, filter.toString(), null);
        }

        try {
            if (c.moveToFirst()) {
                // Indexes are taken from this cursor, which holds every column because the
                // projection is null.
                setIndexes(c);
                int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
                int mWorkoutId = c.getInt(workoutIdIdx);
                int mProgramId = c.getInt(programIdIdx);
                int mOrder = c.getInt(orderIdx);
                long modTime = c.getLong(modDateIdx);

                return new ProgramWorkoutForSync(mProgramId, mWorkoutId, mOrder, new Date(modTime));
            }
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * Collects every row with SYCHRONIZE=0, meaning rows created or changed locally and not yet
     * passed through successSynchronize. It returns an empty list, not null, when there are none.
     */
    public List<ProgramWorkoutForSync> getNotSyncProgramWorkouts() {
        List<ProgramWorkoutForSync> workouts = new ArrayList<>();

        StringBuilder filter = new StringBuilder();

        filter.append("SYCHRONIZE").append("=0");

        Cursor c;

        synchronized (this) {
            c = getCursor(null, filter.toString(), null);
        }

        setIndexes(c);

        try {
            if (c.moveToFirst()) {
                // MODIFICATION_DATE has no cached field, so its index is looked up here. The value
                // is epoch milliseconds, as written by Date.getTime().
                int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
                while (!c.isAfterLast()) {
                    int workoutId = c.getInt(workoutIdIdx);
                    int programId = c.getInt(programIdIdx);
                    int order = c.getInt(orderIdx);
                    long modTime = c.getLong(modDateIdx);

                    ProgramWorkoutForSync workout = new ProgramWorkoutForSync(programId, workoutId, order, new Date(modTime));
                    workouts.add(workout);

                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }

        return workouts;
    }

    /**
     * Lists the visible workouts of one program in PROCESS order. The join with TRAININGS drops
     * links whose workout is missing or has HIDDEN other than 0. The localized name comes from the
     * column NAME_ followed by location.name(). For example, if that yields RU the column is
     * NAME_RU, and an empty value there falls back to NAME.
     */
    public List<IWorkout> getWorkouts(IProgram program, Location location) {
        List<IWorkout> workouts = new ArrayList<>();

        StringBuilder query = new StringBuilder();

        query.append("select w.").append("_id");
        query.append(", w.").append("NAME");
        query.append(", w.").append("NAME_" + location.name());
        query.append(", pw.").append("PROCESS");
        query.append(" from ").append(TABLE_NAME).append(" pw");
        query.append(", ").append("TRAININGS").append(" w ");
        query.append("where pw.").append("COMPLEX_ID").append("=").append(program.getId());
        query.append(" and w.").append("_id").append("=pw.").append("TRAINING_ID");
        query.append(" and w.").append("HIDDEN").append("=0");
        query.append(" order by pw.").append("PROCESS");

        Cursor c;


        synchronized (this) {
            c = super.rawQuery(query.toString());
        }

        try {
            if (c.moveToFirst()) {
                // Indexes are resolved per query because this projection differs from the table's
                // own. The local variables shadow the fields, so the cached field values are left
                // untouched.
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                int idIdx = c.getColumnIndex("_id");
                int orderIdx = c.getColumnIndex("PROCESS");
                while (!c.isAfterLast()) {
                    String name = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = c.getString(nameIdx);
                    }
                    int id = c.getInt(idIdx);
                    int order = c.getInt(orderIdx);
                    IWorkout workout = new Workout(id, name, order);

                    workouts.add(workout);

                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }

        return workouts;
    }

    /**
     * Finds every program that contains the given workout and returns all visible workouts of
     * those programs, each attached to its program through setProgram. For example, if workout 3
     * is in programs 5 and 7, the result holds the workouts of both, with workout 3 appearing once
     * per program.
     */
    public List<IWorkout> getWorkouts(IWorkout workout, Location location) {
        StringBuilder query = new StringBuilder();

        // Quoted aliases keep apart the _id and NAME columns that exist in both TRAININGS and
        // COMPLEXES, since getColumnIndex finds result columns by name.
        query.append("select t.").append("_id").append(" 'trainingId'");
        query.append(", t.").append("NAME").append(" 'trainingName'");
        query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
        query.append(", ct.").append("PROCESS").append(" 'trainingOrder'");
        query.append(", c.").append("_id").append(" 'complexId'");
        query.append(", c.").append("NAME").append(" 'complexName'");
        query.append(", c.").append("NAME_" + location.name()).append(" 'complexNameLoc'");
        query.append(" from ").append(TABLE_NAME).append(" ct");
        query.append(", ").append("TRAININGS").append(" t");
        query.append(", ").append("COMPLEXES").append(" c");
        // The subquery picks the program ids linked to the workout, and the outer join expands
        // each of them to all of its links.
        query.append(" where ct.").append("COMPLEX_ID").append(" in (select ").append("COMPLEX_ID").append(" from ").append("COMPLEX_TRAINING").append(" where ").append("TRAINING_ID").append("=").append(workout.getId()).append(")");
        query.append(" and t.").append("_id").append("=ct.").append("TRAINING_ID");
        query.append(" and c.").append("_id").append("=ct.").append("COMPLEX_ID");
        query.append(" and t.").append("HIDDEN").append("=0");
        // Sorting is by PROCESS only, so workouts of different programs interleave: the position-0
        // rows of every program come first, then the position-1 rows, and so on.
        query.append(" order by ct.").append("PROCESS");

        Cursor c;

        synchronized (this) {
            c = super.rawQuery(query.toString());
        }

        List<IWorkout> workouts = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                int workoutIdIdx = c.getColumnIndex("trainingId");
                int workoutNameIdx = c.getColumnIndex("trainingName");
                int workoutNameLocIdx = c.getColumnIndex("trainingNameLoc");
                int workoutOrderIdx = c.getColumnIndex("trainingOrder");
                int programIdIdx = c.getColumnIndex("complexId");
                int programNameIdx = c.getColumnIndex("complexName");
                int programNameLocIdx = c.getColumnIndex("complexNameLoc");

                while (!c.isAfterLast()) {
                    int workoutId = c.getInt(workoutIdIdx);
                    String workoutName = c.getString(workoutNameLocIdx);
                    if (StringUtils.isEmpty(workoutName)) {
                        workoutName = c.getString(workoutNameIdx);
                    }
                    int order = c.getInt(workoutOrderIdx);

                    // Each row yields a new Workout and a new Program, so rows of the same program
                    // get separate Program instances built from the same values.
                    IWorkout t = new Workout(workoutId, workoutName, order);

                    int programId = c.getInt(programIdIdx);
                    String programName = c.getString(programNameLocIdx);
                    if (StringUtils.isEmpty(programName)) {
                        programName = c.getString(programNameIdx);
                    }

                    IProgram program = new Program(programId, programName);
                    t.setProgram(program);
                    workouts.add(t);

                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }

        return workouts;
    }

    /**
     * Returns the program of the first link row for the workout, with its localized name falling
     * back to NAME, or null when the workout is in no program. HIDDEN is not checked here, and
     * with no order by, SQLite decides which program comes first when the workout belongs to
     * several.
     */
    public IProgram getProgram(IWorkout workout, Location location) {
        StringBuilder query = new StringBuilder();

        query.append("select c.").append("_id").append(" 'programId'");
        query.append(", c.").append("NAME").append(" 'programName'");
        query.append(", c.").append("NAME_" + location.name()).append(" 'programNameLoc'");
        query.append(" from ").append(TABLE_NAME).append(" ct");
        query.append(", ").append("COMPLEXES").append(" c");
        query.append(" where ct.").append("TRAINING_ID").append("=").append(workout.getId());
        query.append(" and c.").append("_id").append("=ct.").append("COMPLEX_ID");

        Cursor c;

        synchronized (this) {
            c = super.rawQuery(query.toString());
        }

        try {
            if (c.moveToFirst()) {
                int programIdIdx = c.getColumnIndex("programId");
                int programNameIdx = c.getColumnIndex("programName");
                int programNameLocIdx = c.getColumnIndex("programNameLoc");
                if (!c.isAfterLast()) {
                    int programId = c.getInt(programIdIdx);
                    String programName = c.getString(programNameLocIdx);
                    if (StringUtils.isEmpty(programName)) {
                        programName = c.getString(programNameIdx);
                    }

                    return new Program(programId, programName);
                }
            }
        } finally {
            c.close();
        }

        return null;

    }

    /**
     * Inserts one link per Training between openTransaction and closeSuccessTransaction, all under
     * one lock. The synchronized(this) block inside create re-enters, because Java monitors are
     * reentrant. An empty list opens and closes the transaction with no inserts.
     */
    public void saveAll(IProgram program, List<IProgram.Training> workouts) {
        synchronized (this) {

            openTransaction();

            for (IProgram.Training t : workouts) {
                create(t, program);
            }

            closeSuccessTransaction();
        }
    }

    @Override
    public void successSynchronize(String filter) {
        ContentValues cv = new ContentValues();
        // Sets SYCHRONIZE to 1 on rows matching the caller's where-clause string, which removes
        // them from getNotSyncProgramWorkouts.
        cv.put("SYCHRONIZE", 1);

        synchronized (this) {
            update(cv, filter);
        }
    }

    /**
     * Moves a workout to a new position within a program and marks the link pending with the
     * current time. The filter has no PROCESS term, so if the workout appears more than once in
     * the program, every one of those rows gets the same order.
     */
    public void update(IProgram program, IWorkout workout, int order) {
        ContentValues cv = new ContentValues();
        cv.put("PROCESS", order);
        cv.put("SYCHRONIZE", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        StringBuilder filter = new StringBuilder();
        filter.append("COMPLEX_ID").append("=").append(program.getId());
        filter.append(" and ").append("TRAINING_ID").append("=").append(workout.getId());

        synchronized (this) {
            update(cv, filter.toString());
        }

    }

    /**
     * Copies a modification date onto the exact program/workout/position link, leaving the sync
     * flag and position unchanged. A row whose PROCESS differs is not touched.
     */
    public void update(ProgramWorkoutForSync programWorkout) {
        ContentValues cv = new ContentValues();
        cv.put("MODIFICATION_DATE", programWorkout.getModificationDate().getTime());

        StringBuilder filter = new StringBuilder();
        filter.append("TRAINING_ID").append("=").append(programWorkout.getTrainingId());
        filter.append(" and ").append("COMPLEX_ID").append("=").append(programWorkout.getComplexId());
        filter.append(" and ").append("PROCESS").append("=").append(programWorkout.getOrder());

        synchronized (this) {
            update(cv, filter.toString());

        }
    }

    @Override
    protected void setUp() {
        // IF NOT EXISTS lets this schema setup run repeatedly without failing when the table and
        // indexes already exist.
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ");
        query.append(TABLE_NAME);
        query.append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("COMPLEX_ID").append(" INTEGER, ");
        query.append("TRAINING_ID").append(" INTEGER, ");
        // SQLite has no separate boolean type, so SYCHRONIZE holds the 0 or 1 written by the
        // methods above.
        query.append("SYCHRONIZE").append(" BOOLEAN, ");
        query.append("MODIFICATION_DATE").append(" INTEGER, ");
        query.append("PROCESS").append(" INTEGER");
        query.append(")");

        synchronized (this) {
            this.executeSQL(query.toString());
        }


        // Indexes on COMPLEX_ID and TRAINING_ID serve the lookups by program and by workout that
        // the queries above perform.
        StringBuilder complexIndexQuery = new StringBuilder();
        complexIndexQuery.append("CREATE INDEX IF NOT EXISTS COMPLEX ON ").append(TABLE_NAME).append(" (").append("COMPLEX_ID").append(")");

        synchronized (this) {
            this.executeSQL(complexIndexQuery.toString());
        }

        StringBuilder trainingIndexQuery = new StringBuilder();
        trainingIndexQuery.append("CREATE INDEX IF NOT EXISTS TRAINING ON ").append(TABLE_NAME).append(" (").append("TRAINING_ID").append(")");

        synchronized (this) {
            this.executeSQL(trainingIndexQuery.toString());
        }

    }

    /**
     * Caches the positions of the four table columns in the given cursor. getColumnIndex returns
     * -1 for any column the cursor lacks, so the cursor passed here must cover whole table rows.
     */
    private void setIndexes(Cursor cursor) {
        this.idIdx = cursor.getColumnIndex("_id");
        this.workoutIdIdx = cursor.getColumnIndex("TRAINING_ID");
        this.programIdIdx = cursor.getColumnIndex("COMPLEX_ID");
        this.orderIdx = cursor.getColumnIndex("PROCESS");
    }


}
