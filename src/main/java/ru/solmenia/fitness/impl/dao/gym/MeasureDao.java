/*
 * Stores the measure catalogue in the MEASUREMENT table: an explicit id, a base name and short
 * name, localized variants for ENGLISH and RUSSIAN, a modification time, a SYCHRONIZE flag and a
 * HIDDEN flag. Rows are inserted with caller-supplied ids, either fully localized by create or
 * with base names only by save, after which fillLocation writes the localized columns. getAll and
 * getById read the location's columns and fall back to the base columns when those are empty.
 * ExerciseMeasuresDao joins against this table by _id.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.dao.statistic.BodyMeasureDao;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class MeasureDao extends BaseDao<Measure> {


    public MeasureDao(Context context) {
        super(context, "MEASUREMENT");
    }


    /**
     * Inserts one measure under the given _id instead of an autoincremented one, with both
     * localizations, marked as synchronized and visible.
     */
    public void create(int id, String name, String engName, String rusName, String shortName, String engShortName, String rusShortName) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("NAME", name);
        cv.put("NAME_" + Location.ENGLISH.name(), engName);
        cv.put("NAME_" + Location.RUSSIAN.name(), rusName);
        cv.put("SHORT_NAME", shortName);
        cv.put("SHORT_NAME_" + Location.ENGLISH.name(), engShortName);
        cv.put("SHORT_NAME_" + Location.RUSSIAN.name(), rusShortName);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        cv.put("SYCHRONIZE", 1);
        cv.put("HIDDEN", 0);
        synchronized (this) {
            save(cv);
        }
    }

    /**
     * Writes each measure's name and short name into the location's columns of the row with the
     * same id, leaving the base columns unchanged; each update holds the BodyMeasureDao class
     * monitor, as save(Measure) does.
     */
    public void fillLocation(List<Measure> measurements, Location location) {
        for (Measure m : measurements) {
            ContentValues cv = new ContentValues();
            cv.put("NAME_" + location.name(), m.getName());
            cv.put("SHORT_NAME_" + location.name(), m.getShortName());
            synchronized (BodyMeasureDao.class) {
                update(cv, "_id" + "=" + String.valueOf(m.getId()));
            }
        }
    }

    /**
     * Reads every row with no filter, so hidden measures are returned too; each localized value
     * falls back to the base column when StringUtils.isEmpty reports it empty.
     */
    public List<Measure> getAll(Location location) {
        Cursor c;
        synchronized (MeasureDao.class) {
            c = getCursor(null, null, null);
        }
        List<Measure> measures = new ArrayList<Measure>();
        try {
            if (c.moveToFirst()) {
                int idIdx = c.getColumnIndex("_id");
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                int shortNameIdx = c.getColumnIndex("SHORT_NAME");
                int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
                while (!c.isAfterLast()) {
                    int id = c.getInt(idIdx);
                    String name = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = c.getString(nameIdx);
                    }
                    String shortName = c.getString(shortNameLocIdx);
                    if (StringUtils.isEmpty(shortName)) {
                        shortName = c.getString(shortNameIdx);
                    }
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
     * Returns null when no row has this id; otherwise uses the same localized-then-base name
     * choice as getAll.
     */
    public Measure getById(int id, Location location) {
        Measure measure = null;
        Cursor c;
        synchronized (MeasureDao.class) {
            c = getCursor(null, "_id" + "=" + id, null);
        }
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                int shortNameIdx = c.getColumnIndex("SHORT_NAME");
                int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
                String name = c.getString(nameLocIdx);
                if (StringUtils.isEmpty(name)) {
                    name = c.getString(nameIdx);
                }
                String shortName = c.getString(shortNameLocIdx);
                if (StringUtils.isEmpty(shortName)) {
                    shortName = c.getString(shortNameIdx);
                }
                measure = new Measure(id, name, shortName);
            }
        } finally {
            c.close();
        }
        return measure;
    }

    /**
     * Saves every measure in one transaction; overload resolution picks the private save(Measure)
     * for each element.
     */
    public void save(List<Measure> measurements) {
        openTransaction();
        for (Measure m : measurements) {
            save(m);
        }
        closeSuccessTransaction();
    }

    @Override
    protected void setUp() {
        // Localized columns exist only for ENGLISH and RUSSIAN, so "NAME_" + location.name() used
        // elsewhere matches a column only for these two values.
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ");
        query.append(TABLE_NAME);
        query.append(" (");
        query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("NAME").append(" VARCHAR(255), ");
        query.append("NAME_" + Location.ENGLISH.name()).append(" VARCHAR(255), ");
        query.append("NAME_" + Location.RUSSIAN.name()).append(" VARCHAR(255), ");
        query.append("SHORT_NAME").append(" VARCHAR(15), ");
        query.append("SHORT_NAME_" + Location.ENGLISH.name()).append(" VARCHAR(15), ");
        query.append("SHORT_NAME_" + Location.RUSSIAN.name()).append(" VARCHAR(15), ");
        query.append("MODIFICATION_DATE").append(" INTEGER, ");
        query.append("SYCHRONIZE").append(" BOOLEAN, ");
        query.append("HIDDEN").append(" BOOLEAN");
        query.append(")");
        synchronized (this) {
            super.executeSQL(query.toString());
        }
    }

    /**
     * Inserts the measure under its own id with only the base names, marked as synchronized and
     * visible; the localized columns stay empty until fillLocation writes them.
     */
    private void save(Measure m) {
        ContentValues cv = new ContentValues();
        cv.put("_id", m.getId());
        cv.put("NAME", m.getName());
        cv.put("SHORT_NAME", m.getShortName());
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        cv.put("SYCHRONIZE", 1);
        synchronized (BodyMeasureDao.class) {
            save(cv);
        }
    }
}
