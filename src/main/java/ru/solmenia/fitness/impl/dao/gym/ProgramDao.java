/*
 * Stores workout programs in the COMPLEXES table and tracks each row's synchronization state in
 * the SYCHRONIZE flag. Local writes (create, save(IProgram), and update with isSynchronized false)
 * mark a row unsynced and stamp the current time. getNotSyncPrograms collects those rows as
 * ProgramForSync objects, and the ProgramForSync overloads of save and update store incoming data
 * flagged as synchronized, keeping the object's own modification date. getAll skips hidden rows
 * and resolves names from the NAME_<location> column, falling back to NAME. Methods lock the
 * instance only while obtaining a cursor or writing.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Program;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramForSync;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class ProgramDao extends BaseDao<IProgram> {

    public ProgramDao(Context context) {
        super(context, "COMPLEXES");
    }

    /**
     * Adds a visible, unsynced row carrying both localized names, stamped now; no _id is supplied,
     * so the AUTOINCREMENT key assigns one, and BaseDao.save's result is returned.
     */
    public long create(SharedProgram program) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", program.getName());
        cv.put("NAME_" + Location.ENGLISH, program.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN, program.getNameRus());
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        cv.put("SYCHRONIZE", false);
        synchronized (this) {
            return super.save(cv);
        }
    }

    /**
     * Creates a visible, unsynced program with only NAME set and wraps the id returned by save in
     * a Program, narrowing the long with intValue.
     */
    public IProgram create(String name) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", name);
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        Long id;
        synchronized (this) {
            id = super.save(cv);
        }
        return new Program(id.intValue(), name);
    }

    /**
     * Returns the visible programs (HIDDEN=0), each named by its localized column or by NAME when
     * that is empty; no ordering is requested.
     */
    public List<IProgram> getAll(Location location) {
        List<IProgram> programs = new ArrayList<IProgram>();
        Cursor c;
        synchronized (this) {
            c = getCursor(null, "HIDDEN" + "=0", null);
        }
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
                int idIdx = c.getColumnIndex("_id");
                while (!c.isAfterLast()) {
                    String name = c.getString(nameLocIdx);
                    if (StringUtils.isEmpty(name)) {
                        name = c.getString(nameIdx);
                    }
                    int id = c.getInt(idIdx);
                    IProgram program = new Program(id, name);
                    programs.add(program);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return programs;
    }

    /**
     * Returns null when no row has this id; otherwise builds a Program from NAME, the hidden flag
     * and MODIFICATION_DATE read as epoch milliseconds.
     */
    public IProgram getById(long id) {
        Cursor c;
        synchronized (this) {
            c = getCursor(null, "_id" + "=" + id, null);
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            int nameIdx = c.getColumnIndex("NAME");
            int nameEngIdx = c.getColumnIndex("NAME_" + Location.ENGLISH.name());
            int nameRusIdx = c.getColumnIndex("NAME_" + Location.RUSSIAN.name());
            int idIdx = c.getColumnIndex("_id");
            int removedIdx = c.getColumnIndex("HIDDEN");
            int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
            String name = c.getString(nameIdx);
            c.getString(nameEngIdx);
            c.getString(nameRusIdx);
            int mId = c.getInt(idIdx);
            // A row counts as removed only when HIDDEN holds exactly 1.
            boolean removed = c.getInt(removedIdx) == 1;
            long modTime = c.getLong(modificationDateIdx);
            return new Program(mId, name, removed, new Date(modTime));
        } finally {
            c.close();
        }
    }

    /**
     * Collects every row whose SYCHRONIZE is 0; hidden rows are not filtered out, so they are
     * returned too.
     */
    public List<ProgramForSync> getNotSyncPrograms() {
        List<ProgramForSync> programs = new ArrayList<ProgramForSync>();
        StringBuilder filter = new StringBuilder();
        filter.append("SYCHRONIZE").append("=").append("0");

        Cursor c;
        synchronized (this) {
            c = getCursor(null, filter.toString(), null);
        }
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("NAME");
                int nameEngIdx = c.getColumnIndex("NAME_" + Location.ENGLISH.name());
                int nameRusIdx = c.getColumnIndex("NAME_" + Location.RUSSIAN.name());
                int idIdx = c.getColumnIndex("_id");
                int removedIdx = c.getColumnIndex("HIDDEN");
                int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
                while (!c.isAfterLast()) {
                    String name = c.getString(nameIdx);
                    String nameEng = c.getString(nameEngIdx);
                    String nameRus = c.getString(nameRusIdx);
                    int id = c.getInt(idIdx);
                    boolean removed = c.getInt(removedIdx) == 1;
                    long modTime = c.getLong(modificationDateIdx);
                    // The constructor takes the Russian name before the English one.
                    ProgramForSync program = new ProgramForSync(id, name, nameRus, nameEng, removed, new Date(modTime));
                    programs.add(program);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
        return programs;
    }

    /**
     * Maps a single row the same way getNotSyncPrograms does; the id's string form is placed into
     * the where clause, and null is returned when nothing matches.
     */
    public ProgramForSync getProgramForSyncById(Serializable id) {
        Cursor c;
        synchronized (this) {
            c = getCursor(null, "_id" + "=" + id, null);
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            int nameIdx = c.getColumnIndex("NAME");
            int nameEngIdx = c.getColumnIndex("NAME_" + Location.ENGLISH.name());
            int nameRusIdx = c.getColumnIndex("NAME_" + Location.RUSSIAN.name());
            int idIdx = c.getColumnIndex("_id");
            int removedIdx = c.getColumnIndex("HIDDEN");
            int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
            String name = c.getString(nameIdx);
            String nameEng = c.getString(nameEngIdx);
            String nameRus = c.getString(nameRusIdx);
            int mId = c.getInt(idIdx);
            boolean removed = c.getInt(removedIdx) == 1;
            long modTime = c.getLong(modificationDateIdx);
            return new ProgramForSync(mId, name, nameRus, nameEng, removed, new Date(modTime));
        } finally {
            c.close();
        }
    }

    /**
     * Writes the program under its own id, visible, unsynced and stamped now, so
     * getNotSyncPrograms will return it.
     */
    public long save(IProgram program) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", program.getName());
        cv.put("_id", program.getId());
        cv.put("SYCHRONIZE", 0);
        cv.put("HIDDEN", 0);
        cv.put("MODIFICATION_DATE", new Date().getTime());
        synchronized (this) {
            return super.save(cv);
        }
    }

    /**
     * Stores incoming data as already synchronized, taking the hidden state and modification date
     * from the object rather than from the clock.
     */
    public void save(ProgramForSync program) {
        ContentValues cv = new ContentValues();
        cv.put("_id", program.getId());
        cv.put("NAME", program.getName());
        cv.put("NAME_" + Location.ENGLISH, program.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN, program.getNameRus());
        cv.put("HIDDEN", program.isRemoved() ? 1 : 0);
        cv.put("MODIFICATION_DATE", program.getModificationDate().getTime());
        cv.put("SYCHRONIZE", true);
        synchronized (this) {
            super.save(cv);
        }
    }

    /**
     * Holds the lock across the transaction; the nested save calls re-enter the same monitor.
     */
    public void saveAll(List<IProgram> programs) {
        synchronized (this) {
            openTransaction();
            for (IProgram c : programs) {
                save(c);
            }
            closeSuccessTransaction();
        }
    }

    /**
     * Clearing both localized names makes later getAll calls fall back to the edited NAME. With
     * isSynchronized true the row is marked synced and keeps the program's own date; with false it
     * is marked unsynced and stamped now, so a local rename is returned by getNotSyncPrograms.
     */
    public long update(IProgram program, boolean isSynchronized) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", program.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), "");
        cv.put("NAME_" + Location.RUSSIAN.name(), "");
        cv.put("SYCHRONIZE", isSynchronized);
        cv.put("HIDDEN", program.isRemoved() ? 1 : 0);
        cv.put("MODIFICATION_DATE", isSynchronized ? program.getModificationDate().getTime() : new Date().getTime());
        synchronized (this) {
            return super.update(cv, "_id" + "=" + String.valueOf(program.getId()));
        }
    }

    /**
     * Applies incoming data to the row with the matching _id: names, hidden state and date come
     * from the object, and the row is marked synchronized.
     */
    public void update(ProgramForSync program) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", program.getName());
        cv.put("NAME_" + Location.ENGLISH.name(), program.getNameEng());
        cv.put("NAME_" + Location.RUSSIAN.name(), program.getNameRus());
        cv.put("SYCHRONIZE", 1);
        cv.put("HIDDEN", program.isRemoved() ? 1 : 0);
        cv.put("MODIFICATION_DATE", program.getModificationDate().getTime());
        synchronized (this) {
            super.update(cv, "_id" + "=" + program.getId());
        }
    }

    @Override
    protected void setUp() {
        // The reads treat a flag value of 1 as true, and the filters compare flags with 0.
        StringBuilder query = new StringBuilder();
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
}
