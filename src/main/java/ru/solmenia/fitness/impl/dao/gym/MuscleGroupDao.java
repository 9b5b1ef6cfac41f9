/*
 * Reads and writes muscle groups in the MUSCLE_GROUP table through the BaseDao helpers. It also
 * joins them with the GYMNASTICS table to list the visible exercises of each group. Every list
 * read picks a display name by taking the NAME_<location> column for the requested Location,
 * falling back to the plain NAME column when that is empty. Methods hold the instance's monitor
 * only while obtaining a cursor or writing, then read and close the cursor outside the lock. setUp
 * declares the English and Russian name columns that the reads look up.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Exercise;
import ru.solmenia.fitness.impl.domain.gym.MuscleGroup;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class MuscleGroupDao extends BaseDao<IMuscleGroup> {

    public MuscleGroupDao(Context context) {
        super(context, "MUSCLE_GROUP");
    }

    /**
     * Returns one MuscleGroup per row in _id order, using the localized name when it is non-empty;
     * an empty table gives an empty list, not null.
     */
    public List<IMuscleGroup> getAll(Location location) {
        Cursor c;
        // The lock covers only obtaining the cursor; rows are read after it is released, and the
        // finally block closes the cursor even if reading throws.
        synchronized (this) {
            c = getCursor(null, null, "_id");
        }
        List<IMuscleGroup> result = new ArrayList<IMuscleGroup>();
        try {
            if (c.moveToFirst()) {
                int idIdx = c.getColumnIndex("_id");
                int nameIdx = c.getColumnIndex("NAME");
                // For Location.ENGLISH this reads column NAME_ENGLISH; a row with an empty
                // NAME_ENGLISH and NAME "Back" yields "Back".
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                while (!c.isAfterLast()) {
                    int id = c.getInt(idIdx);
                    String name = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = c.getString(nameIdx);
                    }
                    result.add(new MuscleGroup(id, name));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Same walk as getAll but keeps only the resolved names, so for the same location the
     * positions line up with getAll's _id order.
     */
    public List<String> getAllAsStrings(Location location) {
        Cursor c;
        synchronized (this) {
            c = getCursor(null, null, "_id");
        }
        List<String> result = new ArrayList<String>();
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                while (!c.isAfterLast()) {
                    String name = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = c.getString(nameIdx);
                    }
                    result.add(name);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Maps each resolved group name to its exercises in two passes: first the join of groups with
     * their non-hidden exercises, then every group, so groups without visible exercises still
     * appear with an empty list.
     */
    public Map<String, List<IExercise>> getAllGroupsWithExercises(Location location) {
        StringBuilder query = new StringBuilder();
        // The aliases gname, loc_gname and loc_name keep the group's name columns apart from the
        // exercise's NAME columns, which would otherwise share a column name in the cursor.
        query.append("select mg.").append("NAME").append(" 'gname'");
        query.append(", mg.").append("NAME_" + location.name()).append(" 'loc_gname'");
        query.append(", g.").append("_id");
        query.append(", g.").append("NAME");
        query.append(", g.").append("NAME_" + location.name()).append(" 'loc_name'");
        query.append(", g.").append("MUSCLE_GROUP_ID");
        query.append(", g.").append("HIDDEN");
        query.append(", g.").append("MODIFICATION_DATE");
        query.append(" from ").append("MUSCLE_GROUP").append(" mg, ").append("GYMNASTICS").append(" g");
        query.append(" where mg.").append("_id").append("=").append("g.").append("MUSCLE_GROUP_ID");
        query.append(" and g.").append("HIDDEN").append("=").append("0");
        // Ordering by group id makes the keys added by the first pass appear in group id order in
        // the LinkedHashMap.
        query.append(" order by g.").append("MUSCLE_GROUP_ID");
        Cursor c;
        synchronized (this) {
            c = rawQuery(query.toString());
        }
        Map<String, List<IExercise>> result = new LinkedHashMap<String, List<IExercise>>();
        try {
            if (c.moveToFirst()) {
                int muscleGroupIdx = c.getColumnIndex("MUSCLE_GROUP_ID");
                int removedIdx = c.getColumnIndex("HIDDEN");
                int modificationIdx = c.getColumnIndex("MODIFICATION_DATE");
                int nameGroupIdx = c.getColumnIndex("gname");
                int locNameGroupIdx = c.getColumnIndex("loc_gname");
                int nameIdx = c.getColumnIndex("NAME");
                int locNameIdx = c.getColumnIndex("loc_name");
                int idIdx = c.getColumnIndex("_id");
                while (!c.isAfterLast()) {
                    String groupName = c.getString(locNameGroupIdx);
                    if (StringUtils.isEmpty(groupName)) {
                        groupName = c.getString(nameGroupIdx);
                    }
                    // Keys are resolved names, not ids, so two groups that resolve to the same
                    // name share one list.
                    if (result.get(groupName) == null) {
                        result.put(groupName, new ArrayList<IExercise>());
                    }
                    int gymnasticId = c.getInt(idIdx);
                    String gymnasticName = c.getString(locNameIdx);
                    if (StringUtils.isEmpty(gymnasticName)) {
                        gymnasticName = c.getString(nameIdx);
                    }
                    int groupId = c.getInt(muscleGroupIdx);
                    // Only HIDDEN=0 rows pass the where clause, so removed is false for every
                    // exercise built here.
                    boolean removed = c.getInt(removedIdx) == 1;
                    long modificationTime = c.getLong(modificationIdx);
                    result.get(groupName).add(new Exercise(gymnasticId, gymnasticName, groupId, groupName, new Date(modificationTime), removed));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        synchronized (this) {
            c = getCursor(null, null, "_id");
        }
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                while (!c.isAfterLast()) {
                    String groupName = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(groupName)) {
                        groupName = c.getString(nameIdx);
                    }
                    // This pass only adds missing keys, and they land after the groups filled
                    // above; with groups 1, 2 and 3 where only 2 has visible exercises, the keys
                    // come out in the order 2, 1, 3.
                    if (!result.containsKey(groupName)) {
                        result.put(groupName, new ArrayList<IExercise>());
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
     * Returns null when no row has this _id; otherwise names the group from the plain NAME column.
     */
    public IMuscleGroup getById(Integer groupId) {
        Cursor c;
        synchronized (this) {
            c = getCursor(null, "_id" + "=" + groupId, null);
        }
        IMuscleGroup result = null;
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                String name = c.getString(nameIdx);
                result = new MuscleGroup(groupId, name);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Writes the group's own id into _id, with NAME and the current time as MODIFICATION_DATE, and
     * returns BaseDao.save's result.
     */
    public long save(IMuscleGroup muscleGroup) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", muscleGroup.getName());
        cv.put("_id", muscleGroup.getId());
        cv.put("MODIFICATION_DATE", new Date().getTime());
        synchronized (this) {
            return super.save(cv);
        }
    }

    public void saveAll(List<IMuscleGroup> muscleGroups) {
        synchronized (this) {
            // Each save locks this again, which Java's reentrant monitors allow; holding the lock
            // across the loop keeps other calls on this instance waiting until the transaction
            // closes.
            openTransaction();
            for (IMuscleGroup group : muscleGroups) {
                save(group);
            }
            closeSuccessTransaction();
        }
    }

    /**
     * Rewrites NAME and stamps MODIFICATION_DATE with the current time on the row whose _id equals
     * the group's id.
     */
    public long update(IMuscleGroup muscleGroup, boolean isSynchronized) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", muscleGroup.getName());
        cv.put("MODIFICATION_DATE", new Date().getTime());
        synchronized (this) {
            return super.update(cv, "_id" + "=" + String.valueOf(muscleGroup.getId()));
        }
    }

    @Override
    protected void setUp() {
        // IF NOT EXISTS lets setUp run against an existing table without error.
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("MODIFICATION_DATE").append(" INTEGER, ");
        query.append("NAME").append(" VARCHAR(255), ");
        query.append("NAME_" + Location.ENGLISH.name()).append(" VARCHAR(255), ");
        query.append("NAME_" + Location.RUSSIAN.name()).append(" VARCHAR(255)");
        query.append(")");
        synchronized (this) {
            super.executeSQL(query.toString());
        }
    }
}
