/*
 * Shared base for the fitness DAOs: it fixes the name passed to the library BaseDao and defines
 * the table and column names that subclasses build queries with. It also adds sync-flag and
 * soft-delete updates. Each subclass passes its own table name to the constructor, and the methods
 * here write through the inherited update(ContentValues, String). Rows carry a SYCHRONIZE flag:
 * local changes set it to 0, and successSynchronize sets it back to 1 for the given ids.
 */
package ru.solmenia.fitness.impl.dao;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

public abstract class BaseDao<I extends IDomainObject<? extends Serializable>> extends ru.obnolio.utilcommons.dao.BaseDao<I> {

	/**
	 * Passed to the library constructor along with the table name, and the same for every
	 * subclass.
	 */
	private static final String BASE_NAME = "Fitness";

	//CONSTANTS
	protected static final String NAME = "NAME";
	protected static final String SHORT_NAME = "SHORT_NAME";
	protected static final String CREATION_DATE = "CREATION_DATE";
	protected static final String SEACH_NAME = "SEACH_NAME";
	protected static final String TYPE = "TYPE";
	protected static final String PARENT_ID = "PARENT_ID";
	protected static final String HIDDEN = "HIDDEN";
	protected static final String TEXT = "text";
	protected static final String OWN = "OWN";
	protected static final String STRETCH = "STRETCH";
	protected static final String MODIFICATION_DATE = "MODIFICATION_DATE";
	/**
	 * The stored column name is SYCHRONIZE, so SQL that writes the column out by hand must use
	 * that spelling, not the constant's name.
	 */
	protected static final String SYNCHRONIZE = "SYCHRONIZE";


	/**
	 * The stored table names differ from the constant names: exercises live in GYMNASTICS,
	 * programs in COMPLEXES and workouts in TRAININGS. Renaming a string points queries at a
	 * different table.
	 */
	protected static final String EXERCISE_TABLE_NAME = "GYMNASTICS";
	protected static final String EXERCISE_MEASURE_TABLE_NAME = "GYMNASTIC_MEASURES";
	protected static final String MUSCLE_GROUP_TABLE_NAME = "MUSCLE_GROUP";
	protected static final String PROGRAM_TABLE_NAME = "COMPLEXES";
	protected static final String PROGRAM_WORKOUT_TABLE_NAME = "COMPLEX_TRAINING";
	protected static final String WORKOUT_TABLE_NAME = "TRAININGS";
	protected static final String WORKOUT_EXERCISE_TABLE_NAME = "TRAINING_GYMNASTICS";

	protected static final String BODY_MEASUREMENT_TABLE_NAME = "BODY_MEASUREMENT";
	protected static final String WORKOUT_STATISTICS_TABLE_NAME = "TRAINING_STATISTICS_PARENT";
	protected static final String WORKOUT_SET_STATISTICS_TABLE_NAME = "TRAINING_STATISTICS";
	protected static final String WORKOUT_EXERCISE_INFO_STATISTICS_TABLE_NAME = "WORKOUT_EXERCISE_INFO_STATISTICS";
	protected static final String SET_MEASURES_TABLE_NAME = "APPROACH_MEASURES";
	protected static final String COUNT = "COUNT";
	protected static final String MEASUREMENT_TABLE_NAME = "MEASUREMENT";
	protected static final String BODY_STATISTIC_TABLE_NAME = "BODY_STATISTICS";
	protected static final String OTHER_STATISTIC_TABLE_NAME = "other_statistics";

	protected static final String TEMP_WORKOUT_KEY_VALUE_TABLE_NAME = "temp_workout_key_value";
	protected static final String TEMP_WORKOUT_EXERCISE_TABLE_NAME = "temp_workout_exercise";
	protected static final String TEMP_SET_MEASURES_TABLE_NAME = "temp_set_measures";


	/**
	 * Column names again differ from their constants, such as ORDER stored as PROCESS and SET as
	 * APPROACH. These constants are public, so code outside the DAO package can use them.
	 */
	public static final String ORDER = "PROCESS";
	public static final String SET = "APPROACH";
	public static final String WORKOUT_EXERCISE_ID = "TRAINING_GYMNASTIC_ID";
	public static final String VALUE = "VALUE";
	public static final String DATE = "DATE";
	public static final String MEASURE_ID = "MEASURE_ID";
	public static final String WORKOUT_ID = "TRAINING_ID";
	public static final String PROGRAM_ID = "COMPLEX_ID";
	public static final String EXERCISE_ID = "GYMNASTIC_ID";
	public static final String START_DATE = "START_DATE";
	public static final String END_DATE = "END_DATE";
	public static final String SUPERSET = "SUPERSET";
	public static final String SUPERSET_ORDER = "SUPERSET_ORDER";
	public static final String WORKOUT_STATISTIC_ID = "TRAINING_STATISTIC_ID";


	public BaseDao(Context context, String table) {
		super(context, BASE_NAME, table);
	}

	/**
	 * Writes SYCHRONIZE = 0 and passes null as the selection, so no id filter is given and the
	 * reset is not limited to particular rows.
	 */
	public void cleanAllSynchronize() {
		ContentValues cv = new ContentValues();
		cv.put(SYNCHRONIZE, 0);
		update(cv, null);
	}


	/*Delete methods*/

	public void hide(I item){
		// Soft delete: the row stays, but HIDDEN becomes 1 and the sync flag drops to 0 so the
		// change counts as unsynced. The modification date is set to the current time in epoch
		// milliseconds.
		ContentValues cv = new ContentValues();
		cv.put(HIDDEN, 1);
		cv.put(SYNCHRONIZE , 0);
		cv.put(MODIFICATION_DATE, (new Date()).getTime());
		// The selection is built by string concatenation on _id, so id 42 gives "_id=42". The item
		// must be non-null, since its id is read.
		update(cv, "_id=" + item.getId());
	}

	/**
	 * synchronizedIds is spliced as-is into an IN clause, so it must be a comma-separated id list:
	 * "3,5,8" becomes "_id in (3,5,8)", and those rows get the flag 1.
	 */
	public void successSynchronize(String synchronizedIds) {
		ContentValues cv = new ContentValues();
		cv.put(SYNCHRONIZE, 1);
		update(cv, "_id in (" + synchronizedIds + ")");
	}

}
