/*
 * Stores exercises in the GYMNASTICS SQLite table, each row holding a base name, optional Russian
 * and English names, a muscle group id, a modification time in milliseconds, a SYCHRONIZE flag and
 * a HIDDEN flag. Rows built from ExerciseForSync objects are written with SYCHRONIZE set to 1,
 * while local creations and saves write 0. getNotSyncExercises gathers the 0 rows, and
 * fillSynchronizeColumn resets the flags from an id list. The lookup methods join MUSCLE_GROUP and
 * prefer the localized name column for the requested Location, falling back to NAME when it is
 * empty. Each query or write call to the base class runs inside synchronized(this).
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Exercise;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Bound to the GYMNASTICS table through the base constructor, so TABLE_NAME in the queries below
 * names that table.
 */
public class ExerciseDao extends BaseDao<IExercise> {

	public ExerciseDao(Context context) {
		super(context, "GYMNASTICS");
	}
	
	/**
	 * Writes the caller's _id instead of letting the database assign one, and marks the row
	 * synchronized with HIDDEN taken from isRemove(). The value returned by save is discarded.
	 */
	public void create(ExerciseForSync gymnastic) {
		
		ContentValues cv = new ContentValues();
		cv.put("_id", gymnastic.getId());
		cv.put("NAME", gymnastic.getName());
		cv.put("NAME_" + Location.RUSSIAN.name(), gymnastic.getRussianName());
		cv.put("NAME_" + Location.ENGLISH.name(), gymnastic.getEnglishName());
		cv.put("MUSCLE_GROUP_ID", gymnastic.getMuscleGroup());
		cv.put("MODIFICATION_DATE", gymnastic.getModificationDate().getTime());
		cv.put("SYCHRONIZE", 1);
		cv.put("HIDDEN", gymnastic.isRemove() ? 1 : 0);
		
		synchronized (this) {
			super.save(cv);
		}
	}
	
	/**
	 * No _id is put, so the database assigns it through AUTOINCREMENT. The row is stamped with the
	 * current time and left unsynchronized, so getNotSyncExercises will pick it up.
	 */
	public long create(SharedExerciseItem item) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", item.getName());
		cv.put("NAME_" + Location.RUSSIAN.name(), item.getNameRus());
		cv.put("NAME_" + Location.ENGLISH.name(), item.getNameEng());
		cv.put("MUSCLE_GROUP_ID", item.getMuscleGroup().getId());
		cv.put("MODIFICATION_DATE", new Date().getTime());
		cv.put("SYCHRONIZE", 0);
		cv.put("HIDDEN", 0);
		synchronized (this) {
			return super.save(cv);
		}
	}
	
	/**
	 * Only NAME is stored and both localized columns stay null, so the getters fall back to NAME
	 * for this row. The returned Exercise reuses the same Date that was written, so its time
	 * matches the stored MODIFICATION_DATE.
	 */
	public IExercise create(String name, IMuscleGroup muscleGroup) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("MUSCLE_GROUP_ID", muscleGroup.getId());
		Date modificationDate = new Date();
		cv.put("MODIFICATION_DATE", modificationDate.getTime());
		cv.put("SYCHRONIZE", 0);
		cv.put("HIDDEN", 0);
		Long id;
		synchronized (this) {
			id = super.save(cv);
		}
		return new Exercise(id, name, muscleGroup, modificationDate, false);
	}
	
	/**
	 * filter is spliced unchanged into an SQL IN list, so it must be a comma-separated list of
	 * ids. With filter "3,7", rows 3 and 7 get SYCHRONIZE 1 and every other row gets 0. The two
	 * updates take the lock separately and share no transaction.
	 */
	public void fillSynchronizeColumn(String filter) {
		
		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 1);
		
		synchronized (this) {
			update(cv, "_id" + " in (" + filter + ")");
		}
		
		ContentValues cvNotSync = new ContentValues();
		cvNotSync.put("SYCHRONIZE", 0);
		
		synchronized (this) {
			update(cvNotSync, "_id" + " not in (" + filter + ")");
		}
	}
	
	/**
	 * The single-quoted aliases give each output column a distinct name, because both tables have
	 * _id and NAME columns. With Location.ENGLISH the localized column is NAME_ENGLISH, read back
	 * as eName_ENGLISH. The inner join returns no row, and so null, when the exercise's
	 * MUSCLE_GROUP_ID has no matching group.
	 */
	public IExercise getById(long id, Location location) {
		StringBuilder query = new StringBuilder();
		query.append("select ").append("e.").append("NAME").append(" '").append("eName").append("'");
		query.append(", ").append("e.").append("NAME_" + location.name()).append(" '").append("eName" + "_" +
				location.name()).append("'");
		query.append(", ").append("e.").append("HIDDEN");
		query.append(", ").append("e.").append("MODIFICATION_DATE");
		query.append(", ").append("mGroup.").append("_id").append(" '").append("muscleGroupId").append("'");
		query.append(", ").append("mGroup.").append("NAME").append(" '").append("muscleGroupName").append("'");
		query.append(", ").append("mGroup.").append("NAME_" + location.name()).append(" '").append("muscleGroupName" + "_" +
				location.name()).append("'");
		query.append(" from ").append(TABLE_NAME).append(" e");
		
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where ").append("mGroup.").append("_id").append("=").append("e.").append("MUSCLE_GROUP_ID");
		query.append(" and ").append("e.").append("_id").append("=").append(id);
		
		Cursor cursor;
		synchronized (this) {
			cursor = rawQuery(query.toString());
		}
		
		IExercise exercise = null;
		
		try {
			if (cursor.moveToFirst()) {
				
				// Indices are looked up by the aliases set in the select list, not by the raw
				// column names.
				int nameIdx = cursor.getColumnIndex("eName");
				int nameLocIdx = cursor.getColumnIndex("eName" + "_" + location.name());
				int groupIdIdx = cursor.getColumnIndex("muscleGroupId");
				int groupNameIdx = cursor.getColumnIndex("muscleGroupName");
				int groupNameLocIdx = cursor.getColumnIndex("muscleGroupName" + "_" + location.name());
				
				int removedIdx = cursor.getColumnIndex("HIDDEN");
				int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");

				// e._id is the primary key, so the loop sees at most one row.
				while (!cursor.isAfterLast()) {
					String name = cursor.getString(nameLocIdx);
					// An empty translation falls back to the base NAME, and the group name below
					// is resolved the same way.
					if (StringUtils.isEmpty(name)) {
						name = cursor.getString(nameIdx);
					}
					int groupId = cursor.getInt(groupIdIdx);
					String gName = cursor.getString(groupNameLocIdx);
					if (StringUtils.isEmpty(gName)) {
						gName = cursor.getString(groupNameIdx);
					}
					
					long modificationTime = cursor.getLong(modificationIdx);
					boolean removed = cursor.getInt(removedIdx) == 1;
					exercise = new Exercise(id, name, groupId, gName, new Date(modificationTime), removed);
					
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return exercise;
	}
	
	/**
	 * The name is matched against NAME first, then NAME_RUSSIAN, then NAME_ENGLISH, and the first
	 * pass that returns rows wins. Matching uses LIKE with UPPER on both sides, so % and _ inside
	 * name act as wildcards.
	 */
	public IExercise getByName(String name, Location location) {
		
		StringBuilder query = new StringBuilder();
		query.append("select ").append("e.").append("NAME").append(" '").append("eName").append("'");
		query.append(", ").append("e.").append("NAME_" + location.name()).append(" '").append("eName" + "_" + location.name()).append("'");
		query.append(", ").append("e.").append("_id");
		query.append(", ").append("e.").append("HIDDEN");
		query.append(", ").append("e.").append("MODIFICATION_DATE");
		query.append(", ").append("mGroup.").append("_id").append(" '").append("muscleGroupId").append("'");
		query.append(", ").append("mGroup.").append("NAME").append(" '").append("muscleGroupName").append("'");
		query.append(", ").append("mGroup.").append("NAME_" + location.name()).append(" '").append("muscleGroupName" + "_" + location.name()).append("'");
		query.append(" from ").append(TABLE_NAME).append(" e");
		
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where ").append("mGroup.").append("_id").append("=").append("e.").append("MUSCLE_GROUP_ID");
		
		// quotes are doubled so the name cannot break out of the SQL string literal
		String likeName = name == null ? null : name.replace("'", "''");
		
		// Each pass copies the shared select and join text and adds only its own name condition.
		StringBuilder nameQuery = new StringBuilder(query);
		nameQuery.append(" and UPPER(e.").append("NAME").append(") like UPPER('").append(likeName).append("')");
		
		Cursor cursor;
		synchronized (this) {
			cursor = rawQuery(nameQuery.toString());
		}
		
		// The empty cursor is closed before the next pass replaces it. If all three passes are
		// empty, the method returns without reaching the try block.
		if (cursor.getCount() == 0) {
			cursor.close();
			StringBuilder ruQuery = new StringBuilder(query);
			ruQuery.append(" and UPPER(e.").append("NAME").append("_").append(Location.RUSSIAN.name()).append(") like UPPER('").append(likeName).append("')");
			synchronized (this) {
				cursor = rawQuery(ruQuery.toString());
			}
			
			if (cursor.getCount() == 0) {
				cursor.close();
				StringBuilder enQuery = new StringBuilder(query);
				enQuery.append(" and UPPER(e.").append("NAME").append("_").append(Location.ENGLISH.name()).append(") like UPPER('").append(likeName).append("')");
				synchronized (this) {
					cursor = rawQuery(enQuery.toString());
				}
				if (cursor.getCount() == 0) {
					cursor.close();
					return null;
				}
			}
		}
		
		IExercise result = null;
		
		try {
			if (cursor.moveToFirst()) {
				
				int idIdx = cursor.getColumnIndex("_id");
				int nameIdx = cursor.getColumnIndex("eName");
				int nameLocIdx = cursor.getColumnIndex("eName" + "_" + location.name());
				int groupIdIdx = cursor.getColumnIndex("muscleGroupId");
				int groupNameIdx = cursor.getColumnIndex("muscleGroupName");
				int groupNameLocIdx = cursor.getColumnIndex("muscleGroupName" + "_" + location.name());
				
				int removedIdx = cursor.getColumnIndex("HIDDEN");
				int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");

				// When several rows match, the loop overwrites result on each row, so the last
				// matching row is returned.
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(idIdx);
					String mName = cursor.getString(nameLocIdx);
					if (StringUtils.isEmpty(mName)) {
						mName = cursor.getString(nameIdx);
					}
					int groupId = cursor.getInt(groupIdIdx);
					String gName = cursor.getString(groupNameLocIdx);
					if (StringUtils.isEmpty(gName)) {
						gName = cursor.getString(groupNameIdx);
					}
					
					long modificationTime = cursor.getLong(modificationIdx);
					boolean removed = cursor.getInt(removedIdx) == 1;
					result = new Exercise(id, mName, groupId, gName, new Date(modificationTime), removed);
					
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Resolves the exercise through a TRAINING_GYMNASTICS row id, joining training entry to
	 * exercise to muscle group.
	 */
	public IExercise getByTrainingGymnasticId(int tGymnasticId, Location location) {
		StringBuilder query = new StringBuilder();
		// The exercise columns are not aliased. Because mGroup._id and mGroup.NAME carry aliases,
		// the lookups for "_id" and "NAME" below find g's columns.
		query.append("select ").append("g.").append("_id");
		query.append(", ").append("g.").append("NAME");
		query.append(", ").append("g.").append("NAME_" + location.name());
		query.append(", ").append("g.").append("MODIFICATION_DATE");
		query.append(", ").append("g.").append("HIDDEN");
		query.append(", ").append("mGroup.").append("_id").append(" '").append("muscleGroupId").append("'");
		query.append(", ").append("mGroup.").append("NAME").append(" '").append("muscleGroupName").append("'");
		query.append(", ").append("mGroup.").append("NAME_" + location.name()).append(" '").append("muscleGroupName" + "_" +
				location.name()).append("'");
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tg.").append("_id").append("=").append(tGymnasticId);
		query.append(" and g.").append("_id").append("=").append("tg.").append("GYMNASTIC_ID");
		query.append(" and mGroup.").append("_id").append("=").append("g.").append("MUSCLE_GROUP_ID");
		
		Cursor cursor;
		synchronized (this) {
			cursor = rawQuery(query.toString());
		}
		
		try {
			// Only the first row is read, and null is returned when the join finds no row.
			if (cursor.moveToFirst()) {
				int idIdx = cursor.getColumnIndex("_id");
				int gymnasticNameIdx = cursor.getColumnIndex("NAME");
				int gymnasticNameLocIdx = cursor.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = cursor.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = cursor.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = cursor.getColumnIndex("muscleGroupName" + "_" + location.name());
				int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
				int removedIdx = cursor.getColumnIndex("HIDDEN");
				
				long id = cursor.getLong(idIdx);
				String name = cursor.getString(gymnasticNameLocIdx);
				if (StringUtils.isEmpty(name)) {
					name = cursor.getString(gymnasticNameIdx);
				}
				int mGroupId = cursor.getInt(muscleGroupIdIdx);
				String gName = cursor.getString(muscleGroupNameLocIdx);
				if (StringUtils.isEmpty(gName)) {
					gName = cursor.getString(muscleGroupNameIdx);
				}
				long modificationTime = cursor.getLong(modificationIdx);
				boolean removed = cursor.getInt(removedIdx) == 1;
				
				return new Exercise(id, name, mGroupId, gName, new Date(modificationTime), removed);
			}
		} finally {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Collects every row whose SYCHRONIZE is 0, including hidden ones, with both localized names
	 * copied raw and no fallback to NAME.
	 */
	public List<ExerciseForSync> getNotSyncExercises() {
		List<ExerciseForSync> gymnastics = new ArrayList<ExerciseForSync>();
		
		StringBuilder filter = new StringBuilder();
		filter.append("SYCHRONIZE").append("=0");
		
		Cursor cursor;
		synchronized (this) {
			cursor = getCursor(null, filter.toString(), null);
		}
		
		try {
			if (cursor.moveToFirst()) {
				
				int idIdx = cursor.getColumnIndex("_id");
				int nameIdx = cursor.getColumnIndex("NAME");
				int nameEngIdx = cursor.getColumnIndex("NAME_" + Location.ENGLISH.name());
				int nameRusIdx = cursor.getColumnIndex("NAME_" + Location.RUSSIAN.name());
				int groupIdIdx = cursor.getColumnIndex("MUSCLE_GROUP_ID");
				int removedIdx = cursor.getColumnIndex("HIDDEN");
				int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");

				while (!cursor.isAfterLast()) {
					// _id is read as int here, while getByName reads it as long.
					int id = cursor.getInt(idIdx);
					String name = cursor.getString(nameIdx);
					String nameEng = cursor.getString(nameEngIdx);
					String nameRus = cursor.getString(nameRusIdx);
					int group = cursor.getInt(groupIdIdx);
					int remove = cursor.getInt(removedIdx);
					long modTime = cursor.getLong(modificationIdx);
					ExerciseForSync gymnastic = new ExerciseForSync(id, name, nameRus, nameEng, group, remove == 1, new Date(modTime));
					gymnastics.add(gymnastic);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		
		return gymnastics;
	}
	
	/**
	 * Reads the row regardless of its SYCHRONIZE flag. It returns null when no row has this id.
	 */
	public ExerciseForSync getSyncExercise(int id) {
		Cursor cursor;
		synchronized (this) {
			cursor = getCursor(null, "_id" + "=" + id, null);
		}
		try {
			if (cursor.moveToFirst()) {
				int nameIdx = cursor.getColumnIndex("NAME");
				int nameEngIdx = cursor.getColumnIndex("NAME_" + Location.ENGLISH.name());
				int nameRusIdx = cursor.getColumnIndex("NAME_" + Location.RUSSIAN.name());
				int groupIdIdx = cursor.getColumnIndex("MUSCLE_GROUP_ID");
				int removedIdx = cursor.getColumnIndex("HIDDEN");
				int modificationIdx = cursor.getColumnIndex("MODIFICATION_DATE");
				String name = cursor.getString(nameIdx);
				String nameEng = cursor.getString(nameEngIdx);
				String nameRus = cursor.getString(nameRusIdx);
				int group = cursor.getInt(groupIdIdx);
				int remove = cursor.getInt(removedIdx);
				long modTime = cursor.getLong(modificationIdx);
				return new ExerciseForSync(id, name, nameRus, nameEng, group, remove == 1, new Date(modTime));
			}
		} finally {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Always writes HIDDEN 0, SYCHRONIZE 0 and the current time, whatever the exercise holds. The
	 * localized name columns are not part of the values.
	 */
	public long save(IExercise exercise) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", exercise.getName());
		cv.put("_id", exercise.getId());
		cv.put("HIDDEN", 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		cv.put("SYCHRONIZE", 0);
		cv.put("MUSCLE_GROUP_ID", exercise.getMuscleGroup().getId());
		synchronized (this) {
			return super.save(cv);
		}
	}
	
	/**
	 * All saves run in one transaction under the lock. Java monitors are reentrant, so the
	 * synchronized block inside save does not block this thread.
	 */
	public void saveAll(List<IExercise> exercises) {
		synchronized (this) {
			openTransaction();
			try {
				for (IExercise exercise : exercises) {
					save(exercise);
				}
			} catch (RuntimeException e) {
				// A RuntimeException rolls back every save made so far in this call and is
				// rethrown. closeSuccessTransaction runs only after every exercise has been saved.
				rollbackTransaction();
				throw e;
			}
			closeSuccessTransaction();
		}
	}

	/**
	 * Applies incoming sync data to the row with the same _id and marks it synchronized. A null
	 * modification date is replaced by the current time.
	 */
	public long update(ExerciseForSync exercise) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", exercise.getName());
		cv.put("NAME_" + Location.ENGLISH.name(), exercise.getEnglishName());
		cv.put("NAME_" + Location.RUSSIAN.name(), exercise.getRussianName());
		cv.put("MUSCLE_GROUP_ID", exercise.getMuscleGroup());
		cv.put("HIDDEN", exercise.isRemove() ? 1 : 0);
		cv.put("SYCHRONIZE", 1);
		cv.put("MODIFICATION_DATE", exercise.getModificationDate() == null ? new Date().getTime() : exercise.getModificationDate().getTime());
		synchronized (this) {
			return super.update(cv, "_id" + "=" + exercise.getId());
		}
	}

	/**
	 * Both localized names are blanked, so after this edit the getters fall back to the new NAME
	 * instead of a stale translation. The caller chooses the SYCHRONIZE value through
	 * isSynchronized.
	 */
	public long update(IExercise exercise, boolean isSynchronized) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", exercise.getName());
		cv.put("NAME_" + Location.ENGLISH.name(), "");
		cv.put("NAME_" + Location.RUSSIAN.name(), "");
		cv.put("MUSCLE_GROUP_ID", exercise.getMuscleGroup().getId());
		cv.put("HIDDEN", exercise.isRemoved() ? 1 : 0);
		cv.put("SYCHRONIZE", isSynchronized ? 1 : 0);
		cv.put("MODIFICATION_DATE", exercise.getModificationDate() == null ? new Date().getTime() : exercise.getModificationDate().getTime());
		synchronized (this) {
			return super.update(cv, "_id" + "=" + String.valueOf(exercise.getId()));
		}
	}
	
	/**
	 * Both statements use IF NOT EXISTS, so repeated calls leave an existing table and index in
	 * place.
	 */
	@Override
	protected void setUp() {
		
		StringBuilder query = new StringBuilder();
		// SYCHRONIZE and HIDDEN are declared BOOLEAN, but the code writes and compares them as 0
		// and 1 integers.
		query.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
		query.append(" (");
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		query.append("NAME").append(" VARCHAR(255), ");
		query.append("NAME_" + Location.ENGLISH.name()).append(" VARCHAR(255), ");
		query.append("NAME_" + Location.RUSSIAN.name()).append(" VARCHAR(255), ");
		query.append("MUSCLE_GROUP_ID").append(" INTEGER, ");
		
		query.append("MODIFICATION_DATE").append(" INTEGER, ");
		query.append("SYCHRONIZE").append(" BOOLEAN, ");
		query.append("HIDDEN").append(" BOOLEAN");
		query.append(")");
		
		synchronized (this) {
			executeSQL(query.toString());			
		}
		
		// Indexes MUSCLE_GROUP_ID, the column that the lookup queries join MUSCLE_GROUP on.
		StringBuilder query1 = new StringBuilder();
		query1.append("CREATE INDEX IF NOT EXISTS MUSCLEGROUP ON ").append(TABLE_NAME).append(" (").append("MUSCLE_GROUP_ID").append(")");
		
		synchronized (this) {
			executeSQL(query1.toString());			
		}
	}
}
