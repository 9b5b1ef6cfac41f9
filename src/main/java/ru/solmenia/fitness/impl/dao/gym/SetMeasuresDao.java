/*
 * Stores and reads the measure values of workout exercise sets in the APPROACH_MEASURES table, one
 * row per workout exercise id, measure and approach number. Local edits (save, saveAll,
 * addMeasureValue, update by item) write SYCHRONIZE 0 with a current MODIFICATION_DATE.
 * getNotSyncWorkoutExerciseSet collects those rows, and successSynchronize, create and update with
 * a true flag write SYCHRONIZE 1. getSets rebuilds Set objects by grouping rows on approach number
 * and uses approach minus one as the list position, which matches the 1-based numbering that
 * saveAll writes. Most database calls run inside blocks synchronized on this instance, while
 * getSet locks the class object instead.
 */
package ru.solmenia.fitness.impl.dao.gym;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.domain.gym.Exercise;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class SetMeasuresDao extends BaseDao {

	public SetMeasuresDao(Context context) {
		super(context, "APPROACH_MEASURES");
	}
	
	/**
	 * Creates the table and indexes on TRAINING_GYMNASTIC_ID, APPROACH and MEASURE_ID; IF NOT
	 * EXISTS lets it run again on an existing database without error. Column names here must match
	 * the literals used by every query below, including the SYCHRONIZE spelling.
	 */
	@Override
	protected void setUp() {
		StringBuilder query;
		query = new StringBuilder();
		query.append("CREATE TABLE IF NOT EXISTS ");
		query.append(TABLE_NAME);
		query.append(" (");
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		query.append("TRAINING_GYMNASTIC_ID").append(" INTEGER, ");
		query.append("MEASURE_ID").append(" INTEGER, ");
		query.append("APPROACH").append(" INTEGER, ");
		query.append("VALUE").append(" REAL, ");
		query.append("SYCHRONIZE").append(" BOOLEAN, ");
		query.append("MODIFICATION_DATE").append(" INTEGER, ");
		query.append("STRETCH").append(" BOOLEAN");
		query.append(")");
		synchronized (this) {
			executeSQL(query.toString());
		}
		
		query = new StringBuilder();
		query.append("CREATE INDEX IF NOT EXISTS ").append("TRAINING");
		query.append(" ON ").append(TABLE_NAME);
		query.append(" (").append("TRAINING_GYMNASTIC_ID").append(")");
		synchronized (this) {
			executeSQL(query.toString());
		}
		
		query = new StringBuilder();
		query.append("CREATE INDEX IF NOT EXISTS ").append("APPROACH");
		query.append(" ON ").append(TABLE_NAME);
		query.append(" (").append("APPROACH").append(")");
		synchronized (this) {
			executeSQL(query.toString());
		}
		
		query = new StringBuilder();
		query.append("CREATE INDEX IF NOT EXISTS ").append("MEASURE");
		query.append(" ON ").append(TABLE_NAME);
		query.append(" (").append("MEASURE_ID").append(")");
		synchronized (this) {
			executeSQL(query.toString());
		}
	}

	/**
	 * Sets SYCHRONIZE to 1 on the rows matched by the given filter string; VALUE and
	 * MODIFICATION_DATE are left unchanged.
	 */
	@Override
	public void successSynchronize(String request) {
		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 1);
		synchronized (this) {
			update(cv, request);
		}
	}
	
	/**
	 * Migration that adds TRAINING_GYMNASTIC_ID and fills it per row with the _id of the
	 * TRAINING_GYMNASTICS row having the same TRAINING_ID and GYMNASTIC_ID, so the table must
	 * still hold those two columns when this runs. The ALTER must come before the UPDATE. In
	 * SQLite a row with no matching pair gets NULL from the scalar subquery, and the ALTER fails
	 * if the column already exists.
	 */
	public void modifyTrainingGymnasticColumns() {
		StringBuilder query;
		query = new StringBuilder();
		query.append("alter table ").append(TABLE_NAME);
		query.append(" add ").append("TRAINING_GYMNASTIC_ID").append(" integer");
		executeSQL(query.toString());
		
		query = new StringBuilder();
		query.append("update ").append(TABLE_NAME);
		query.append(" set ").append("TRAINING_GYMNASTIC_ID").append("=");
		query.append("(select tg.")
		.append("_id");
		
		query.append(" from ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(" where tg.").append("TRAINING_ID");
		query.append("=").append("APPROACH_MEASURES").append(".").append("TRAINING_ID");
		query.append(" and tg.").append("GYMNASTIC_ID");
		query.append("=").append("APPROACH_MEASURES").append(".").append("GYMNASTIC_ID");
		query.append(")");
		executeSQL(query.toString());
	}
	
	/**
	 * Migration that adds STRETCH, then resets SYCHRONIZE to 0 by calling update with a null
	 * filter, so the rows it touches show up again in getNotSyncWorkoutExerciseSet.
	 */
	public void addStretchColumn() {
		StringBuilder q = new StringBuilder();
		q.append("alter table ").append(TABLE_NAME);
		q.append(" add ").append("STRETCH").append(" boolean");
		executeSQL(q.toString());
		
		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 0);
		synchronized (this) {
			update(cv, null);
		} 
	}

	/**
	 * Builds one Set per approach number for the workout exercise and merges all of its items into
	 * them. For each item, its rows (joined to MEASUREMENT for names) are read in approach order,
	 * and each approach's measures are stored under that item in the Set at position approach
	 * minus one. The first item to reach an approach creates that Set, so that item's stretch flag
	 * is the one kept; later items only add their map. An item without rows adds nothing.
	 */
	public List<Set> getSets(WorkoutExercise workoutExercise, Location location) {
		List<Set> sets = new ArrayList<Set>();
		for (WorkoutExerciseItem item : workoutExercise.getItems()) {
			StringBuilder query = new StringBuilder();
			query.append("select sm.").append("VALUE");
			query.append(", sm.").append("APPROACH");
			query.append(", m.").append("_id");
			query.append(", m.").append("NAME");
			// The location enum name selects the localized name columns; when a localized value is
			// empty, the loop falls back to the base NAME or SHORT_NAME.
			query.append(", m.").append("NAME_" + location.name());
			query.append(", m.").append("SHORT_NAME");
			query.append(", m.").append("SHORT_NAME_" + location.name());
			query.append(", sm.").append("STRETCH");
			query.append(" from ").append(TABLE_NAME).append(" sm");
			query.append(", ").append("MEASUREMENT").append(" m");
			query.append(" where sm.").append("TRAINING_GYMNASTIC_ID");
			query.append("=").append(item.getWorkoutExerciseId());
			query.append(" and m.").append("_id").append("=sm.").append("MEASURE_ID");
			query.append(" order by sm.").append("APPROACH");
			Cursor c;
			synchronized (this) {
				c = rawQuery(query.toString());
			}
			
			try {
				if (c.moveToFirst()) {
					// setIndexes writes the shared index fields. This query selects no MEASURE_ID,
					// so measureIdIdx gets -1 there, and the loop uses the local indexes read
					// next.
					setIndexes(c);
					int valueIdx = c.getColumnIndex("VALUE");
					int approachIdx = c.getColumnIndex("APPROACH");
					int stretchIdx = c.getColumnIndex("STRETCH");
					int idIdx = c.getColumnIndex("_id");
					int nameIdx= c.getColumnIndex("NAME");
					int nameLocIdx= c.getColumnIndex("NAME_" + location.name());
					int shortNameIdx = c.getColumnIndex("SHORT_NAME");
					int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
					
					// rows come ordered by approach; measures are collected until the approach changes
					Map<Measure, Double> measures = new TreeMap<Measure, Double>();
					// Approach whose measures are being collected. Example: rows for approaches
					// 1,1,2,2 collect {a,b}, flush it when the third row arrives, and flush the
					// second {a,b} after the last row. If the first row has a higher approach
					// number, an empty map is first flushed for approach 1.
					int previewsApproach = 1;
					// Updated on every row of the current approach, so the last row of an approach
					// decides that Set's stretch flag.
					boolean stretch = false;
					while (!c.isAfterLast()) {
						int appr = c.getInt(approachIdx);
						double value = c.getDouble(valueIdx);
						int id = c.getInt(idIdx);
						String name = c.getString(nameLocIdx);
						if (StringUtils.isEmpty(name)) {
							name = c.getString(nameIdx);
						}
						String shortName = c.getString(shortNameLocIdx);
						if (StringUtils.isEmpty(shortName)) {
							shortName = c.getString(shortNameIdx);
						}
						Measure measure = new Measure(id, name, shortName);
						if (appr == previewsApproach) {
							stretch = c.getInt(stretchIdx) == 1;
							measures.put(measure, value);
						} else {
							// The approach changed, so the finished map is flushed into the Set
							// for previewsApproach. New Sets are appended, so list positions match
							// approach numbers only while approaches run consecutively from 1.
							Map<WorkoutExerciseItem, Map<Measure, Double>> tgi = null;
							if (sets.size() < previewsApproach) {
								tgi = new HashMap<WorkoutExerciseItem, Map<Measure, Double>>();
								Set newSet = new Set(stretch, tgi, workoutExercise);
								sets.add(newSet);
							} else {
								tgi = sets.get(previewsApproach - 1).getExerciseMeasures();
							}
							tgi.put(item, measures);

							// A fresh map is needed because the old one now belongs to the Set;
							// the current row starts the new approach.
							measures = new TreeMap<Measure, Double>();
							measures.put(measure, value);
							stretch = c.getInt(stretchIdx) == 1;
							previewsApproach = appr;
						}
						c.moveToNext();
						// The else branch never flushes the final approach, so after the last row
						// it is stored here under appr, the approach of the row just read.
						if (c.isAfterLast()) {
							Map<WorkoutExerciseItem, Map<Measure, Double>> tgi = null;
							if (sets.size() < appr) {
								tgi = new HashMap<WorkoutExerciseItem, Map<Measure, Double>>();
								Set newSet = new Set(stretch, tgi, workoutExercise);
								sets.add(newSet);
							} else {
								tgi = sets.get(appr-1).getExerciseMeasures();
							}
							tgi.put(item, measures);
						}
					}
				}
			} finally {
				// Each item's cursor is closed in finally, even if reading it throws.
				c.close();
			}
		}
		return sets;
	}
	
	/**
	 * Adds measure m with value val to every existing set of every workout exercise whose
	 * TRAINING_GYMNASTICS row has GYMNASTIC_ID equal to g's id. It first collects the distinct
	 * (workout exercise id, approach) pairs that already have rows, then inserts one unsynced row
	 * per pair. Example: two workouts, each with approaches 1 to 3 of this exercise, give six
	 * inserts. An exercise with no rows gets nothing.
	 */
	public void addMeasureValue(IExercise g, Measure m, double val) {
		StringBuilder query = new StringBuilder();
		query.append("select s.").append("TRAINING_GYMNASTIC_ID");
		query.append(", s.").append("APPROACH");
		query.append(", s.").append("STRETCH");
		query.append(" from ").append(TABLE_NAME).append(" s");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" we");
		query.append(" where we.").append("GYMNASTIC_ID");
		query.append("=").append(g.getId());
		query.append(" and s.").append("TRAINING_GYMNASTIC_ID");
		query.append("=we.").append("_id");
		// Arrays.asList keys compare by their elements, so the several rows of one set (one per
		// measure) collapse into a single key. The stretch value of the last such row read is the
		// one kept.
		Map<List<Integer>, Integer> sets = new HashMap<List<Integer>, Integer>();
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());
		}
		try {
			if (c.moveToFirst()) {
				int workoutExerciseIdIdx = c.getColumnIndex("TRAINING_GYMNASTIC_ID");
				int setIdx = c.getColumnIndex("APPROACH");
				int stretchIdx = c.getColumnIndex("STRETCH");
				while (!c.isAfterLast()) {
					int workoutExerciseId = c.getInt(workoutExerciseIdIdx);
					int set = c.getInt(setIdx);
					int stretch = c.getInt(stretchIdx);
					sets.put(Arrays.asList(Integer.valueOf(workoutExerciseId), Integer.valueOf(set)), stretch);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		
		// Each insert takes the lock on its own; no transaction surrounds this loop.
		for (List<Integer> setKey : sets.keySet()) {
			ContentValues cv = new ContentValues();
			cv.put("TRAINING_GYMNASTIC_ID", setKey.get(0));
			cv.put("MEASURE_ID", m.getId());
			cv.put("APPROACH", setKey.get(1));
			cv.put("VALUE", val);
			cv.put("SYCHRONIZE", 0);
			cv.put("MODIFICATION_DATE", new Date().getTime());
			cv.put("STRETCH", sets.get(setKey));
			synchronized (this) {
				save(cv);
			}
		}
	}

	/**
	 * Deletes every row for one workout exercise id, across all approaches and measures.
	 */
	public void remove(long id) {
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(id);
		synchronized (this) {
			delete(filter.toString());
		}
	}
	
	/**
	 * Issues one delete for each item of the exercise.
	 */
	public void removeAll(WorkoutExercise tGymnastic) {
		for (WorkoutExerciseItem item : tGymnastic.getItems()) {
			remove(item.getWorkoutExerciseId());
		}
	}

	/**
	 * Delegates with the measure id unboxed through intValue, so the measure's id must not be
	 * null.
	 */
	public void save(final WorkoutExerciseItem workoutExerciseItem, int i, Measure measure, double value, boolean stretch) {
		save(workoutExerciseItem.getWorkoutExerciseId(), i, measure.getId().intValue(), value, stretch);
	}
	
	/**
	 * Writes one row marked unsynced and stamped with the current time, storing stretch as 1 or 0.
	 */
	public void save(int workoutExerciseId, int i, int measureId, double value, boolean stretch) {
		ContentValues cv = new ContentValues();
		cv.put("TRAINING_GYMNASTIC_ID", workoutExerciseId);
		cv.put("MEASURE_ID", measureId);
		cv.put("APPROACH", i);
		cv.put("VALUE", value);
		cv.put("SYCHRONIZE", 0);
		cv.put("STRETCH", stretch ? 1 : 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		synchronized (this) {
			save(cv);
		}
	}
	
	/**
	 * Writes every measure of every item in each Set under one lock and one transaction.
	 * Approaches are numbered from 1 in list order, so getSets reads them back to the same
	 * positions. Example: three Sets, each with two items of two measures, write twelve rows with
	 * approaches 1, 2 and 3. Existing rows for these items are not removed here.
	 */
	public void saveAll(WorkoutExercise workoutExercise, List<Set> sets) {
		synchronized (this) {
			openTransaction();
			int i = 0;
			for (Set approach : sets) {
				i++;
				boolean stretch = approach.isStretch();
				Map<WorkoutExerciseItem, Map<Measure, Double>> gymnasticMeasures = approach.getExerciseMeasures();
				for (WorkoutExerciseItem workoutExerciseItem : gymnasticMeasures.keySet()) {
					Map<Measure, Double> measures = gymnasticMeasures.get(workoutExerciseItem);
					for (Measure measure : measures.keySet()) {
						// The nested save takes the same lock again, which Java allows because
						// monitors are reentrant.
						save(workoutExerciseItem, i, measure, measures.get(measure), stretch);
					}
				}
			}
			// Reached only if every save above returns normally.
			closeSuccessTransaction();
		}
	}

	private void save(WorkoutExercise tGymnastic, IWorkout.Approach approach, IWorkout.Measure measure, boolean stretch) {
		
	}

	/**
	 * These fields hold the column positions found by the last setIndexes call.
	 */
	private Integer valueIdx;
	private Integer approachIdx;
	private Integer idIdx;
	private Integer measureIdIdx;
	private int stretchIdx;
	
	/**
	 * Looks up column positions by name in the given cursor; getColumnIndex returns -1 for any
	 * column the cursor lacks.
	 */
	private void setIndexes(Cursor c) {
		idIdx = c.getColumnIndex("_id");
		valueIdx = c.getColumnIndex("VALUE");
		approachIdx = c.getColumnIndex("APPROACH");
		measureIdIdx = c.getColumnIndex("MEASURE_ID");
		stretchIdx = c.getColumnIndex("STRETCH");
	}

	/**
	 * Changes VALUE on the one row keyed by workout exercise id, measure and approach, and marks
	 * it unsynced with a new MODIFICATION_DATE; when no row has that key, this first update
	 * matches nothing. The second update then clears SYCHRONIZE on every row of the same workout
	 * exercise id without touching their MODIFICATION_DATE. The two updates lock separately and
	 * share no transaction.
	 */
	public void update(WorkoutExerciseItem workoutExerciseItem, int approach,
			Measure measure, double value) {
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID");
		filter.append("=").append(workoutExerciseItem.getWorkoutExerciseId());
		filter.append(" and ").append("MEASURE_ID");
		filter.append("=").append(measure.getId());
		filter.append(" and ").append("APPROACH");
		filter.append("=").append(approach);
		ContentValues cv = new ContentValues();
		cv.put("VALUE", value);
		cv.put("SYCHRONIZE", 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		synchronized (this) {
			update(cv, filter.toString());
		}
		StringBuilder workoutFilter = new StringBuilder();
		workoutFilter.append("TRAINING_GYMNASTIC_ID");
		workoutFilter.append("=").append(workoutExerciseItem.getWorkoutExerciseId());
		
		ContentValues workoutCv = new ContentValues();
		workoutCv.put("SYCHRONIZE", 0);
		synchronized (this) {
			update(workoutCv, workoutFilter.toString());
		}
	}

	/**
	 * Returns the row for one key as a sync object, or null when no row matches; if several match,
	 * only the first one read is used. The lock here is the class object, not this instance.
	 */
	public WorkoutExerciseSetForSync getSet(int workoutExerciseId, int approach, int measureId) {
		StringBuilder filter = new StringBuilder();
		
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseId);
		filter.append(" and ").append("APPROACH").append("=").append(approach);
		filter.append(" and ").append("MEASURE_ID").append("=").append(measureId);
		Cursor c;
		synchronized (SetMeasuresDao.class) {
			c = getCursor(null, filter.toString(), null);
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			
			int stretchIdx = c.getColumnIndex("STRETCH");
			int modificationIdx = c.getColumnIndex("MODIFICATION_DATE");
			int valueIdx = c.getColumnIndex("VALUE");
			
			boolean stretched = c.getInt(stretchIdx) == 1;
			long modificationTime = c.getLong(modificationIdx);
			double value = c.getDouble(valueIdx);
			return new WorkoutExerciseSetForSync(workoutExerciseId, measureId, approach, value, new Date(modificationTime), stretched);
		} finally {
			c.close();
		}
	}

	/**
	 * Lists the workout exercises of workout w with tg.HIDDEN 0 that have at least one row in this
	 * table, since the join goes through it. The cursor yields one row per measure row, ordered by
	 * PROCESS and then approach. The LinkedHashMap keeps keys in first-seen order, and each value
	 * list is created empty here.
	 */
	public Map<WorkoutExercise, List<Set>> getExercises(IWorkout w, Location location) {
		StringBuilder query = new StringBuilder();
		// Every _id, NAME and HIDDEN except tg._id, g.NAME and g.HIDDEN gets an alias, and no
		// other MODIFICATION_DATE is selected. That way the plain lookups of _id, NAME, HIDDEN and
		// MODIFICATION_DATE below find the workout exercise and exercise columns.
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		query.append(", tg.").append("SUPERSET");
		query.append(" from ").append(TABLE_NAME).append(" am");
		query.append(", ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tg.").append("TRAINING_ID").append("=").append(w.getId());
		query.append(" and g.").append("_id").append("=tg.").append("GYMNASTIC_ID");
		query.append(" and am.").append("TRAINING_GYMNASTIC_ID").append("=tg.").append("_id");
		query.append(" and tg.").append("HIDDEN").append("=0");
		query.append(" and mGroup.").append("_id").append("=g.").append("MUSCLE_GROUP_ID");
		query.append(" order by ").append("tg.").append("PROCESS");
		query.append(", am.").append("APPROACH");
		query.append(", mid");
		Cursor c;
		synchronized (this) {
			c = rawQuery(query.toString());
		}
		Map<WorkoutExercise, List<Set>> exercises = new LinkedHashMap<WorkoutExercise, List<Set>>();
		try {
			if (c.moveToFirst()) {
				int exerciseIdIdx = c.getColumnIndex("gymnasticId");
				int exerciseNameIdx= c.getColumnIndex("NAME");
				int exerciseNameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificatioTime = c.getColumnIndex("MODIFICATION_DATE");
				int workoutExerciseIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int superOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");
				int workoutExerciseRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				while (!c.isAfterLast()) {
					int workoutExerciseId = c.getInt(workoutExerciseIdIdx);
					int order = c.getInt(orderIdx);
					int superOrder = c.getInt(superOrderIdx);
					String gName = c.getString(exerciseNameLocIdx);
					if (StringUtils.isEmpty(gName)) {
						gName = c.getString(exerciseNameIdx);
					}
					int mGroupId = c.getInt(muscleGroupIdIdx);
					String mGroupName = c.getString(muscleGroupNameLocIdx);
					if (StringUtils.isEmpty(mGroupName)) {
						mGroupName = c.getString(muscleGroupNameIdx);
					}
					IExercise g = new Exercise(c.getInt(exerciseIdIdx),	gName,	mGroupId, 
							mGroupName, new Date(c.getLong(modificatioTime)), c.getInt(removedIdx) == 1);
					boolean workoutExerciseRemoved = c.getInt(workoutExerciseRemovedIdx) == 1;
					boolean superset = c.getInt(supersetIdx) == 1;
					WorkoutExercise workoutExercise = new WorkoutExercise(workoutExerciseId, w, g, order, Integer.valueOf(superOrder), workoutExerciseRemoved, superset);
					// A list is added only when get returns null, so a later row whose
					// WorkoutExercise equals an existing key keeps the first entry.
					List<Set> sets = exercises.get(workoutExercise);
					if (sets == null) {
						sets = new ArrayList<Set>();
						exercises.put(workoutExercise, sets);
					}
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		return exercises;
	}
	
	/**
	 * Returns every row with SYCHRONIZE 0 as a sync object, in cursor order; the list is empty
	 * when there are none.
	 */
	public List<WorkoutExerciseSetForSync> getNotSyncWorkoutExerciseSet() {
		List<WorkoutExerciseSetForSync> sets = new ArrayList<WorkoutExerciseSetForSync>();
		
		StringBuilder filter = new StringBuilder();
		filter.append("SYCHRONIZE").append("=").append(0);
		Cursor c;
		synchronized (this) {
			c = getCursor(null, filter.toString(), null);
		}
		// Fills the shared index fields; the loop reads its own local indexes. The cursor covers
		// all columns, so MEASURE_ID is present here.
		setIndexes(c);
		try {
			if (c.moveToFirst()) {
				int workoutExerciseIdIdx = c.getColumnIndex("TRAINING_GYMNASTIC_ID");
				int measureIdIdx = c.getColumnIndex("MEASURE_ID");
				int valueIdx = c.getColumnIndex("VALUE");
				int approachIdx = c.getColumnIndex("APPROACH");
				int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int stretchIdx = c.getColumnIndex("STRETCH");
				while (!c.isAfterLast()) {
					int workoutExerciseId = c.getInt(workoutExerciseIdIdx);
					int measureId = c.getInt(measureIdIdx);
					double value = c.getDouble(valueIdx);
					int app = c.getInt(approachIdx);
					long modTime = c.getLong(modDateIdx);
					int stretch = c.getInt(stretchIdx);
					WorkoutExerciseSetForSync set = new WorkoutExerciseSetForSync(workoutExerciseId, measureId, app, value, new Date(modTime), stretch == 1);
					sets.add(set);
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		return sets;
	}

	/**
	 * Inserts a row received through sync that is already marked SYCHRONIZE 1, so it is not
	 * reported back as unsynced; a null modification date becomes the current time.
	 */
	public void create(WorkoutExerciseSetForSync tga) {
		ContentValues cv = new ContentValues();
		cv.put("TRAINING_GYMNASTIC_ID", tga.getWorkoutExerciseId());
		cv.put("MEASURE_ID", tga.getMeasureId());
		cv.put("APPROACH", tga.getSet());
		cv.put("VALUE", tga.getValue());
		cv.put("SYCHRONIZE", 1);
		cv.put("STRETCH", tga.isStretch() ? 1 : 0);
		cv.put("MODIFICATION_DATE", tga.getModificationDate() == null ? new Date().getTime() : tga.getModificationDate().getTime());
		synchronized (this) {
			save(cv);
		}
	}

	/**
	 * Overwrites VALUE and MODIFICATION_DATE on the keyed row and sets SYCHRONIZE from the flag,
	 * leaving STRETCH as stored. A null modification date becomes the current time.
	 */
	public void update(WorkoutExerciseSetForSync workoutExerciseSet, boolean synchronize) {
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseSet.getWorkoutExerciseId());
		filter.append(" and ").append("APPROACH").append("=").append(workoutExerciseSet.getSet());
		filter.append(" and ").append("MEASURE_ID").append("=").append(workoutExerciseSet.getMeasureId());
		
		ContentValues cv = new ContentValues();
		cv.put("VALUE", workoutExerciseSet.getValue());
		cv.put("MODIFICATION_DATE", workoutExerciseSet.getModificationDate() == null ? new Date().getTime() : workoutExerciseSet.getModificationDate().getTime());
		cv.put("SYCHRONIZE", synchronize ? 1 : 0);
		synchronized (this) {
			update(cv, filter.toString());
		}
	}

	/**
	 * Removes the given measure's rows from every workout exercise of exercise g, undoing
	 * addMeasureValue; the other measures of those sets stay.
	 */
	public void delete(IExercise g, Measure measure) {
		StringBuilder query = new StringBuilder();
		query.append("delete from ").append(TABLE_NAME);
		query.append(" where ").append("TRAINING_GYMNASTIC_ID");
		query.append(" in (");
			query.append("select ").append("_id");
			query.append(" from ").append("TRAINING_GYMNASTICS");
			query.append(" where ").append("GYMNASTIC_ID");
			query.append("=").append(g.getId());
		query.append(")");
		query.append(" and ").append("MEASURE_ID");
		query.append("=").append(measure.getId());
		synchronized (this) {
			executeSQL(query.toString());
		}
	}
}
