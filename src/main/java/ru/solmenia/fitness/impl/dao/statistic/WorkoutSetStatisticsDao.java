/*
 * Reads and writes per-set measurement values in a SQLite table where each row holds one value for
 * one workout exercise, workout statistic (session), set number and measure. Its reads join these
 * rows with the exercise, muscle group, workout, measurement and session tables and turn the
 * result into the maps and helper objects callers get back. Values entered locally are written
 * with SYCHRONIZE 0 and values received through synchronisation with 1;
 * getNotSyncWorkoutExerciseSetStatistics and successSynchronize read and clear that flag. Every
 * read builds its SQL by concatenation, runs it while holding a monitor, walks the cursor after
 * the lock is released and closes the cursor in a finally block. setUp creates the table and its
 * indexes, and modifyWorkoutExerciseColumns fills the TRAINING_GYMNASTIC_ID link for rows of an
 * existing table.
 */
package ru.solmenia.fitness.impl.dao.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.BaseDao;
import ru.solmenia.fitness.impl.dao.gym.SetMeasuresDao;
import ru.solmenia.fitness.impl.domain.gym.Exercise;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Workout;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.gym.WorkoutSetStatistic;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetStatisticForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.StatSet;
import ru.solmenia.fitness.view.utils.StatisticHelperSets;
import ru.solmenia.fitness.view.utils.WorkoutExerciseValues;
import ru.solmenia.fitness.view.utils.WorkoutMeasuresStatisticHelper;
import ru.obnolio.utilcommons.StringUtils;

public class WorkoutSetStatisticsDao extends BaseDao {

	/**
	 * Passes TRAINING_STATISTICS to the base class as this DAO's table. Several join queries below
	 * also spell that name out directly, so renaming the table means changing those literals too.
	 */
	public WorkoutSetStatisticsDao(Context context) {
		super(context, "TRAINING_STATISTICS");
	}
	
	/**
	 * Stores a value that came from synchronisation, so SYCHRONIZE is written as 1 and
	 * getNotSyncWorkoutExerciseSetStatistics will not return the row. The set date must be
	 * non-null because getTime is called on it directly. A missing modification date is replaced
	 * by the current time.
	 */
	public void create(WorkoutExerciseSetStatisticForSync stat){
		ContentValues cv = new ContentValues();
		cv.put("TRAINING_GYMNASTIC_ID", stat.getWorkoutExerciseId());
		cv.put("TRAINING_STATISTIC_ID", stat.getWorkoutStatisticId());
		cv.put("MEASURE_ID", stat.getMeasureId());
		cv.put("APPROACH", stat.getSet());
		cv.put("VALUE", stat.getValue());
		cv.put("SYCHRONIZE", 1);
		cv.put("DATE", stat.getDate().getTime());
		cv.put("MODIFICATION_DATE", stat.getModificationDate() == null ? 
				new Date().getTime() : stat.getModificationDate().getTime());
		synchronized (this) {
			save(cv);
		}
	}
	
	/**
	 * Deletes the value of one measure in one set of one workout exercise within one session. The
	 * filter uses the same four columns as update and getStatistic, so only rows with exactly that
	 * combination are removed. The ids are appended into the where clause as numbers.
	 */
	public void deleteSet(WorkoutExerciseItem item, int set, Measure measure, int workoutStatisticId) {
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(item.getWorkoutExerciseId());
		filter.append(" and ").append("APPROACH").append("=").append(set);
		filter.append(" and ").append("MEASURE_ID").append("=").append(measure.getId());
		filter.append(" and ").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		synchronized (this) {
			delete(filter.toString());
		}
	}
	
	/**
	 * Removes every set value recorded under one workout statistic id, across all workout
	 * exercises, sets and measures.
	 */
	public void deleteStatistics(int workoutStatisticId){
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		synchronized (this) {
			delete(filter.toString());
		}
	}
	
	/**
	 * Maps each distinct set DATE to the workout it was recorded for. The query goes from the set
	 * row to its workout exercise, then to the workout, then to the workout's COMPLEX_TRAINING
	 * row, whose PROCESS becomes the workout order. The returned HashMap has no defined iteration
	 * order and is empty when no row joins.
	 */
	public Map<Date, IWorkout> getAllDates() {
		StringBuilder query = new StringBuilder();
		query.append("select tas.").append("DATE");
		query.append(", t.").append("_id");
		query.append(", t.").append("NAME");
		query.append(", pw.").append("PROCESS");
		query.append(" from ").append(TABLE_NAME).append(" tas");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		query.append(" where tg._id").append("=tas.TRAINING_GYMNASTIC_ID");
		query.append(" and t._id").append("=tg.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=tg.TRAINING_ID");
		// Grouping by DATE collapses all set rows that share one timestamp into a single row. The
		// id, name and order in that row are then taken from one of the grouped rows.
		query.append(" group by ").append("DATE");
		Cursor c = null;
		// This read locks the class object rather than this instance. That is the same monitor
		// updateWorkoutStatisticId uses, but not the one most other methods here use.
		synchronized (WorkoutSetStatisticsDao.class) {
			c = rawQuery(query.toString());	
		}
		Map<Date, IWorkout> result = new HashMap<Date, IWorkout>();
		try {
			if(c.moveToFirst()){
				int dateIdx = c.getColumnIndex("DATE");
				int workoutIdIdx = c.getColumnIndex("_id");
				int workoutNameIdx = c.getColumnIndex("NAME");
				int orderIdx = c.getColumnIndex("PROCESS");
				while(!c.isAfterLast()){
					long date = c.getLong(dateIdx);
					String name = c.getString(workoutNameIdx);
					int id = c.getInt(workoutIdIdx);
					int order = c.getInt(orderIdx);
					IWorkout workout = new Workout(id, name, order);
					// A repeated date would replace the earlier entry, but the grouping already
					// makes each date occur once.
					result.put(new Date(date), workout);
					c.moveToNext();
				}						
			}			
		} finally {
			c.close();
		}		
		return result;
	}
	
	/**
	 * Filters by a single measure and a single workout statistic id. For each workout exercise
	 * found, it returns the values of that measure per exercise item, in set DATE order. The
	 * LinkedHashMap keeps workout exercises in the order they are first met. Rows whose freshly
	 * built WorkoutExercise keys are equal under WorkoutExercise.equals merge into one entry.
	 */
	public Map<WorkoutExercise, WorkoutSetStatistic> getExerciseStatisticsByWorkoutExerciseId(Measure measure, int workoutStatisticId
			, Location location) {
		// The aliases keep selected column names unique: g._id becomes gymnasticId, t._id becomes
		// trainingId, tg.HIDDEN becomes tGymnasticRemoved and pw.PROCESS becomes trainingOrder. As
		// a result, the unaliased _id, NAME, HIDDEN and PROCESS columns in the cursor belong to
		// tg, g, g and tg, and getColumnIndex resolves each to the intended table.
		StringBuilder query = new StringBuilder();
		//gymnastic
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		// NAME_ plus the Location constant's name selects the localised column. The loop reads it
		// first and falls back to the plain NAME when StringUtils.isEmpty reports it empty.
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		//muscle group
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		//statistic
		query.append(", tas.").append("VALUE");
		//training gymnastic
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("SUPERSET");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		//workout
		query.append(", t.").append("_id").append(" 'trainingId'");
		query.append(", t.").append("NAME").append(" 'trainingName'");
		query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
		//periodic workout
		query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
		//where
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_STATISTICS").append(" tas");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		// The measure id and session id are appended as numbers. The remaining conditions are
		// inner equi-joins from the set row to its workout exercise, exercise, workout,
		// COMPLEX_TRAINING row and muscle group. A set whose related row is absent from any of
		// those tables is therefore left out.
		query.append(" where tas.").append("MEASURE_ID").append("=").append(measure.getId());
		query.append(" and tas.").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		query.append(" and tg._id").append("=tas.TRAINING_GYMNASTIC_ID");
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");
		query.append(" and t._id").append("=tg.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=tg.TRAINING_ID");
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");
		// Ordering by the set DATE makes each value list grow in the order the sets were recorded.
		query.append(" order by tas.").append("DATE");
		Cursor c = null;
		// Only the query runs under the lock; the cursor is read and closed after the monitor is
		// released.
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		// Insertion order matters: the workout exercises come out in the order their first
		// matching row appears.
		Map<WorkoutExercise, WorkoutSetStatistic> result = new LinkedHashMap<WorkoutExercise, WorkoutSetStatistic>();
		try {
			// An empty cursor makes moveToFirst return false, so the method returns an empty map,
			// not null.
			if(c.moveToFirst()){
				int gymnasticIdIdx = c.getColumnIndex("gymnasticId");
				int gymnasticNameIdx = c.getColumnIndex("NAME");
				int gymnasticNameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int trainingIdIdx = c.getColumnIndex("trainingId");
				int trainingNameIdx = c.getColumnIndex("trainingName");
				int trainingNameLocIdx = c.getColumnIndex("trainingNameLoc");
				int trainingOrderIdx = c.getColumnIndex("trainingOrder");
				int valueIdx = c.getColumnIndex("VALUE");
				int trainingGymnasticIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int supersetOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");
				int tGymnasticRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				while(!c.isAfterLast()){
					//gymnastic
					int gymnasticId = c.getInt(gymnasticIdIdx);
					// Exercise, muscle group and workout names each prefer their localised column
					// and use the plain one when the localised text is empty.
					String name = c.getString(gymnasticNameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(gymnasticNameIdx);
					}
					int mGroupId = c.getInt(muscleGroupIdIdx);
					String gName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(gName)){
						gName = c.getString(muscleGroupNameIdx);
					}
					// HIDDEN counts as true only when it equals 1; any other stored number reads
					// as false.
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise gymnastic = new Exercise(gymnasticId, name, mGroupId, gName, new Date(modificationTime), removed);
					//workout
					int trainingId = c.getInt(trainingIdIdx);
					String trainingName = c.getString(trainingNameLocIdx);
					if(StringUtils.isEmpty(trainingName)){
						trainingName = c.getString(trainingNameIdx);
					}
					int trainingOrder = c.getInt(trainingOrderIdx);
					IWorkout training = new Workout(trainingId, trainingName, trainingOrder);
					//training gymnastic
					int order = c.getInt(orderIdx);
					int supersetOrder = c.getInt(supersetOrderIdx);
					int id = c.getInt(trainingGymnasticIdIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(id, gymnastic, supersetOrder);
					boolean tGymnasticRemoved = (c.getInt(tGymnasticRemovedIdx) == 1);
					boolean superset = (c.getInt(supersetIdx) == 1);
					// A new WorkoutExercise with an empty item list is built for every row. It
					// becomes the stored map key only on the first row for that workout exercise.
					// On later rows it serves only as a lookup key, and items are added to the
					// instance already stored in the map.
					WorkoutExercise tg = new WorkoutExercise(training, new ArrayList<WorkoutExerciseItem>(), order, tGymnasticRemoved, superset);					
					double value = c.getDouble(valueIdx);
					// Example: rows (item A, 60.0), (item A, 62.5), (item B, 40.0) for one workout
					// exercise give one entry. Its exercise lists A then B, and its values are
					// A→{measure→[60.0, 62.5]} and B→{measure→[40.0]}.
					WorkoutSetStatistic values = result.get(tg);
					if(values == null){
						WorkoutSetStatistic created = new WorkoutSetStatistic();
						List<Double> val = new ArrayList<Double>();
						val.add(value);
						Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
						measures.put(measure, val);
						created.getValues().put(item, measures);
						tg.getItems().add(item);
						created.setTrainingGymnastic(tg);
						result.put(tg, created);
					}else{
						WorkoutExercise existingExercise = values.getWorkoutExercise();
						// contains and the following get rely on WorkoutExerciseItem equality, so
						// an item rebuilt from a later row finds the entry made from the first
						// one. Every entry in this method holds only the requested measure, so
						// get(measure) finds the list created with the item.
						if(existingExercise.getItems().contains(item)){
							values.getValues().get(item).get(measure).add(value);
						}else{
							existingExercise.getItems().add(item);
							List<Double> val = new ArrayList<Double>();
							val.add(value);
							Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
							measures.put(measure, val);
							values.getValues().put(item, measures);
						}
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
	 * Groups the same way as getExerciseStatisticsByWorkoutExerciseId, but covers every measure
	 * recorded in one session. The MEASUREMENT join supplies each row's Measure, so one item's map
	 * can collect several measures, each with its own value list.
	 */
	public Map<WorkoutExercise, WorkoutSetStatistic> getExerciseStatisticsByWorkoutStatisticId(int workoutStatisticId, Location location) {
		StringBuilder query = new StringBuilder();
		//gymnastic
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		//muscle group
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		//statistic
		query.append(", tsa.").append("VALUE");
		//measure
		query.append(", m.").append("_id").append(" 'mId'");
		query.append(", m.").append("NAME").append(" 'mName'");
		query.append(", m.").append("SHORT_NAME").append(" 'mShortName'");
		//training gymnastic
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		query.append(", tg.").append("SUPERSET");

		//workout
		query.append(", t.").append("_id").append(" 'trainingId'");
		query.append(", t.").append("NAME").append(" 'trainingName'");
		query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
		//periodic training
		query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
		//where
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_STATISTICS").append(" tsa");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tsa.").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		query.append(" and tg._id").append("=tsa.TRAINING_GYMNASTIC_ID");
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");
		query.append(" and t._id").append("=tg.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=tg.TRAINING_ID");
		query.append(" and m._id").append("=tsa.MEASURE_ID");
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");
		// Rows come sorted by set number, then by the workout exercise's PROCESS, then by
		// SUPERSET_ORDER. The LinkedHashMap therefore meets workout exercises in the order they
		// appear in the earliest set, and each value list runs from the lowest set upward.
		query.append(" order by tsa.").append("APPROACH");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		// Insertion order follows the sort above, so the map reflects exercise order within the
		// first set that contains each exercise.
		Map<WorkoutExercise, WorkoutSetStatistic> result = new LinkedHashMap<WorkoutExercise, WorkoutSetStatistic>();
		try {
			if(c.moveToFirst()){
				int gymnasticIdIdx = c.getColumnIndex("gymnasticId");
				int gymnasticNameIdx = c.getColumnIndex("NAME");
				int gymnasticNameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int trainingIdIdx = c.getColumnIndex("trainingId");
				int trainingNameIdx = c.getColumnIndex("trainingName");
				int trainingNameLocIdx = c.getColumnIndex("trainingNameLoc");
				int trainingOrderIdx = c.getColumnIndex("trainingOrder");
				int valueIdx = c.getColumnIndex("VALUE");
				int measureIdIdx = c.getColumnIndex("mId");
				int measureNameIdx = c.getColumnIndex("mName");
				int measureShortNameIdx = c.getColumnIndex("mShortName");
				int trainingGymnasticIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int supersetOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");
				int tGymnasticRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				while(!c.isAfterLast()){
					//gymnastic
					int gymnasticId = c.getInt(gymnasticIdIdx);
					String name = c.getString(gymnasticNameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(gymnasticNameIdx);
					}
					int mGroupId = c.getInt(muscleGroupIdIdx);
					String gName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(gName)){
						gName = c.getString(muscleGroupNameIdx);
					}
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise gymnastic = new Exercise(gymnasticId, name, mGroupId, gName, new Date(modificationTime), removed);
					//workout
					int trainingId = c.getInt(trainingIdIdx);
					String trainingName = c.getString(trainingNameLocIdx);
					if(StringUtils.isEmpty(trainingName)){
						trainingName = c.getString(trainingNameIdx);
					}
					int trainingOrder = c.getInt(trainingOrderIdx);
					IWorkout training = new Workout(trainingId, trainingName, trainingOrder);
					//training gymnastic
					int order = c.getInt(orderIdx);
					int supersetOrder = c.getInt(supersetOrderIdx);
					int id = c.getInt(trainingGymnasticIdIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(id, gymnastic, supersetOrder);
					boolean tGymnasticRemoved = (c.getInt(tGymnasticRemovedIdx) == 1);
					boolean superset = (c.getInt(supersetIdx) == 1);
					WorkoutExercise tg = new WorkoutExercise(training, new ArrayList<WorkoutExerciseItem>(), order, tGymnasticRemoved, superset);					
					//measure
					double value = c.getDouble(valueIdx);
					int mId = c.getInt(measureIdIdx);
					String mName = c.getString(measureNameIdx);
					String mShortName = c.getString(measureShortNameIdx);
					// A new Measure is built per row, so matching a measure to an existing list
					// depends on Measure equality, not on object identity.
					Measure measure = new Measure(mId, mName, mShortName);
					WorkoutSetStatistic values = result.get(tg);
					if(values == null){
						WorkoutSetStatistic created = new WorkoutSetStatistic();
						List<Double> val = new ArrayList<Double>();
						val.add(value);
						Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
						measures.put(measure, val);
						created.getValues().put(item, measures);
						tg.getItems().add(item);
						created.setTrainingGymnastic(tg);
						result.put(tg, created);
					}else{
						WorkoutExercise existingExercise = values.getWorkoutExercise();
						if(existingExercise.getItems().contains(item)){
							// An item first seen with one measure has no list yet for a second
							// measure, so one is created before appending. Example: set 1 weight
							// 50.0, then set 1 reps 10.0 for item A give A→{weight→[50.0],
							// reps→[10.0]}. A later set 2 weight 55.0 extends weight to [50.0,
							// 55.0].
							if(values.getValues().get(item).get(measure) == null){
								List<Double> val = new ArrayList<Double>();
								values.getValues().get(item).put(measure, val);
							}
							values.getValues().get(item).get(measure).add(value);
						}else{
							existingExercise.getItems().add(item);
							List<Double> val = new ArrayList<Double>();
							val.add(value);
							Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
							measures.put(measure, val);
							values.getValues().put(item, measures);
						}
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
	 * Regroups one session's values into StatisticHelperSets. The helper holds an ordered list of
	 * distinct workout exercises and, for each one, a list of StatSet entries; each StatSet is
	 * built from a set number and the set DATE and maps measure to value. The query matches
	 * getExerciseStatisticsByWorkoutStatisticId with APPROACH and DATE added, and the same
	 * ordering puts exercises in first-set order.
	 */
	public StatisticHelperSets getSetsStatisticsByWorkoutStatisticId(int workoutStatisticId, Location location) {
		StringBuilder query = new StringBuilder();
		//gymnastic
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		//muscle group
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		//statistic
		query.append(", tsa.").append("VALUE");
		query.append(", tsa.").append("APPROACH");
		query.append(", tsa.").append("DATE");
		//measure
		query.append(", m.").append("_id").append(" 'mId'");
		query.append(", m.").append("NAME").append(" 'mName'");
		query.append(", m.").append("SHORT_NAME").append(" 'mShortName'");
		//training gymnastic
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		query.append(", tg.").append("SUPERSET");

		//workout
		query.append(", t.").append("_id").append(" 'trainingId'");
		query.append(", t.").append("NAME").append(" 'trainingName'");
		query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
		//periodic training
		query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
		//where
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_STATISTICS").append(" tsa");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tsa.").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		query.append(" and tg._id").append("=tsa.TRAINING_GYMNASTIC_ID");
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");
		query.append(" and t._id").append("=tg.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=tg.TRAINING_ID");
		query.append(" and m._id").append("=tsa.MEASURE_ID");
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");
		query.append(" order by tsa.").append("APPROACH");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		// Stays empty, never null, when the session has no joined rows.
		StatisticHelperSets result = new StatisticHelperSets();
		try {
			if(c.moveToFirst()){
				int exerciseIdIdx = c.getColumnIndex("gymnasticId");
				int exerciseNameIdx = c.getColumnIndex("NAME");
				int exerciseNameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int workoutIdIdx = c.getColumnIndex("trainingId");
				int workoutNameIdx = c.getColumnIndex("trainingName");
				int workoutNameLocIdx = c.getColumnIndex("trainingNameLoc");
				int workoutOrderIdx = c.getColumnIndex("trainingOrder");
				int valueIdx = c.getColumnIndex("VALUE");
				int setIdx = c.getColumnIndex("APPROACH");
				int dateIdx = c.getColumnIndex("DATE");
				int measureIdIdx = c.getColumnIndex("mId");
				int measureNameIdx = c.getColumnIndex("mName");
				int measureShortNameIdx = c.getColumnIndex("mShortName");
				int workoutExerciseIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int supersetOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");
				int tGymnasticRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				while(!c.isAfterLast()){
					//exercise
					int exerciseId = c.getInt(exerciseIdIdx);
					String name = c.getString(exerciseNameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(exerciseNameIdx);
					}
					int mGroupId = c.getInt(muscleGroupIdIdx);
					String eName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(eName)){
						eName = c.getString(muscleGroupNameIdx);
					}
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise exercise = new Exercise(exerciseId, name, mGroupId, eName, new Date(modificationTime), removed);
					//workout
					int workoutId = c.getInt(workoutIdIdx);
					String workoutName = c.getString(workoutNameLocIdx);
					if(StringUtils.isEmpty(workoutName)){
						workoutName = c.getString(workoutNameIdx);
					}
					int workoutOrder = c.getInt(workoutOrderIdx);
					IWorkout training = new Workout(workoutId, workoutName, workoutOrder);
					//workout exercise
					int order = c.getInt(orderIdx);
					int supersetOrder = c.getInt(supersetOrderIdx);
					int id = c.getInt(workoutExerciseIdIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(id, exercise, supersetOrder);
					boolean tGymnasticRemoved = (c.getInt(tGymnasticRemovedIdx) == 1);
					boolean superset = (c.getInt(supersetIdx) == 1);
					WorkoutExercise we = new WorkoutExercise(training, new ArrayList<WorkoutExerciseItem>(), order, tGymnasticRemoved, superset);
					// The list check and the map key both use WorkoutExercise equality. Each
					// workout exercise is added to the list and receives an empty StatSet list at
					// the same moment, so the later get never returns null.
					if(!result.getExercises().contains(we)){
						result.getExercises().add(we);
						result.getStats().put(we, new ArrayList<StatSet>());
					}
					//stats					
					double value = c.getDouble(valueIdx);
					int set = c.getInt(setIdx);
					long dateL = c.getLong(dateIdx);
					int mId = c.getInt(measureIdIdx);
					String mName = c.getString(measureNameIdx);
					String mShortName = c.getString(measureShortNameIdx);
					Measure measure = new Measure(mId, mName, mShortName);
					// A StatSet is built for every row from its set number and date.
					StatSet ss = new StatSet(set, new Date(dateL));
					// indexOf looks for an earlier StatSet equal to this one under StatSet.equals.
					// If none is found, this one is added carrying the row's value; otherwise the
					// value goes into the existing StatSet. A repeat of the same measure replaces
					// the earlier value, because the values are stored by a map put.
					int sIndex = result.getStats().get(we).indexOf(ss);
					if(sIndex == -1){
						ss.getValues().put(measure, value);
						result.getStats().get(we).add(ss);
					}else{
						result.getStats().get(we).get(sIndex).getValues().put(measure, value);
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
	 * Collects one measure's values for every session whose START_DATE lies between date1 and
	 * date2, compared as epoch milliseconds. The outer HashMap has no defined order and is keyed
	 * by workout exercise. Each workout exercise maps to a LinkedHashMap of sessions, ordered by
	 * their first value's set DATE. Each session's WorkoutSetStatistic holds per-item value lists,
	 * as in the single-session reads.
	 */
	public Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> getExerciseStatisticsForPeriod(Measure measure, Date date1, Date date2, Location location) {
		StringBuilder query = new StringBuilder();
		//gymnastic
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		//muscle group
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		//statistic
		query.append(", tas.").append("VALUE");
		//workout statistic
		query.append(", ts.").append("START_DATE");
		query.append(", ts.").append("_id").append(" 'trainingStatisticId'");
		query.append(", ts.").append("END_DATE");
		//training gymnastic
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("SUPERSET");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		//workout
		query.append(", t.").append("_id").append(" 'trainingId'");
		query.append(", t.").append("NAME").append(" 'trainingName'");
		query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
		//periodic training
		query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
		//where
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("TRAINING_STATISTICS").append(" tas");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		query.append(", ").append("TRAINING_STATISTICS_PARENT").append(" ts ");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tas.").append("MEASURE_ID").append("=").append(measure.getId());
		// SQL BETWEEN includes both bounds, so a session starting exactly at date1 or date2 is
		// included. If date1 is later than date2, nothing matches.
		query.append(" and ts.").append("START_DATE").append(" between ")
				.append(date1.getTime()).append(" and ").append(date2.getTime());
		query.append(" and tas.").append("TRAINING_STATISTIC_ID").append("=ts.").append("_id");
		query.append(" and tg._id").append("=tas.TRAINING_GYMNASTIC_ID");
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");
		// The workout and its COMPLEX_TRAINING row are joined through the session's TRAINING_ID,
		// not the workout exercise's. The workout reported is therefore the one the session was
		// recorded for.
		query.append(" and t._id").append("=ts.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=ts.TRAINING_ID");
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");
		query.append(" order by tas.").append("DATE");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		// A plain HashMap, so callers that need a stable order of workout exercises must sort it
		// themselves.
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> result = new HashMap<WorkoutExercise, Map<WorkoutStatistic,WorkoutSetStatistic>>();
		try {
			if(c.moveToFirst()){
				//gymnastic
				int gymnasticIdIdx = c.getColumnIndex("gymnasticId");
				int gymnasticNameIdx = c.getColumnIndex("NAME");
				int gymnasticNameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				//workout
				int trainingIdIdx = c.getColumnIndex("trainingId");
				int trainingNameIdx = c.getColumnIndex("trainingName");
				int trainingNameLocIdx = c.getColumnIndex("trainingNameLoc");
				int trainingOrderIdx = c.getColumnIndex("trainingOrder");
				//statistic
				int valueIdx = c.getColumnIndex("VALUE");
				//training gymnastic
				int tGymnasticIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int supersetOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");	
				int tGymnasticRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				//workout statistic
				int startDateIdx = c.getColumnIndex("START_DATE");
				int endDateIdx = c.getColumnIndex("END_DATE");		
				int trainingStatisticIdIdx = c.getColumnIndex("trainingStatisticId");
				while(!c.isAfterLast()){
					//gymnastic
					int id = c.getInt(gymnasticIdIdx);
					String name = c.getString(gymnasticNameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(gymnasticNameIdx);
					}
					int muscleGroupId = c.getInt(muscleGroupIdIdx);
					String gName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(gName)){
						gName = c.getString(muscleGroupNameIdx);
					}
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise gymnastic = new Exercise(id, name, muscleGroupId, gName, new Date(modificationTime), removed);
					//training
					int trainingId = c.getInt(trainingIdIdx);
					String trainingName = c.getString(trainingNameLocIdx);
					if(StringUtils.isEmpty(trainingName)){
						trainingName = c.getString(trainingNameIdx);
					}
					int trainingOrder = c.getInt(trainingOrderIdx);
					IWorkout training = new Workout(trainingId, trainingName, trainingOrder);
					
					//training gymnastic
					int tGymnasticId = c.getInt(tGymnasticIdIdx);
					int order = c.getInt(orderIdx);
					int supersetOrder = c.getInt(supersetOrderIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(tGymnasticId, gymnastic, supersetOrder);
					boolean tGymnasticRemoved = (c.getInt(tGymnasticRemovedIdx) == 1);
					boolean superset = (c.getInt(supersetIdx) == 1);
					WorkoutExercise tg = new WorkoutExercise(training, new ArrayList<WorkoutExerciseItem>(), order, tGymnasticRemoved, superset);					
					//workout statistic
					int trainingStatisticId = c.getInt(trainingStatisticIdIdx);
					long startTime = c.getLong(startDateIdx);
					long endTime = c.getLong(endDateIdx);
					// Sessions are rebuilt per row with a true flag and two null arguments. They
					// are used as inner map keys, so rows for the same session only merge when
					// WorkoutStatistic.equals treats these rebuilt objects as equal.
					WorkoutStatistic trainingStatistic = new WorkoutStatistic(trainingStatisticId, trainingId, new Date(startTime), new Date(endTime), true, null, null);
					//statistic
					double value = c.getDouble(valueIdx);
					// Three cases follow. First, the workout exercise is new, so its session map
					// is created from this row. Second, the workout exercise is known but the
					// session is not, so a new WorkoutSetStatistic is added. Third, both are
					// known, and the value is appended to the item's list, or a new list is
					// started if the item is new to that session.
					Map<WorkoutStatistic, WorkoutSetStatistic> trainings = result.get(tg);
					if(trainings == null){
						Map<WorkoutStatistic, WorkoutSetStatistic> statisticsByWorkout = new LinkedHashMap<WorkoutStatistic, WorkoutSetStatistic>();
						WorkoutSetStatistic tAStatistic = new WorkoutSetStatistic();
						tg.getItems().add(item);
						tAStatistic.setTrainingGymnastic(tg);
						List<Double> val = new ArrayList<Double>();
						val.add(value);
						Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
						measures.put(measure, val);
						tAStatistic.getValues().put(item, measures);						
						statisticsByWorkout.put(trainingStatistic, tAStatistic);
						result.put(tg, statisticsByWorkout);
					}else{
						WorkoutSetStatistic tAStatistic = trainings.get(trainingStatistic);
						if(tAStatistic == null){
							tAStatistic = new WorkoutSetStatistic();
							// Here tg is the instance built for this row, not the outer map key.
							// Each session's WorkoutSetStatistic therefore owns a separate
							// WorkoutExercise with its own item list.
							tg.getItems().add(item);
							tAStatistic.setTrainingGymnastic(tg);
							List<Double> val = new ArrayList<Double>();
							val.add(value);
							Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
							measures.put(measure, val);
							tAStatistic.getValues().put(item, measures);
							trainings.put(trainingStatistic, tAStatistic);
						}else{
							// Switching tg to the stored instance makes the contains check and any
							// added item apply to this session's own item list rather than to the
							// throwaway row object.
							tg = tAStatistic.getWorkoutExercise();
							if(tg.getItems().contains(item)){
								// Only the requested measure is ever stored in these maps, so
								// get(measure) returns the list created with the item.
								tAStatistic.getValues().get(item).get(measure).add(value);
							}else{
								tg.getItems().add(item);
								List<Double> val = new ArrayList<Double>();
								val.add(value);
								Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
								measures.put(measure, val);
								tAStatistic.getValues().put(item, measures);
							}
						}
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
	 * Works like the other getExerciseStatisticsForPeriod, with the same grouping and result
	 * shape, but also keeps only exercises whose id is in gymnasticFilter. The filter text is
	 * placed inside the IN parentheses as it is, so it must already be a comma-separated list of
	 * exercise ids, for example 3,7,12.
	 */
	public Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> getExerciseStatisticsForPeriod(Measure measure,
			Date date1, Date date2, String gymnasticFilter, Location location){
		StringBuilder query = new StringBuilder();
		//gymnastic
		query.append("select g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("NAME");
		query.append(", g.").append("NAME_" + location.name());
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		//muscle group
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		//statistic
		query.append(", tas.").append("VALUE");
		//workout statistic
		query.append(", ts.").append("START_DATE");
		query.append(", ts.").append("_id").append(" 'trainingStatisticId'");
		query.append(", ts.").append("END_DATE");
		//training gymnastic
		query.append(", tg.").append("_id");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("SUPERSET");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		//workout
		query.append(", t.").append("_id").append(" 'trainingId'");
		query.append(", t.").append("NAME").append(" 'trainingName'");
		query.append(", t.").append("NAME_" + location.name()).append(" 'trainingNameLoc'");
		//periodic training
		query.append(", pw.").append("PROCESS").append(" 'trainingOrder'");
		//where
		query.append(" from ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAININGS").append(" t");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("TRAINING_STATISTICS").append(" tas");
		query.append(", ").append("COMPLEX_TRAINING").append(" pw");
		query.append(", ").append("TRAINING_STATISTICS_PARENT").append(" ts");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tas.").append("MEASURE_ID").append("=").append(measure.getId());
		query.append(" and ts.").append("START_DATE").append(" between ")
				.append(date1.getTime()).append(" and ").append(date2.getTime());
		query.append(" and tas.").append("TRAINING_STATISTIC_ID").append("=ts.").append("_id");
		query.append(" and tg._id").append("=tas.TRAINING_GYMNASTIC_ID");
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");
		// The filter restricts the exercise id (g._id), not the workout exercise id, so every
		// workout exercise using a listed exercise is included.
		query.append(" and g._id").append(" in (").append(gymnasticFilter).append(")");
		query.append(" and t._id").append("=ts.TRAINING_ID");
		query.append(" and pw.TRAINING_ID").append("=ts.TRAINING_ID");
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");
		query.append(" order by tas.").append("DATE");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> result = 
				new HashMap<WorkoutExercise, Map<WorkoutStatistic,WorkoutSetStatistic>>();
		try {
			if(c.moveToFirst()){
				//gymnastic
				int gymnasticIdIdx = c.getColumnIndex("gymnasticId");
				int gymnasticNameIdx = c.getColumnIndex("NAME");
				int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int muscleGroupIdIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				//training
				int trainingIdIdx = c.getColumnIndex("trainingId");
				int trainingNameIdx = c.getColumnIndex("trainingName");
				int trainingNameLocIdx = c.getColumnIndex("trainingNameLoc");
				int trainingOrderIdx = c.getColumnIndex("trainingOrder");
				//statistic
				int valueIdx = c.getColumnIndex("VALUE");
				//training gymnastic
				int tGymnasticIdIdx = c.getColumnIndex("_id");
				int orderIdx = c.getColumnIndex("PROCESS");
				int supersetOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");	
				int tGymnasticRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				//workout statistic
				int startDateIdx = c.getColumnIndex("START_DATE");
				int endDateIdx = c.getColumnIndex("END_DATE");		
				int trainingStatisticIdIdx = c.getColumnIndex("trainingStatisticId");
				while(!c.isAfterLast()){
					//gymnastic
					int id = c.getInt(gymnasticIdIdx);
					String name = c.getString(nameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(gymnasticNameIdx);
					}
					int muscleGroupId = c.getInt(muscleGroupIdIdx);
					String gName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(gName)){
						gName = c.getString(muscleGroupNameIdx);
					}
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise gymnastic = new Exercise(id, name, muscleGroupId, gName, new Date(modificationTime), removed);
					//training
					int trainingId = c.getInt(trainingIdIdx);
					String trainingName = c.getString(trainingNameLocIdx);
					if(StringUtils.isEmpty(trainingName)){
						trainingName = c.getString(trainingNameIdx);
					}
					int trainingOrder = c.getInt(trainingOrderIdx);
					IWorkout training = new Workout(trainingId, trainingName, trainingOrder);
					
					//training gymnastic
					int tGymnasticId = c.getInt(tGymnasticIdIdx);
					int order = c.getInt(orderIdx);
					int supersetOrder = c.getInt(supersetOrderIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(tGymnasticId, gymnastic, supersetOrder);
					boolean tGymnasticRemoved = (c.getInt(tGymnasticRemovedIdx) == 1);
					boolean superset = (c.getInt(supersetIdx) == 1);
					WorkoutExercise tg = new WorkoutExercise(training, new ArrayList<WorkoutExerciseItem>(), order, tGymnasticRemoved, superset);					
					//workout statistic
					int trainingStatisticId = c.getInt(trainingStatisticIdIdx);
					long startTime = c.getLong(startDateIdx);
					long endTime = c.getLong(endDateIdx);
					WorkoutStatistic trainingStatistic = new WorkoutStatistic(trainingStatisticId, trainingId, new Date(startTime), new Date(endTime), true, null, null);
					//statistic
					double value = c.getDouble(valueIdx);
					// From here on, grouping follows the same three cases as the overload without
					// the exercise filter.
					Map<WorkoutStatistic, WorkoutSetStatistic> trainings = result.get(tg);
					if(trainings == null){
						Map<WorkoutStatistic, WorkoutSetStatistic> statisticsByWorkout = new LinkedHashMap<WorkoutStatistic, WorkoutSetStatistic>();
						WorkoutSetStatistic tAStatistic = new WorkoutSetStatistic();
						tg.getItems().add(item);
						tAStatistic.setTrainingGymnastic(tg);
						List<Double> val = new ArrayList<Double>();
						val.add(value);
						Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
						measures.put(measure, val);
						tAStatistic.getValues().put(item, measures);						
						statisticsByWorkout.put(trainingStatistic, tAStatistic);
						result.put(tg, statisticsByWorkout);
					}else{
						WorkoutSetStatistic tAStatistic = trainings.get(trainingStatistic);
						if(tAStatistic == null){
							tAStatistic = new WorkoutSetStatistic();
							tg.getItems().add(item);
							tAStatistic.setTrainingGymnastic(tg);
							List<Double> val = new ArrayList<Double>();
							val.add(value);
							Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
							measures.put(measure, val);
							tAStatistic.getValues().put(item, measures);
							trainings.put(trainingStatistic, tAStatistic);
						}else{
							tg = tAStatistic.getWorkoutExercise();
							if(tg.getItems().contains(item)){
								tAStatistic.getValues().get(item).get(measure).add(value);
							}else{
								tg.getItems().add(item);
								List<Double> val = new ArrayList<Double>();
								val.add(value);
								Map<Measure, List<Double>> measures = new HashMap<Measure, List<Double>>();
								measures.put(measure, val);
								tAStatistic.getValues().put(item, measures);
							}
						}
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
	 * Returns the largest workout statistic id below trainingStatisticId that has any value for
	 * the given workout exercise, or null when there is none. Example: if the workout exercise has
	 * rows under statistic ids 3, 7 and 12, an argument of 12 returns 7 and an argument of 3
	 * returns null.
	 */
	public Integer getMaxTime(int trainingStatisticId, int tGymnasticId){
		StringBuilder query = new StringBuilder();
		// An aggregate without group by always returns exactly one row. When no row matches, that
		// row holds SQL NULL, which the check below also turns into a null return.
		query.append("select max(").append("TRAINING_STATISTIC_ID").append(") '").append("TRAINING_STATISTIC_ID").append("'");
		query.append(" from ").append(TABLE_NAME);
		// The strict less-than excludes trainingStatisticId itself, even when it has rows.
		query.append(" where ").append("TRAINING_STATISTIC_ID").append(" < ").append(trainingStatisticId);
		query.append(" and ").append("TRAINING_GYMNASTIC_ID").append("=").append(tGymnasticId);
		Cursor cursor = null;
		synchronized (this) {
			cursor = rawQuery(query.toString());			
		}
		try {
			if(!cursor.moveToFirst() || cursor.isNull(cursor.getColumnIndex("TRAINING_STATISTIC_ID"))){
				return null;
			}
			return cursor.getInt(cursor.getColumnIndex("TRAINING_STATISTIC_ID")); 
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Lists every row still flagged SYCHRONIZE 0 and converts each one into a
	 * WorkoutExerciseSetStatisticForSync. Such rows come from saveSet, updateWorkoutStatisticId or
	 * update with false, and have not yet been marked by successSynchronize. Returns an empty list
	 * when there are none.
	 */
	public List<WorkoutExerciseSetStatisticForSync> getNotSyncWorkoutExerciseSetStatistics() {
		List<WorkoutExerciseSetStatisticForSync> stats = new ArrayList<WorkoutExerciseSetStatisticForSync>();
		StringBuilder filter = new StringBuilder();
		filter.append("SYCHRONIZE").append("=").append(0);
		Cursor c = null;
		synchronized (this) {
			c = getCursor(null, filter.toString(), null);
		}
		// setIndexes stores the value, set, measure and date column indexes in instance fields,
		// which the loop reads; the other three indexes are locals. Column indexes depend only on
		// the cursor's columns, not on its position, so reading them before moveToFirst works. The
		// call sits outside the lock.
		setIndexes(c);
		try{
			if(c.moveToFirst()){
				int modDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int trainingStatisticIdIdx = c.getColumnIndex("TRAINING_STATISTIC_ID");
				int trainingGymnasticIdIdx = c.getColumnIndex("TRAINING_GYMNASTIC_ID");
				while(!c.isAfterLast()){
					int trainingGymnasticId = c.getInt(trainingGymnasticIdIdx);					
					// measureIdIdx, valueIdx, approachIdx and dateIdx are Integer fields, unboxed
					// here, and hold the indexes setIndexes found on this cursor.
					int measureId = c.getInt(measureIdIdx);
					double value = c.getDouble(valueIdx);
					int app = c.getInt(approachIdx);
					Date date  = new Date(c.getLong(dateIdx));
					Date modDate  = new Date(c.getLong(modDateIdx));
					int trainingStatisticId = c.getInt(trainingStatisticIdIdx);
					WorkoutExerciseSetStatisticForSync stat = new WorkoutExerciseSetStatisticForSync(trainingGymnasticId,
							measureId, app, value, date, modDate, trainingStatisticId);
					stats.add(stat);
					c.moveToNext();
				}
			}
		}finally{
			c.close();
		}
		return stats;
	}
	
	/**
	 * Returns all measure values of one set, identified by workout id, exercise id, set number and
	 * the exact set DATE. It reaches the workout and exercise through TRAINING_GYMNASTICS columns
	 * instead of taking a workout exercise id. The LinkedHashMap is ordered by measure id and is
	 * empty when nothing matches.
	 */
	public Map<Measure, Double> getSetStatistic(IWorkout workout, IExercise exercise, int set, Date date){
		StringBuilder query = new StringBuilder();
		query.append("select m.").append("_id");
		query.append(", m.").append("NAME");
		query.append(", m.").append("SHORT_NAME");
		query.append(", wss.").append("VALUE");
		query.append(" from ").append(TABLE_NAME).append(" wss");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		// DATE has to match to the millisecond, so the Date passed must carry the same time that
		// was stored with the set.
		query.append(" where wss.").append("DATE").append("=").append(date.getTime());
		query.append(" and tg._id").append("=wss.TRAINING_GYMNASTIC_ID");
		query.append(" and tg.").append("TRAINING_ID").append("=").append(workout.getId());
		query.append(" and tg.").append("GYMNASTIC_ID").append("=").append(exercise.getId());	
		query.append(" and wss.").append("APPROACH").append("=").append(set);		
		query.append(" and m._id").append("=wss.MEASURE_ID");		
		query.append(" order by m.").append("_id");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}		
		Map<Measure, Double> result = new LinkedHashMap<Measure, Double>();
		try {
			if(c.moveToFirst()){
				int idIdx = c.getColumnIndex("_id");
				int nameIdx = c.getColumnIndex("NAME");
				int shortNameIdx = c.getColumnIndex("SHORT_NAME");
				int valueIdx = c.getColumnIndex("VALUE");		
				while(!c.isAfterLast()){
					int id = c.getInt(idIdx);
					String name = c.getString(nameIdx);
					String shortName = c.getString(shortNameIdx);
					Measure measure = new Measure(id, name, shortName);
					Double value = c.getDouble(valueIdx);
					result.put(measure, value);			
					c.moveToNext();
				}						
			}			
		} finally {
			c.close();
		}		
		return result;
	}
	
	/**
	 * Reads one set value using the same four-column key as update and deleteSet. Returns null
	 * when no row matches, and builds the result from the first row when several do. The id, set
	 * and measure in the result come from the arguments; only the value and the two dates are read
	 * from the row.
	 */
	public WorkoutExerciseSetStatisticForSync getStatistic(int workoutExerciseId, int workoutStatisticId, int set, int measureId){
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseId);
		filter.append(" and ").append("APPROACH").append("=").append(set);
		filter.append(" and ").append("MEASURE_ID").append("=").append(measureId);
		filter.append(" and ").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		Cursor c = null;
		// Locks SetMeasuresDao.class, not this instance, while the cursor is opened.
		synchronized (SetMeasuresDao.class) {
			c = getCursor(null, filter.toString(), null);
		}
		try{
			if(!c.moveToFirst()){
				return null;
			}
			int modificationIdx = c.getColumnIndex("MODIFICATION_DATE");
			int valueIdx = c.getColumnIndex("VALUE");
			int workoutDateIdx = c.getColumnIndex("DATE");
			long modificationTime = c.getLong(modificationIdx);
			long workoutTime = c.getLong(workoutDateIdx);
			double value = c.getDouble(valueIdx);
			WorkoutExerciseSetStatisticForSync stat = new WorkoutExerciseSetStatisticForSync(workoutExerciseId, 
					measureId, set, value, new Date(workoutTime),new Date(modificationTime), workoutStatisticId);
			return stat;
		}finally{
			c.close();
		}
	}
	
	/**
	 * Returns a measure→value map for one set of one workout exercise in one session. Unlike most
	 * map-returning reads here, it returns null rather than an empty map when there are no rows,
	 * so callers must check for null. A later row with an equal Measure replaces the earlier
	 * value.
	 */
	public Map<Measure, Double> getWorkoutExerciseSetStatistic(int workoutExerciseId, int workoutStatisticId, int set){
		StringBuilder query = new StringBuilder();
		query.append("select m.").append("NAME").append(" 'mName'");
		query.append(", m.").append("SHORT_NAME").append(" 'mSName'");
		query.append(", m.").append("_id").append(" 'mId'");
		query.append(", wss.").append("VALUE").append(" 'value'");
		query.append(" from ").append(TABLE_NAME).append(" wss");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(" where wss.").append("TRAINING_GYMNASTIC_ID").append("=").append(workoutExerciseId);
		query.append(" and wss.").append("APPROACH").append("=").append(set);
		query.append(" and wss.").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		query.append(" and m.").append("_id").append("=wss.").append("MEASURE_ID");
		Cursor c = null;
		// Remains null unless the cursor has at least one row.
		Map<Measure, Double> result = null;
		synchronized (SetMeasuresDao.class) {
			c = rawQuery(query.toString());
		}
		try{
			if(c.moveToFirst()){
				int valueIdx = c.getColumnIndex("value");
				int measureIdIdx = c.getColumnIndex("mId");
				int measureNameIdx = c.getColumnIndex("mName");
				int measureShortNameIdx = c.getColumnIndex("mSName");
				result = new HashMap<Measure, Double>();
				while(!c.isAfterLast()){
					int mId = c.getInt(measureIdIdx);
					String name = c.getString(measureNameIdx);
					String shortName = c.getString(measureShortNameIdx);
					Measure m = new Measure(mId, name, shortName);
					double value = c.getDouble(valueIdx);
					result.put(m, value);
					c.moveToNext();
				}
			}						
		} finally {
			c.close();
		}
		return result;		
	}
	
	/**
	 * Builds the history of the given workout exercises from every session except
	 * workoutStatisticId. The result maps session START_DATE to set number to measure to a text
	 * value. workoutExerciseIds is placed into an IN list as it is, so it must be comma-separated
	 * ids. When several workout exercises share a set and measure in one session, their values are
	 * joined with ' / '.
	 */
	public Map<Date, Map<Integer, Map<Measure, String>>> getWorkoutExerciseStatistic(String workoutExerciseIds, 
			int workoutStatisticId, Location location) {
		StringBuilder query = new StringBuilder();
		query.append("select m.").append("_id");
		query.append(", m.").append("NAME");
		query.append(", m.").append("NAME_" + location.name());
		query.append(", m.").append("SHORT_NAME");
		query.append(", m.").append("SHORT_NAME_" + location.name());
		query.append(", wss.").append("VALUE");
		query.append(", wss.").append("APPROACH");
		query.append(", ws.").append("START_DATE");
		query.append(" from ").append("TRAINING_STATISTICS").append(" wss");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" we");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(", ").append("TRAINING_STATISTICS_PARENT").append(" ws");
		query.append(" where wss.").append("TRAINING_STATISTIC_ID").append("!=").append(workoutStatisticId);
		query.append(" and ws.").append("_id").append("=wss.").append("TRAINING_STATISTIC_ID");
		query.append(" and wss.").append("TRAINING_GYMNASTIC_ID").append(" in (").append(workoutExerciseIds).append(")");		
		query.append(" and we.").append("_id").append("=wss.").append("TRAINING_GYMNASTIC_ID");
		query.append(" and m._id").append("=wss.MEASURE_ID");		
		// START_DATE DESC puts the newest sessions first in the LinkedHashMap, sets then follow in
		// ascending order, and SUPERSET_ORDER fixes the order of joined values within one set.
		query.append(" order by ws.").append("START_DATE").append(" DESC");
		query.append(", wss.").append("APPROACH");
		query.append(", we.").append("SUPERSET_ORDER");
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}		
		Map<Date, Map<Integer, Map<Measure, String>>> result = new LinkedHashMap<Date, Map<Integer,Map<Measure,String>>>();
		try {
			if(c.moveToFirst()){
				int setIdx = c.getColumnIndex("APPROACH");
				int measureIdIdx = c.getColumnIndex("_id");
				int nameIdx = c.getColumnIndex("NAME");
				int nameLocIdx = c.getColumnIndex("NAME_" + location.name());
				int shortNameIdx = c.getColumnIndex("SHORT_NAME");
				int shortNameLocIdx = c.getColumnIndex("SHORT_NAME_" + location.name());
				int valueIdx = c.getColumnIndex("VALUE");			
				int wDateIdx = c.getColumnIndex("START_DATE"); 
				while(!c.isAfterLast()){
					long wTime = c.getLong(wDateIdx);
					Date wDate = new Date(wTime);
					// Sessions are keyed by START_DATE alone, so two sessions that start at the
					// same millisecond share one entry and their values are joined.
					Map<Integer, Map<Measure, String>> wStats = result.get(wDate);
					if(wStats == null){
						wStats = new LinkedHashMap<Integer, Map<Measure,String>>();
						result.put(wDate, wStats);
					}
					int set = c.getInt(setIdx);
					// Each set number gets its measure map the first time it appears in a session;
					// the per-set maps keep set order.
					if(!wStats.containsKey(set)){
						wStats.put(set, new HashMap<Measure, String>());
					}
					int measureId = c.getInt(measureIdIdx);
					String name = c.getString(nameLocIdx);
					if(StringUtils.isEmpty(name)){
						name = c.getString(nameIdx);
					}
					String shortName = c.getString(shortNameLocIdx);
					if(StringUtils.isEmpty(shortName)){
						shortName = c.getString(shortNameIdx);
					}
					Measure measure = new Measure(measureId, name, shortName);
					Double value = c.getDouble(valueIdx);
					// Example: two rows for set 1 and the same measure with 40.0 then 20.0 produce
					// '40.0' and then '40.0 / 20.0'. Values are appended in Double's string form,
					// so whole numbers keep their '.0'.
					StringBuilder valueS = new StringBuilder();
					if(wStats.get(set).containsKey(measure)){
						valueS.append(wStats.get(set).get(measure));
						valueS.append(" / ");
					}
					valueS.append(value);
					wStats.get(set).put(measure, valueS.toString());	
					c.moveToNext();
				}						
			}			
		} finally {
			c.close();
		}		
		return result;
	}
	
	/**
	 * Arranges one session's values by measure, then by workout exercise, then by
	 * WorkoutExerciseValues, which maps each set number to that set's values joined with ' / '.
	 * Returns null when the session has no joined rows. Otherwise compile runs once, after every
	 * row has been added.
	 */
	public WorkoutMeasuresStatisticHelper getWorkoutMeasureStatistic(int workoutStatisticId, Location location){
		StringBuilder query = new StringBuilder();
		query.append("select m.").append("_id").append(" 'mId'");
		query.append(", m.").append("NAME").append(" 'mName'");
		query.append(", m.").append("NAME_" + location.name()).append(" 'mNameLoc'");
		query.append(", m.").append("SHORT_NAME").append(" 'mShortName'");
		query.append(", g.").append("NAME").append(" 'gymnasticName'");
		query.append(", g.").append("NAME_" + location.name()).append(" 'gymnasticNameLoc'");
		query.append(", g.").append("_id").append(" 'gymnasticId'");
		query.append(", g.").append("HIDDEN");
		query.append(", g.").append("MODIFICATION_DATE");
		query.append(", mGroup.").append("_id").append(" 'muscleGroupId'");
		query.append(", mGroup.").append("NAME").append(" 'muscleGroupName'");
		query.append(", mGroup.").append("NAME_" + location.name()).append(" 'muscleGroupName_" + location.name() + "'");
		query.append(", tg.").append("PROCESS");
		query.append(", tg.").append("_id").append(" 'trainingGymnasticId'");		
		query.append(", tg.").append("SUPERSET_ORDER");
		query.append(", tg.").append("SUPERSET");
		query.append(", tg.").append("HIDDEN").append(" 'tGymnasticRemoved'");
		query.append(", tas.").append("VALUE");
		query.append(", tas.").append("APPROACH");
		query.append(" from ").append(TABLE_NAME).append(" tas");
		query.append(", ").append("GYMNASTICS").append(" g");
		query.append(", ").append("TRAINING_GYMNASTICS").append(" tg");
		query.append(", ").append("MEASUREMENT").append(" m");
		query.append(", ").append("MUSCLE_GROUP").append(" mGroup");
		query.append(" where tas.").append("TRAINING_STATISTIC_ID").append("=").append(workoutStatisticId);
		query.append(" and tg._id").append("=tas.TRAINING_GYMNASTIC_ID");	
		query.append(" and g._id").append("=tg.GYMNASTIC_ID");	
		query.append(" and m._id").append("=tas.MEASURE_ID");	
		query.append(" and mGroup._id").append("=g.MUSCLE_GROUP_ID");	
		query.append(" order by tas.").append("DATE");	
		Cursor c = null;
		synchronized (this) {
			c = rawQuery(query.toString());	
		}
		WorkoutMeasuresStatisticHelper helper = null;
		try {
			if(c.moveToFirst()){
				helper = new WorkoutMeasuresStatisticHelper();
				int measureIdx = c.getColumnIndex("mId");
				int measureNameIdx = c.getColumnIndex("mName");
				int measureNameLocIdx = c.getColumnIndex("mNameLoc");
				int measureShortNameIdx = c.getColumnIndex("mShortName");
				int gymnasticNameIdx = c.getColumnIndex("gymnasticName");
				int gymnasticNameLocIdx = c.getColumnIndex("gymnasticNameLoc");
				int gymnasticIdIdx = c.getColumnIndex("gymnasticId");
				int muscleGroupIdx = c.getColumnIndex("muscleGroupId");
				int muscleGroupNameIdx = c.getColumnIndex("muscleGroupName");
				int muscleGroupNameLocIdx = c.getColumnIndex("muscleGroupName_" + location.name());
				int removedIdx = c.getColumnIndex("HIDDEN");
				int modificationDateIdx = c.getColumnIndex("MODIFICATION_DATE");
				int valueIdx = c.getColumnIndex("VALUE");
				int setIdx = c.getColumnIndex("APPROACH");
				int orderIdx = c.getColumnIndex("PROCESS");
				int superOrderIdx = c.getColumnIndex("SUPERSET_ORDER");
				int supersetIdx = c.getColumnIndex("SUPERSET");
				int workoutExerciseIdIdx = c.getColumnIndex("trainingGymnasticId");
				int workoutExerciseRemovedIdx = c.getColumnIndex("tGymnasticRemoved");
				while(!c.isAfterLast()){
					//gymnastic
					int gId = c.getInt(gymnasticIdIdx);
					String gName = c.getString(gymnasticNameLocIdx);
					if(StringUtils.isEmpty(gName)){
						gName = c.getString(gymnasticNameIdx);
					}
					int mGroup = c.getInt(muscleGroupIdx);
					String mgName = c.getString(muscleGroupNameLocIdx);
					if(StringUtils.isEmpty(mgName)){
						mgName = c.getString(muscleGroupNameIdx);
					}
					boolean removed = (c.getInt(removedIdx) == 1);
					long modificationTime = c.getLong(modificationDateIdx);
					IExercise exercise = new Exercise(gId, gName, mGroup, mgName, new Date(modificationTime), removed);
					//measure
					int measureId = c.getInt(measureIdx);
					String mName = c.getString(measureNameLocIdx);
					if(StringUtils.isEmpty(mName)){
						mName = c.getString(measureNameIdx);
					}
					// Only the measure name falls back from its localised column; the short name
					// is always read from SHORT_NAME.
					String mShortName = c.getString(measureShortNameIdx);
					Measure measure = new Measure(measureId, mName, mShortName);
					Map<Measure, Map<WorkoutExercise, WorkoutExerciseValues>> measures = helper.getMeasures();
					if(!measures.containsKey(measure)){
						measures.put(measure, new LinkedHashMap<WorkoutExercise, WorkoutExerciseValues>());
					}
					int superOrder = c.getInt(superOrderIdx);
					int workoutExerciseId = c.getInt(workoutExerciseIdIdx);
					WorkoutExerciseItem item = new WorkoutExerciseItem(workoutExerciseId, exercise, superOrder);
					int order = c.getInt(orderIdx);
					boolean workoutExerciseRemoved = (c.getInt(workoutExerciseRemovedIdx) == 1);
					boolean isSuperset = (c.getInt(supersetIdx) == 1);
					// Keys are built with a null workout and an empty item list, because this
					// query does not join the workout. Whether two rows share an entry is decided
					// by WorkoutExercise.equals on these objects.
					WorkoutExercise workoutExerciseTemp = new WorkoutExercise(null, new ArrayList<WorkoutExerciseItem>(), order, workoutExerciseRemoved, isSuperset);
					if(!measures.get(measure).containsKey(workoutExerciseTemp)){
						measures.get(measure).put(workoutExerciseTemp, new WorkoutExerciseValues(workoutExerciseTemp));
					}
					WorkoutExerciseValues values = measures.get(measure).get(workoutExerciseTemp);
					// Every set repeats the same items, so each item is added only once per
					// workout exercise.
					if(!values.getTrainingGymnastic().getItems().contains(item)){
						values.getTrainingGymnastic().getItems().add(item);
					}
					int set = c.getInt(setIdx);
					// Example: two superset items recording 50.0 and 30.0 in set 2 leave set 2 as
					// '50.0 / 30.0'; the order follows set DATE, because the query sorts by it.
					StringBuilder value = new StringBuilder();
					if(values.getValues().containsKey(set)){
						value.append(values.getValues().get(set));
						value.append(" / ");
					}
					value.append(c.getDouble(valueIdx));
					values.getValues().put(set, value.toString());	
					c.moveToNext();
				}						
				// compile is reached only when at least one row exists, because helper is created
				// inside this branch.
				helper.compile();
			}			
		} finally {
			c.close();
		}
		return helper;
	}
	
	/**
	 * Migrates an existing table in two steps. It first adds TRAINING_GYMNASTIC_ID, then fills
	 * that column for every row with the id of the TRAINING_GYMNASTICS row whose TRAINING_ID and
	 * GYMNASTIC_ID equal the row's own columns of those names. The update writes the column the
	 * alter creates, so the two statements must run in this order. Neither statement is run under
	 * a lock.
	 */
	public void modifyWorkoutExerciseColumns(){
		StringBuilder query = new StringBuilder();
		query.append("alter table ").append(TABLE_NAME);
		query.append(" add ").append("TRAINING_GYMNASTIC_ID").append(" integer");
		executeSQL(query.toString());
		StringBuilder query1 = new StringBuilder();
		query1.append("update ").append(TABLE_NAME);
		query1.append(" set ").append("TRAINING_GYMNASTIC_ID").append("=");
		// The correlated subquery yields SQL NULL for a row with no matching workout exercise.
		// When several match, SQLite takes the first row the subquery returns.
		query1.append("(select tg.").append("_id");
		query1.append(" from ").append("TRAINING_GYMNASTICS").append(" tg");
		query1.append(" where tg.").append("TRAINING_ID").append("=")
		.append("TRAINING_STATISTICS").append(".")
		.append("TRAINING_ID")
		.append(" and tg.").append("GYMNASTIC_ID").append("=")
		.append("TRAINING_STATISTICS").append(".")
		.append("GYMNASTIC_ID")
		.append(")");
		executeSQL(query1.toString());
	}
	
	/**
	 * Records a locally entered value with SYCHRONIZE 0, so getNotSyncWorkoutExerciseSetStatistics
	 * will return it, and sets the modification time to now. Only the item's workout exercise id
	 * is stored. The date must be non-null, and a null value is written as SQL NULL.
	 */
	public void saveSet(WorkoutExerciseItem item, int approach, Measure measure, Double value, Date date, int workoutStatisticId){
		ContentValues cv = new ContentValues();
		cv.put("TRAINING_GYMNASTIC_ID", item.getWorkoutExerciseId());
		cv.put("TRAINING_STATISTIC_ID", workoutStatisticId);
		cv.put("APPROACH", approach);
		cv.put("MEASURE_ID", measure.getId());
		cv.put("VALUE", value);
		cv.put("DATE", date.getTime());
		cv.put("SYCHRONIZE", 0);
		cv.put("MODIFICATION_DATE", new Date().getTime());
		synchronized (this) {
			save(cv);
		}
	}
	
	/**
	 * Marks the rows matched by the caller's filter as synchronised; the filter string is passed
	 * as the where clause as it is.
	 */
	@Override
	public void successSynchronize(String filter){
		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 1);
		synchronized (this) {
			update(cv, filter);
		}
	}
	
	/**
	 * Rewrites the value, modification date and set date of the row keyed by workout exercise,
	 * set, measure and session. isSynchronized decides whether the row will be reported again
	 * (false) or counts as already sent (true). A null modification date becomes the current time,
	 * and the set date must be non-null.
	 */
	public void update(WorkoutExerciseSetStatisticForSync stat, boolean isSynchronized){
		StringBuilder filter = new StringBuilder();
		filter.append("TRAINING_GYMNASTIC_ID").append("=").append(stat.getWorkoutExerciseId());
		filter.append(" and ").append("APPROACH").append("=").append(stat.getSet());
		filter.append(" and ").append("MEASURE_ID").append("=").append(stat.getMeasureId());
		filter.append(" and ").append("TRAINING_STATISTIC_ID").append("=").append(stat.getWorkoutStatisticId());
		ContentValues cv = new ContentValues();
		cv.put("VALUE", stat.getValue());		
		cv.put("MODIFICATION_DATE", stat.getModificationDate() == null ? 
				new Date().getTime() : stat.getModificationDate().getTime());
		cv.put("DATE", stat.getDate().getTime());
		// Boolean.valueOf boxes the flag; Android binds a Boolean as 1 or 0, which is what the
		// SYCHRONIZE=0 filter compares against.
		cv.put("SYCHRONIZE", Boolean.valueOf(isSynchronized));
		synchronized (this) {
			update(cv, filter.toString());
		}
	}
	
	/**
	 * Moves every row whose DATE equals the given time, to the millisecond, to the given workout
	 * statistic id. It also resets SYCHRONIZE to 0, so the reassigned rows are reported again.
	 * Locks the class object, as getAllDates does.
	 */
	public void updateWorkoutStatisticId(Date date, long id) {
		ContentValues cv = new ContentValues();
		cv.put("SYCHRONIZE", 0);
		cv.put("TRAINING_STATISTIC_ID", id);
		synchronized (WorkoutSetStatisticsDao.class) {
			update(cv, "DATE=" + date.getTime());	
		}		
	}
	
	/**
	 * Creates the table if it is missing and adds indexes on workout exercise, set number, date
	 * and measure. IF NOT EXISTS makes repeated calls harmless. SYCHRONIZE is declared BOOLEAN,
	 * which SQLite stores with numeric affinity, so the 0 and 1 written elsewhere compare as
	 * numbers.
	 */
	@Override
	protected void setUp(){
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE IF NOT EXISTS ");
		query.append(TABLE_NAME);
		query.append(" (");
		query.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		query.append(", ").append("TRAINING_GYMNASTIC_ID").append(" INTEGER");
		query.append(", ").append("TRAINING_STATISTIC_ID").append(" INTEGER");
		query.append(", ").append("APPROACH").append(" INTEGER");
		query.append(", ").append("VALUE").append(" REAL");
		query.append(", ").append("DATE").append(" INTEGER");
		query.append(", ").append("MODIFICATION_DATE").append(" INTEGER");
		query.append(", ").append("SYCHRONIZE").append(" BOOLEAN");
		query.append(", ").append("MEASURE_ID").append(" INTEGER");
		query.append(")");
		synchronized (this) {
			executeSQL(query.toString());
		}	
		StringBuilder query1 = new StringBuilder();
		// Index names are unique across a whole SQLite database, so GYMNASTIC, APPROACH, DATE and
		// MEASURE must not be used for indexes on other tables. Otherwise IF NOT EXISTS would skip
		// creating them here.
		query1.append("CREATE INDEX IF NOT EXISTS ").append("GYMNASTIC")
			.append(" ON ").append(TABLE_NAME)
			.append(" (").append("TRAINING_GYMNASTIC_ID").append(")");
		synchronized (this) {
			executeSQL(query1.toString());	
		}		
		StringBuilder query2 = new StringBuilder();
		query2.append("CREATE INDEX IF NOT EXISTS ").append("APPROACH")
			.append(" ON ").append(TABLE_NAME)
			.append(" (").append("APPROACH").append(")");
		synchronized (this) {
			executeSQL(query2.toString());	
		}
		StringBuilder query3 = new StringBuilder();
		query3.append("CREATE INDEX IF NOT EXISTS ").append("DATE")
			.append(" ON ").append(TABLE_NAME)
			.append(" (").append("DATE").append(")");
		synchronized (this) {
			executeSQL(query3.toString());	
		}
		StringBuilder query4 = new StringBuilder();
		query4.append("CREATE INDEX IF NOT EXISTS ").append("MEASURE")
			.append(" ON ").append(TABLE_NAME)
			.append(" (").append("MEASURE_ID").append(")");
		synchronized (this) {
			executeSQL(query4.toString());
		}
	}
	
	/**
	 * Caches, in instance fields, the column indexes that getNotSyncWorkoutExerciseSetStatistics
	 * reads; getColumnIndex gives -1 for a column the cursor lacks.
	 */
	private void setIndexes(Cursor cursor) {
		valueIdx = cursor.getColumnIndex("VALUE");
		approachIdx = cursor.getColumnIndex("APPROACH");
		measureIdIdx = cursor.getColumnIndex("MEASURE_ID");
		dateIdx = cursor.getColumnIndex("DATE");
	}
		
	/**
	 * Boxed column indexes that are null until setIndexes first runs. Every call overwrites them,
	 * and only getNotSyncWorkoutExerciseSetStatistics reads them.
	 */
	private Integer valueIdx;
	private Integer approachIdx;
	private Integer measureIdIdx;
	private Integer dateIdx;	
}
