/*
 * Keeps body measurement definitions in the BODY_MEASUREMENT table, each with a base name, a short
 * name and per-Location copies of both. save(List) loads rows in a transaction, and fillLocation
 * then writes the localized columns for one Location. getAll and getAllAsStrings read the rows
 * back, preferring the localized value and falling back to the base one when it is empty. Data
 * reads and writes lock on BodyMeasureDao.class, which all instances share, while setUp locks on
 * the instance.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class BodyMeasureDao extends BaseDao<BodyMeasure> {

    public BodyMeasureDao(Context context) {
        super(context, "BODY_MEASUREMENT");
    }

    /**
     * Writes one measurement under its given id with the current time. The row is not hidden and
     * is marked synchronized; localized columns are not set here.
     */
    private void save(BodyMeasure bm) {
        ContentValues cv = new ContentValues();
        cv.put("_id", bm.getId());
        cv.put("NAME", bm.getName());
        cv.put("SHORT_NAME", bm.getShortName());
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", (new Date()).getTime());
        cv.put("SYCHRONIZE", 1);
        synchronized (BodyMeasureDao.class) {
            save(cv);
        }
    }

    /**
     * For each measurement, writes its name and short name into the given location's columns of
     * the row with the same id, e.g. Location.RUSSIAN fills NAME_RUSSIAN and SHORT_NAME_RUSSIAN.
     * Each row is updated on its own, outside any transaction.
     */
    public void fillLocation(List<BodyMeasure> bodyMeasurements, Location location) {
        for (BodyMeasure bm : bodyMeasurements) {
            ContentValues cv = new ContentValues();
            cv.put("NAME_" + location.name(), bm.getName());
            cv.put("SHORT_NAME_" + location.name(), bm.getShortName());
            synchronized (BodyMeasureDao.class) {
                update(cv, "_id=" + String.valueOf(bm.getId()));
            }
        }
    }

    /**
     * Builds one BodyMeasure per row, using the localized name and short name where they are
     * non-empty and the base columns otherwise. An empty table yields an empty list.
     */
    public List<BodyMeasure> getAll(Location location) {
        Cursor cursor;
        synchronized (BodyMeasureDao.class) {
            cursor = getCursor(null, null, "_id");
        }

        List<BodyMeasure> bodyMeasures = new ArrayList<BodyMeasure>();
        try {

            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("_id");
                int nameIdx = cursor.getColumnIndex("NAME");
                int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
                int shortNameIdx = cursor.getColumnIndex("SHORT_NAME");
                int shortNameLocIdx = cursor.getColumnIndex("SHORT_NAME_" + location.name());
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(idIdx);
                    String name = cursor.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name))
                        name = cursor.getString(nameIdx);
                    String shortName = cursor.getString(shortNameLocIdx);
                    if (StringUtils.isEmpty(shortName))
                        shortName = cursor.getString(shortNameIdx);
                    bodyMeasures.add(new BodyMeasure(id, name, shortName));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return bodyMeasures;
    }

    public String[] getAllAsStrings(Location location) {
        Cursor cursor;
        synchronized (BodyMeasureDao.class) {
            cursor = getCursor(null, null, "_id");
        }

        // The array is sized from the row count before reading, so each row fills one slot in
        // cursor order; zero rows give a zero-length array.
        String[] bodyMeasures = new String[cursor.getCount()];
        try {

            if (cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex("NAME");
                int nameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
                int i = 0;
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = cursor.getString(nameIdx);
                    }
                    bodyMeasures[i++] = name;
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return bodyMeasures;
    }

    /**
     * Saves every measurement between openTransaction and closeSuccessTransaction, with each
     * single save taking the class lock in turn.
     */
    public void save(List<BodyMeasure> measurements) {
        openTransaction();
        for (BodyMeasure bm : measurements) {
            save(bm);
        }
        closeSuccessTransaction();
    }

    @Override
    protected void setUp() {
        StringBuilder query = new StringBuilder();
        // Creates the table only if absent; short names are declared as VARCHAR(15).
        query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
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
}
