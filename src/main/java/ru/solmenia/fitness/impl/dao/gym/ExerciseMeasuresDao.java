/*
 * Keeps the links between exercises (GYMNASTIC_ID) and measures (MEASURE_ID) in the
 * GYMNASTIC_MEASURES table, each row carrying a SYCHRONIZE flag, a HIDDEN soft-delete flag and a
 * modification time in milliseconds. Local edits (create from an IExercise, delete) set SYCHRONIZE
 * to 0 and stamp the current time, while rows written from an ExerciseMeasureForSync take
 * SYCHRONIZE 1 and the incoming time. getNotSyncExerciseMeasures collects the rows still at 0, and
 * successSynchronize or fillSynchronizeColumn set the flags afterwards. Reads join the MEASUREMENT
 * table to build Measure objects. Every database call runs inside synchronized(this).
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class ExerciseMeasuresDao extends BaseDao {


    /**
     * Cursor column positions that setIndexes stores from the most recent cursor; only
     * getNotSyncExerciseMeasures reads them, after its own setIndexes call.
     */
    private Integer exerciseIdIdx;
    private Integer measureIdIdx;


    public ExerciseMeasuresDao(Context context) {
        super(context, "GYMNASTIC_MEASURES");
    }

    /**
     * Stores a row received from synchronization: marked as synchronized, with the incoming
     * modification time and HIDDEN taken from isRemove. It inserts without looking up an existing
     * pair; update(ExerciseMeasureForSync) writes the same fields onto an existing pair.
     */
    public void create(ExerciseMeasureForSync measure) {
        ContentValues cv = new ContentValues();
        cv.put("GYMNASTIC_ID", measure.getExerciseId());
        cv.put("SYCHRONIZE", 1);
        cv.put("MODIFICATION_DATE", measure.getModificationDate().getTime());
        cv.put("MEASURE_ID", measure.getMeasureId());
        cv.put("HIDDEN", measure.isRemove() ? 1 : 0);
        synchronized (this) {
            save(cv);
        }
    }

    /**
     * Inserts a new visible, unsynchronized link stamped with the current time, with no lookup of
     * an existing pair; saveAll calls this for each measure.
     */
    public void create(IExercise exercise, IExercise.Measure measure) {
        ContentValues cv = new ContentValues();
        cv.put("GYMNASTIC_ID", exercise.getId());
        cv.put("MEASURE_ID", measure.getId());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Upsert for one pair: getId finds an existing row, hidden or not. With no row it inserts both
     * ids; otherwise it updates only the flags and time on that _id, so a link hidden by delete,
     * e.g. exercise 5 with measure 3, becomes visible again with SYCHRONIZE 0.
     */
    public void create(IExercise exercise, Measure measure) {
        Long id = getId(exercise.getId(), measure.getId());
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());

        if (id == null) {
            cv.put("GYMNASTIC_ID", exercise.getId());
            cv.put("MEASURE_ID", measure.getId());
            synchronized (this) {
                super.save(cv);
            }
        } else {
            synchronized (this) {
                update(cv, "_id" + "=" + id);
            }
        }
    }

    /**
     * Soft delete: the row stays with HIDDEN 1 so the removal can still be reported by
     * getNotSyncExerciseMeasures, and SYCHRONIZE 0 queues it.
     */
    public void delete(IExercise exercise, Measure measure) {
        StringBuilder filter = new StringBuilder();
        filter.append("GYMNASTIC_ID").append("=").append(exercise.getId());
        filter.append(" and ").append("MEASURE_ID").append("=").append(measure.getId());
        ContentValues cv = new ContentValues();
        cv.put("MODIFICATION_DATE", new Date().getTime());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 1);
        synchronized (this) {
            update(cv, filter.toString());
        }
    }

    /**
     * filter is placed inside an SQL IN list, so it must be a list of exercise ids such as "1,4".
     * Rows for exercises 1 and 4 become synchronized and all other rows become unsynchronized; the
     * two updates together cover every row.
     */
    public void fillSynchronizeColumn(String filter) {
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 1);
        synchronized (this) {
            update(cv, "GYMNASTIC_ID" + " in (" + filter + ")");
        }

        cv = new ContentValues();
        cv.put("SYCHRONIZE", 0);
        synchronized (this) {
            update(cv, "GYMNASTIC_ID" + " not in (" + filter + ")");
        }
    }

    /**
     * Runs one query per workout item and puts, under that item, a map from each visible measure
     * to its starting value into set.getExerciseMeasures(). An item with no visible measures gets
     * no entry. Names come from the location's columns, falling back to the base columns.
     */
    public Set getEmptySet(WorkoutExercise workoutExercise, Double defaultResttime, Location location) {
        Set set = new Set();
        set.setWorkoutExercise(workoutExercise);
        for (WorkoutExerciseItem item : workoutExercise.getItems()) {
            StringBuilder query = new StringBuilder("select");
            query.append(" m.").append("_id");
            query.append(", m.").append("NAME");
            // Builds column names such as NAME_ENGLISH; MeasureDao.setUp creates these columns
            // only for ENGLISH and RUSSIAN.
            query.append(", m.").append("NAME_" + location.name());
            query.append(", m.").append("SHORT_NAME");
            query.append(", m.").append("SHORT_NAME_" + location.name());
            query.append(" from ").append(TABLE_NAME).append(" em");
            query.append(", ").append("MEASUREMENT").append(" m");
            query.append(" where em.").append("GYMNASTIC_ID").append("=").append(item.getExercise().getId());
            query.append(" and m.").append("_id").append("=em.").append("MEASURE_ID");
            // This filters on both the MEASUREMENT row's HIDDEN flag and the link row's HIDDEN
            // flag.
            query.append(" and m.").append("HIDDEN").append("=0");
            query.append(" and em.").append("HIDDEN").append("=0");
            Cursor c;
            synchronized (this) {
                c = rawQuery(query.toString());
            }
            try {
                if (c.moveToFirst()) {
                    int idIdx = c.getColumnIndex("_id");
                    int nameIdx = c.getColumnIndex("NAME");
                    int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                    int shortNameIdx = c.getColumnIndex("SHORT_NAME");
                    int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
                    // TreeMap keeps the measures ordered by Measure's natural ordering, which
                    // Measure must therefore provide.
                    Map<Measure, Double> measures = new TreeMap<Measure, Double>();
                    while (!c.isAfterLast()) {
                        int id = c.getInt(idIdx);
                        // The localized name wins; when StringUtils.isEmpty reports it empty, the
                        // base NAME is used instead. The short name below follows the same rule.
                        String name = c.getString(nameLocIdx);
                        if (StringUtils.isEmpty(name)) {
                            name = c.getString(nameIdx);
                        }
                        String shortName = c.getString(shortNameLocIdx);
                        if (StringUtils.isEmpty(shortName)) {
                            shortName = c.getString(shortNameIdx);
                        }
                        Measure measure = new Measure(id, name, shortName);
                        // measure 2 is the rest time and starts with the default value
                        if (id == 2) {
                            measures.put(measure, defaultResttime);
                        } else {
                            // Every measure other than 2 starts at zero.
                            measures.put(measure, 0D);
                        }
                        c.moveToNext();
                    }
                    set.getExerciseMeasures().put(item, measures);
                }
            } finally {
                c.close();
            }
        }
        return set;
    }

    /**
     * Returns the link row for the pair whether or not it is hidden, or null when none exists;
     * only the first matching row is read.
     */
    public ExerciseMeasureForSync getMeasure(int exerciseId, int measureId) {
        ExerciseMeasureForSync measure = null;
        StringBuilder filter = new StringBuilder();
        filter.append("GYMNASTIC_ID").append("=").append(exerciseId);
        filter.append(" and ").append("MEASURE_ID").append("=").append(measureId);
        Cursor c;
        synchronized (this) {
            c = getCursor(null, filter.toString(), null);
        }
        try {
            if (!c.moveToFirst()) {
                return measure;
            }
            // Refreshes the shared index fields, although this method reads its own indexes below.
            setIndexes(c);
            int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
            int removedIdx = c.getColumnIndex("HIDDEN");
            long modTime = c.getLong(modDateIdx);
            // Only the value 1 counts as removed; any other stored value reads as not removed.
            boolean isRemoved = c.getInt(removedIdx) == 1;
            measure = new ExerciseMeasureForSync(exerciseId, measureId, new Date(modTime), isRemoved);
        } finally {
            c.close();
        }
        return measure;
    }

    /**
     * Lists the measures linked to the exercise whose link row is not hidden, in ascending id
     * order, using only the base NAME and SHORT_NAME columns with no localized fallback.
     */
    public List<Measure> getMeasures(IExercise exercise) {
        StringBuilder query = new StringBuilder();
        query.append("select m.").append("_id");
        query.append(", m.").append("NAME");
        query.append(", m.").append("SHORT_NAME");
        query.append(" from ").append(TABLE_NAME).append(" em");
        query.append(", ").append("MEASUREMENT").append(" m");
        query.append(" where em.").append("GYMNASTIC_ID").append("=").append(exercise.getId());
        query.append(" and m.").append("_id").append("=em.").append("MEASURE_ID");
        query.append(" and em.").append("HIDDEN").append("=0");
        query.append(" order by m.").append("_id").append(" asc");
        Cursor c;
        synchronized (this) {
            c = super.rawQuery(query.toString());
        }
        List<Measure> measures = new ArrayList<Measure>();
        try {
            if (c.moveToFirst()) {
                int idIdx = c.getColumnIndex("_id");
                int nameIdx = c.getColumnIndex("NAME");
                int shortNameIdx = c.getColumnIndex("SHORT_NAME");
                while (!c.isAfterLast()) {
                    int id = c.getInt(idIdx);
                    String name = c.getString(nameIdx);
                    String shortName = c.getString(shortNameIdx);
                    measures.add(new Measure(id, name, shortName));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return measures;
    }


    /**
     * Collects every row with SYCHRONIZE 0, hidden rows included, so soft deletions are sent along
     * with additions.
     */
    public List<ExerciseMeasureForSync> getNotSyncExerciseMeasures() {
        List<ExerciseMeasureForSync> measures = new ArrayList<ExerciseMeasureForSync>();
        StringBuilder filter = new StringBuilder();
        filter.append("SYCHRONIZE").append("=0");
        Cursor c;
        synchronized (this) {
            c = getCursor(null, filter.toString(), null);
        }
        // Fills exerciseIdIdx and measureIdIdx, which the loop below reads for every row.
        setIndexes(c);
        try {
            if (c.moveToFirst()) {
                int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
                int removedIdx = c.getColumnIndex("HIDDEN");
                while (!c.isAfterLast()) {
                    int exerciseId = c.getInt(exerciseIdIdx);
                    int measureId = c.getInt(measureIdIdx);
                    long modTime = c.getLong(modDateIdx);
                    boolean isRemoved = c.getInt(removedIdx) == 1;
                    ExerciseMeasureForSync measure = new ExerciseMeasureForSync(exerciseId, measureId, new Date(modTime), isRemoved);
                    measures.add(measure);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return measures;
    }

    /**
     * Inserts every measure through the unconditional create inside one transaction while holding
     * this object's lock; an empty list opens and closes a transaction with no writes.
     */
    public void saveAll(IExercise exercise, List<IExercise.Measure> measures) {
        synchronized (this) {
            openTransaction();
            for (IExercise.Measure m : measures) {
                create(exercise, m);
            }
            closeSuccessTransaction();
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
     * Applies server state to an existing pair: its time and HIDDEN come from the sync object, and
     * SYCHRONIZE becomes 1.
     */
    public void update(ExerciseMeasureForSync measure) {
        StringBuilder filter = new StringBuilder();
        filter.append("GYMNASTIC_ID").append("=").append(measure.getExerciseId());
        filter.append(" and ").append("MEASURE_ID").append("=").append(measure.getMeasureId());
        ContentValues cv = new ContentValues();
        cv.put("SYCHRONIZE", 1);
        cv.put("MODIFICATION_DATE", measure.getModificationDate().getTime());
        cv.put("HIDDEN", measure.isRemove() ? 1 : 0);
        synchronized (this) {
            update(cv, filter.toString());
        }
    }

    @Override
    protected void setUp() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ");
        query.append(TABLE_NAME);
        query.append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        query.append(", ").append("GYMNASTIC_ID").append(" INTEGER");
        query.append(", ").append("SYCHRONIZE").append(" BOOLEAN");
        query.append(", ").append("MODIFICATION_DATE").append(" INTEGER");
        query.append(", ").append("MEASURE_ID").append(" INTEGER");
        query.append(", ").append("HIDDEN").append(" BOOLEAN");
        query.append(")");
        synchronized (this) {
            executeSQL(query.toString());
        }
        StringBuilder query1 = new StringBuilder();
        query1.append("CREATE INDEX IF NOT EXISTS GYMNASTIC ON ").append(TABLE_NAME).append(" (").append("GYMNASTIC_ID").append(")");
        synchronized (this) {
            executeSQL(query1.toString());
        }
        StringBuilder query2 = new StringBuilder();
        query2.append("CREATE INDEX IF NOT EXISTS MEASURE ON ").append(TABLE_NAME).append(" (").append("MEASURE_ID").append(")");
        synchronized (this) {
            executeSQL(query2.toString());
        }

    }

    /**
     * Returns the _id of the first row for the pair, hidden or not, or null when there is none;
     * create(IExercise, Measure) uses it to choose between an insert and an update.
     */
    private Long getId(Long exerciseId, int measureId) {
        Long result = null;
        StringBuilder filter = new StringBuilder();
        filter.append("GYMNASTIC_ID").append("=").append(exerciseId);
        filter.append(" and ").append("MEASURE_ID").append("=").append(measureId);
        Cursor c;
        synchronized (this) {
            c = getCursor(new String[]{"_id"}, filter.toString(), null);
        }
        try {
            if (!c.moveToFirst()) {
                return result;
            }
            int idIdx = c.getColumnIndex("_id");
            result = c.getLong(idIdx);
        } finally {
            c.close();
        }
        return result;
    }

    private void setIndexes(Cursor cursor) {
        exerciseIdIdx = cursor.getColumnIndex("GYMNASTIC_ID");
        measureIdIdx = cursor.getColumnIndex("MEASURE_ID");
    }
}
