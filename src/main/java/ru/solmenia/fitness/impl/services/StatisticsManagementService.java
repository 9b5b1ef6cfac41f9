/*
 * Acts as a single service over seven statistics DAOs: workout sessions, per-set values, exercise
 * notes, body measures and body readings, plus other statistics and workout exercises. The
 * constructor calls init, which binds every DAO to the given Context, and disconnectBase later
 * closes them all. Read methods turn DAO maps into display helpers that carry sorted dates or
 * workouts and the min and max values found. The fill methods merge stored set values and notes
 * into a WorkoutHelper in place. The sync methods merge incoming records, keep the newer
 * modification date on conflict, and mark sent records through filters built from their key
 * columns.
 */
package ru.solmenia.fitness.impl.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.gym.WorkoutExerciseDao;
import ru.solmenia.fitness.impl.dao.statistic.BodyMeasureDao;
import ru.solmenia.fitness.impl.dao.statistic.BodyStatisticsDao;
import ru.solmenia.fitness.impl.dao.statistic.OtherStatisticDao;
import ru.solmenia.fitness.impl.dao.statistic.WorkoutExerciseInfoStatisticsDao;
import ru.solmenia.fitness.impl.dao.statistic.WorkoutSetStatisticsDao;
import ru.solmenia.fitness.impl.dao.statistic.WorkoutStatisticsDao;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.gym.WorkoutSetStatistic;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.domain.synchronize.BodyStatisticSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseInfoStatisticForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetStatisticForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.BodyStatisticHelperDates;
import ru.solmenia.fitness.view.utils.ExercisesStatisticHelperDates;
import ru.solmenia.fitness.view.utils.SortedType;
import ru.solmenia.fitness.view.utils.StatisticExercise;
import ru.solmenia.fitness.view.utils.StatisticHelperMeasures;
import ru.solmenia.fitness.view.utils.StatisticHelperSets;
import ru.solmenia.fitness.view.utils.WorkoutMeasuresStatisticHelper;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Holds one DAO per statistics table, and almost every public method is a direct delegation, so a
 * DAO field must be set by init before any call.
 */
public class StatisticsManagementService {
	private OtherStatisticDao otherStatisticDao;
	private BodyMeasureDao bodyMeasureDao;
	private WorkoutExerciseInfoStatisticsDao exerciseInfoStatisticsDao;
	private WorkoutSetStatisticsDao workoutSetStatisticsDao;
	private BodyStatisticsDao bodyStatisticsDao;
	private WorkoutStatisticsDao workoutStatisticsDao;
	private WorkoutExerciseDao workoutExerciseDao;
	
	/**
	 * Protected, so instances come from this package or a subclass; all DAO setup happens in init.
	 */
	protected StatisticsManagementService(Context context) {
		init(context);
	}

	/**
	 * Each call builds fresh DAO objects and replaces the references in the fields; the previous
	 * DAOs are not closed here.
	 */
	public void init(Context context){
		this.workoutSetStatisticsDao = new WorkoutSetStatisticsDao(context);
		this.bodyStatisticsDao = new BodyStatisticsDao(context);
		this.workoutStatisticsDao = new WorkoutStatisticsDao(context);
		// This DAO is obtained from the program management service instead of being constructed
		// from the Context like the others, but disconnectBase still closes it.
		this.workoutExerciseDao = FactoryService.getInstance(context).getProgramMS().getWorkoutExerciseDao();
		this.otherStatisticDao = new OtherStatisticDao(context);
		this.bodyMeasureDao = new BodyMeasureDao(context);
		this.exerciseInfoStatisticsDao = new WorkoutExerciseInfoStatisticsDao(context);
	}
	
	/**
	 * Only the set, workout and body statistics DAOs are cleared; body measures, exercise-info
	 * notes and other statistics are left as they are.
	 */
	public void cleanAllSynchronize(){
		workoutSetStatisticsDao.cleanAllSynchronize();
		workoutStatisticsDao.cleanAllSynchronize();
		bodyStatisticsDao.cleanAllSynchronize();
	}
	
	/**
	 * openTransaction and rollbackTransaction go through workoutStatisticsDao, while this close
	 * goes through workoutSetStatisticsDao.
	 */
	public void closeSuccessTransaction(){
		workoutSetStatisticsDao.closeSuccessTransaction();
	}
	
	/**
	 * Returns the DAO's long result for the new, not yet synchronized workout statistic row.
	 */
	public long createWorkoutStatistic(Date date, IWorkout workout, String text, int duration){
		return workoutStatisticsDao.createNotSynchronized(date, workout, text, duration);
	}
	
	public void deleteAllBodyStatistics(){
		bodyStatisticsDao.deleteAll();
	}
	
	public void deleteAllSetStatistic(){
		workoutSetStatisticsDao.deleteAll();
	}
	
	public void deleteAllWorkoutExerciseInfo(){
		exerciseInfoStatisticsDao.deleteAll();
	}
	
	public void deleteAllWorkoutStatistic(){
		workoutStatisticsDao.deleteAll();
	}
	
	/**
	 * Set statistics go first, then the workout row with _id equal to the given id and the
	 * exercise-info rows of that workout statistic.
	 */
	public void deleteStatistics(int workoutStatisticId){
		workoutSetStatisticsDao.deleteStatistics(workoutStatisticId);
		// The id is an int, so the concatenated filter can hold only a number.
		workoutStatisticsDao.delete("_id="+workoutStatisticId);
		exerciseInfoStatisticsDao.delete("TRAINING_STATISTIC_ID="+workoutStatisticId);
	}
	
	public void fillBodyMeasurement(List<BodyMeasure> bodyMeasurements, Location location){
		bodyMeasureDao.fillLocation(bodyMeasurements, location);
	}
	
	/**
	 * Asks the DAO for a statistic id using the helper's workout and current statistic id. When it
	 * returns null, the helper's notes are left untouched. For each native exercise, the first
	 * non-empty note among its items wins. For example, items with notes "" and "heavy" give
	 * "heavy". If every item's note is empty, the last looked-up value is stored, and an exercise
	 * with no items gets "".
	 */
	public void fillWorkoutExerciseNotes(WorkoutHelper workoutHelper){
		Integer workoutStatisticId = getLastWorkoutStatisticId(workoutHelper.getWorkout(), workoutHelper.getWorkoutStatisticId());
		if (workoutStatisticId != null ){
			Map<WorkoutExercise, String> notes = new HashMap<WorkoutExercise, String>();
			for (WorkoutExercise workoutExercise: workoutHelper.getNativeExercises()){
				String note = "";
				for (WorkoutExerciseItem item: workoutExercise.getItems()){
					note = exerciseInfoStatisticsDao.getNote(workoutStatisticId, item.getWorkoutExerciseId());
					if (!StringUtils.isEmpty(note)){
						break;
					}
				}
				notes.put(workoutExercise, note);
			}
			workoutHelper.setNotes(notes);
		}
	}
	
	/**
	 * Copies the recorded values of the helper's workout statistic into the helper's per-exercise
	 * set lists, creating sets where there are too few. Exercises found only in the statistics are
	 * inserted into the native list. The order in which exercises are handled is the iteration
	 * order of the DAO's map.
	 */
	public void fillWorkoutHelper(WorkoutHelper workoutHelper, Location location){
		Map<WorkoutExercise, WorkoutSetStatistic> exercisesStatistics = workoutSetStatisticsDao.getExerciseStatisticsByWorkoutStatisticId(workoutHelper.getWorkoutStatisticId(), location);
		WorkoutExercise lastWorkoutExercise = null;
		for (WorkoutExercise we: exercisesStatistics.keySet()){
			WorkoutSetStatistic statistic = exercisesStatistics.get(we);
			List<Set> sets = workoutHelper.getWorkoutExerciseSets().get(we);
			// A null list means the helper does not know this exercise yet.
			if (sets == null){
				sets = new ArrayList<Set>();
				// The first exercise found only in the statistics has no predecessor, so
				// indexOf(null) normally gives -1 and it is skipped. A later one is inserted
				// right after its predecessor.
				int idx = workoutHelper.getNativeExercises().indexOf(lastWorkoutExercise);
				if (idx != -1 ){
					workoutHelper.getNativeExercises().add(idx + 1, we);
					workoutHelper.getWorkoutExerciseSets().put(we, sets);
				} else {
					// Skipping leaves lastWorkoutExercise unchanged, so a following unknown
					// exercise is placed after the last one that was kept.
					continue;
				}
			}
			// Each measure's list is indexed by position among the regular, non-stretch sets, in
			// order.
			Map<WorkoutExerciseItem, Map<Measure, List<Double>>> values = statistic.getValues();
			for (WorkoutExerciseItem item: values.keySet()){
				Map<Measure, List<Double>> measures = values.get(item);
				for (Measure measure: measures.keySet()){
					List<Double> valMeasures = measures.get(measure);
					// setIdx restarts for each measure, so every measure writes into the same
					// sets. For example, values [50, 60] of one measure and [10, 8] of another
					// both land in sets 0 and 1.
					int setIdx = 0;
					for (Double value: valMeasures){
						Set set = null;
						// skip stretch sets; take the next regular one or create a new set
						if (sets.size() > setIdx){
							while (true){
								set = sets.get(setIdx); 
								if (!set.isStretch()){
									break;
								}
								setIdx++;
								if (sets.size() <= setIdx){
									set = null;
									break;
								}
							}
						}
						// Reached when the existing sets ran out. For example, with sets [regular,
						// stretch, regular] and values [a, b, c], a goes to set 0, b skips the
						// stretch set and goes to set 2, and c gets a new appended set.
						if (set == null){
							set = new Set();
							set.setStretch(false);
							set.setWorkoutExercise(we);
							set.setGymnasticMeasures(new HashMap<WorkoutExerciseItem, Map<Measure, Double>>());
							set.getExerciseMeasures().put(item, new HashMap<Measure, Double>());
							sets.add(set);
						}
						// An existing set must already hold a measure map for this item, because
						// get(item) is used without a null check.
						set.getExerciseMeasures().get(item).put(measure, value);
						// Moves past the set just written, so the next value looks from the
						// following position.
						setIdx++;
					}
				}
			}
			// This exercise becomes the anchor after which a later statistics-only exercise is
			// inserted.
			lastWorkoutExercise = we;
		}
		// Notes are filled after the sets so that exercises inserted above also receive theirs.
		fillWorkoutExerciseNotes(workoutHelper);
	}

	public Map<Date, IWorkout> getAllDatesFromWorkoutSetStatistics(){
		return workoutSetStatisticsDao.getAllDates();
	}

	public List<BodyMeasure> getBodyMeasures(Location location){
		return bodyMeasureDao.getAll(location);
	}

	public String[] getBodyMeasuresAsStrings(Location location){
		return bodyMeasureDao.getAllAsStrings(location);
	}

	/**
	 * Joins the measure ids as "3, 7, 12" for the filtered query. An empty list passes an empty
	 * string.
	 */
	public BodyStatisticHelperDates getBodyStatisticsForPeriod(Date startDate, Date endDate, List<BodyMeasure> measures, Location location){
		java.lang.StringBuilder ids = new java.lang.StringBuilder();
		for (int i = 0; i < measures.size(); i++){
			ids.append(measures.get(i).getId());
			if (i < measures.size() - 1 ){
				ids.append(", ");
			}
		}
		return getBodyStatisticsByPeriod( startDate, endDate, ids.toString(), location);
	}

	/**
	 * Gathers every body reading in the period, its distinct dates and the overall min and max.
	 * The starting bounds of 1000 and 0 are what the helper receives when the DAO returns no
	 * readings. For example, readings 72.5 and 80.0 give min 72.5 and max 80.0.
	 */
	public BodyStatisticHelperDates getBodyStatisticsForPeriod(Date startDate, Date endDate, Location location){
		Map<BodyMeasure, Map<Date, Double>> stats =bodyStatisticsDao.getStatisticsForPeriod(startDate, endDate, location);
		List<Date> dates = new ArrayList<Date>();
		double minValue = 1000.0;
		double maxValue = 0.0;
		for (BodyMeasure bm: stats.keySet()){
			Map<Date, Double> value = stats.get(bm);
			for (Date date: value.keySet()){
				Double val = value.get(date);
				if (val < minValue){
					minValue = val;
				}
				if (val > maxValue){
					maxValue = val;
				}
				// A date shared by several measures is listed once. contains is a linear scan of
				// the list.
				if (!dates.contains(date)){
					dates.add(date);
				}
			}
		}
		BodyStatisticHelperDates sHelper = new BodyStatisticHelperDates();
		sHelper.setDates(dates);
		// Dates are gathered in map iteration order, so they are sorted only after collection.
		sHelper.sortedDate(SortedType.ASCENDING);
		sHelper.setStats(stats);
		sHelper.setMaxValue(maxValue);
		sHelper.setMinValue(minValue);
		return sHelper;
	}

	/**
	 * Every key of the array goes into the id list, whether its boolean value is true or false.
	 */
	public BodyStatisticHelperDates getBodyStatisticsForPeriod(Date startDate, Date endDate, SparseBooleanArray measureIds, Location location){
		java.lang.StringBuilder ids = new java.lang.StringBuilder();
		for (int i = 0; i < measureIds.size(); i++){
			ids.append(measureIds.keyAt(i));
			if (i < measureIds.size() - 1 ){
				ids.append(", ");
			}
		}
		return getBodyStatisticsByPeriod( startDate, endDate, ids.toString(), location);
	}
	
	public Integer getDurationFromOtherStatistics(Date date){
		return otherStatisticDao.getDurationFromDate(date);
	}
	
	public long getEverageWorkoutDuration(){
		return workoutStatisticsDao.getEverageWrokoutDuration();
	}

	/**
	 * Builds one text cell per exercise and workout, with one value per item joined by " / " and
	 * "-" where an item has no values for the measure. For measure id 1, each item's value is the
	 * sum of value times the repsMeasure value of the same set. For example, 50 and 60 with
	 * repsMeasure values 10 and 8 give 980.0. For any other measure, the item's values are
	 * averaged, so 10 and 12 give 11.0.
	 */
	public ExercisesStatisticHelperDates getExerciseStatisticsForPeriod(Measure measure, Date startDate, Date endDate,
			List<IExercise> exercises, ProgramManagementService programMS, Location location){
		java.lang.StringBuilder ids = new java.lang.StringBuilder();
		int i = 0;
		for (IExercise g: exercises){
			ids.append(g.getId());
			i++;
			// i is counted before the test, so no separator follows the last id. For example, ids
			// 4 and 9 give "4, 9".
			if (i < exercises.size() ){
				ids.append(", ");
			}				
		}
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> data = workoutSetStatisticsDao.getExerciseStatisticsForPeriod(measure, startDate, endDate, ids.toString(), location);
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> repeatData = null; 
		// The measure with id 0 is fetched on every call but is used only when the requested
		// measure has id 1.
		Measure repsMeasure = programMS.getMeasureById(0, location);
		if (measure.getId().equals(1)){
			repeatData = workoutSetStatisticsDao.getExerciseStatisticsForPeriod(repsMeasure, startDate, endDate, ids.toString(), location); 
		}
		// Workouts from all exercises are deduplicated here, and they become the date axis of the
		// helper.
		java.util.Set<WorkoutStatistic> workouts = new HashSet<WorkoutStatistic>();
		double minValue = 1000.0;
		double value;
		double sumValue;
		double repeatValue;
		double maxValue = 0.0;
		Map<StatisticExercise, Map<WorkoutStatistic, String>> stats = new HashMap<StatisticExercise, Map<WorkoutStatistic, String>>();
		for (WorkoutExercise workoutExercise: data.keySet()){
			Map<WorkoutStatistic, WorkoutSetStatistic> values = data.get(workoutExercise);
			Map<WorkoutStatistic, String> map = new HashMap<WorkoutStatistic, String>();
			for (WorkoutStatistic workout: values.keySet()){
				workouts.add(workout);
				WorkoutSetStatistic tas = values.get(workout);
				// The loop variable is replaced with the statistic's own exercise, so its items
				// are iterated and the StatisticExercise key below is built from the last one
				// assigned.
				workoutExercise = tas.getWorkoutExercise();
				StringBuilder valueS = new StringBuilder();
				for (WorkoutExerciseItem item: workoutExercise.getItems()){
					sumValue = 0.0;
					// Every item of the exercise must have an entry in the values map, because
					// get(item) is dereferenced directly.
					List<Double> valuesList = tas.getValues().get(item).get(measure);
					if (valuesList == null){
						printDebug("tg: " + workoutExercise.getName() + " item: " + item.getExercise().getName() + " " + item.toString() + " values: " + tas.getValues());
						valueS.append("-");
						continue;
					}
					// For measure id 1, every per-set value also widens the min and max, not only
					// the final sum.
					if (measure.getId().equals(1)&& repeatData != null){
						for (int j = 0; j < valuesList.size(); j++ ){
							value = valuesList.get(j);
							if (value < minValue){
								minValue = value;
							}
							if (value > maxValue){
								maxValue = value;
							}
							// As in the overload without an exercise list, a missing reps entry
							// counts as one rep.
							try {
								repeatValue = repeatData.get(workoutExercise).get(workout).getValues().get(item).get(repsMeasure).get(j);
							} catch(NullPointerException e){
								repeatValue = 1.0;
							}
							sumValue += repeatValue * value;
						}
					} else {
						for (Double d: valuesList){
							value = d;
							sumValue += value;
						}
						// Value lists are expected to be non-empty. An empty one gives NaN, which
						// BigDecimal.valueOf rejects with NumberFormatException.
						sumValue = sumValue / valuesList.size();
					}
					// Rounds to two decimals, half up. For example, 10.125 becomes 10.13.
					sumValue = BigDecimal.valueOf(sumValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					if (sumValue < minValue){
						minValue = sumValue;
					}
					if (sumValue > maxValue){
						maxValue = sumValue;
					}
					if (valueS.length() > 0){
						valueS.append(" / ");
					}
					valueS.append(sumValue);
				}
				map.put(workout, valueS.toString());
			}
			StatisticExercise statExercise = new StatisticExercise(workoutExercise);
			// Rows whose StatisticExercise keys are equal share one inner map, and putAll adds the
			// new workouts to it.
			if (stats.get(statExercise) == null){
				stats.put(statExercise, map);
			} else {
				stats.get(statExercise).putAll(map);
			}
		}
		ExercisesStatisticHelperDates sHelper = new ExercisesStatisticHelperDates(); 
		sHelper.setWorkouts(new ArrayList<WorkoutStatistic>(workouts));
		// Workouts are sorted newest first, unlike the ascending body statistics dates.
		sHelper.sortedDate(SortedType.DESCENDING);
		sHelper.setStats(stats);
		sHelper.setMinValue(minValue);
		sHelper.setMaxValue(maxValue);
		return sHelper;
	}

	/**
	 * Same computation as the overload above, but the DAO query has no exercise-id filter.
	 */
	public ExercisesStatisticHelperDates getExerciseStatisticsForPeriod(Measure measure, Date date1, Date date2,
			ProgramManagementService programMS, Location location){
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> data = workoutSetStatisticsDao.getExerciseStatisticsForPeriod(measure, date1, date2, location);
		Map<WorkoutExercise, Map<WorkoutStatistic, WorkoutSetStatistic>> repeatData = null; 
		Measure repsMeasure = programMS.getMeasureById(0, location);
		if (measure.getId().equals(1)){
			// The repsMeasure data is loaded only for measure id 1, so repeatData stays null for
			// other measures and the averaging branch is taken.
			repeatData = workoutSetStatisticsDao.getExerciseStatisticsForPeriod(repsMeasure, date1, date2, location); 
		}
		java.util.Set<WorkoutStatistic> workouts = new HashSet<WorkoutStatistic>();
		double minValue = 1000.0;
		double value;
		double sumValue;
		double repeatValue;
		
		double maxValue = 0.0;
		Map<StatisticExercise, Map<WorkoutStatistic, String>> stats = new HashMap<StatisticExercise, Map<WorkoutStatistic, String>>();
		for (WorkoutExercise workoutExercise: data.keySet()){
			Map<WorkoutStatistic, WorkoutSetStatistic> values = data.get(workoutExercise);
			Map<WorkoutStatistic, String> map = new HashMap<WorkoutStatistic, String>();
			for (WorkoutStatistic workout: values.keySet()){
				workouts.add(workout);
				WorkoutSetStatistic tas = values.get(workout);
				workoutExercise = tas.getWorkoutExercise();
				StringBuilder valueS = new StringBuilder();
				for (WorkoutExerciseItem item: workoutExercise.getItems()){
					sumValue = 0.0;
					List<Double> valuesList = tas.getValues().get(item).get(measure);
					if (valuesList == null){
						printDebug("tg: " + workoutExercise.getName() + " item: " + item.getExercise().getName() + " " + item.toString() + " values: " + tas.getValues());
						valueS.append("-");
						continue;
					}
					if (measure.getId().equals(1)&& repeatData != null){
						for (int i = 0; i < valuesList.size(); i++ ){
							value = valuesList.get(i);
							if (value < minValue){
								minValue = value;
							}
							if (value > maxValue){
								maxValue = value;
							}
							try {
								// A null anywhere along this chain makes the set count with a
								// factor of 1.0. An index past the end of the list still throws
								// IndexOutOfBoundsException.
								repeatValue = repeatData.get(workoutExercise).get(workout).getValues().get(item).get(repsMeasure).get(i);
							} catch(NullPointerException e){
								repeatValue = 1.0;
							}
							sumValue += repeatValue * value;
						}
					} else {
						for (Double d: valuesList){
							value = d;
							sumValue += value;
						}
						// For example, 8 and 10 average to 9.0.
						sumValue = sumValue / valuesList.size();
					}
					sumValue = BigDecimal.valueOf(sumValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					if (sumValue < minValue){
						minValue = sumValue;
					}
					if (sumValue > maxValue){
						maxValue = sumValue;
					}
					if (valueS.length() > 0){
						valueS.append(" / ");
					}
					valueS.append(sumValue);
				}
				map.put(workout, valueS.toString());
			}
			StatisticExercise statExercise = new StatisticExercise(workoutExercise);
			if (stats.get(statExercise) == null){
				stats.put(statExercise, map);
			} else {
				stats.get(statExercise).putAll(map);
			}
		}
		ExercisesStatisticHelperDates sHelper = new ExercisesStatisticHelperDates(); 
		sHelper.setWorkouts(new ArrayList<WorkoutStatistic>(workouts));
		sHelper.sortedDate(SortedType.DESCENDING);
		sHelper.setStats(stats);
		sHelper.setMinValue(minValue);
		sHelper.setMaxValue(maxValue);
		return sHelper;
	}

	public Map<BodyMeasure, Double> getLastBodyMeasures(){
		return bodyStatisticsDao.getLastMeasureValues();
	}

	public IWorkout getLastWorkout(Location location){
		return workoutStatisticsDao.getLastWorkout(location);
	}

	public Long getLastWorkoutDate(){
		return workoutStatisticsDao.getMaxTime();
	}

	/**
	 * The result can be null. fillWorkoutExerciseNotes treats null as having no notes to load.
	 */
	public Integer getLastWorkoutStatisticId(IWorkout workout, int workoutStatisticId){
		return workoutStatisticsDao.getIdLastStatisticForWorkout(workout.getId(), workoutStatisticId);
	}

	/**
	 * Groups the unsynchronized body readings by Date equality, so only readings with the same
	 * millisecond value share a list. The map keeps no date order.
	 */
	public Map<Date, List<BodyStatisticSync>> getNotSynchronizedBodyStatistic(){
		Map<Date, List<BodyStatisticSync>> data = new HashMap<Date, List<BodyStatisticSync>>();
		List<BodyStatisticSync> stats = bodyStatisticsDao.getNotSychronizedStats();
		for (BodyStatisticSync s: stats){
			if (data.get(s.getDate()) == null){
				data.put(s.getDate(), new ArrayList<BodyStatisticSync>());
			}
			data.get(s.getDate()).add(s);
		}
		return data;
	}

	public List<WorkoutExerciseInfoStatisticForSync> getNotSyncWorkoutExerciseInfo(){
		return exerciseInfoStatisticsDao.getNotSyncInfos();
	}

	public List<WorkoutExerciseSetStatisticForSync> getNotSyncWorkoutExerciseSetStatistics(){
		return workoutSetStatisticsDao.getNotSyncWorkoutExerciseSetStatistics();
	}

	public List<WorkoutStatistic> getNotSyncWorkoutStatistic(){
		return workoutStatisticsDao.getNotSyncWorkoutStatistic();
	}

	public Map<Measure, Double> getSetStatistic(IWorkout workout, IExercise exercise, int setIndex, Date date){
		return workoutSetStatisticsDao.getSetStatistic(workout, exercise, setIndex, date);
	}

	@SuppressLint("UseSparseArrays") 
	public StatisticHelperSets getStatisticsByWorkoutStatisticId(int workoutStatisticId, Location location){
		return workoutSetStatisticsDao.getSetsStatisticsByWorkoutStatisticId(workoutStatisticId, location);
	}

	public long getSumWorkoutDuration(){
		return workoutStatisticsDao.getSumWorkoutDuration();
	}

	public Map<Measure, Double> getWorkoutExerciseSetStatistic(int workoutExerciseId, int workoutStatisticId, int set) {
		return workoutSetStatisticsDao.getWorkoutExerciseSetStatistic(workoutExerciseId, workoutStatisticId, set);
	}

	/**
	 * Fetches the exercise's stored set values for every item id, joined like "12, 15". It returns
	 * null, not an empty list, when nothing is found. Each date yields one helper whose
	 * per-measure lists follow the iteration order of the DAO's set-index map.
	 */
	public List<StatisticHelperMeasures> getWorkoutExerciseStatisticForLastDate(
			WorkoutExercise workoutExercise, int workoutStatisticId, Location location) {
		StringBuilder ids = new StringBuilder();
		for (WorkoutExerciseItem item: workoutExercise.getItems()){
			if (ids.length() > 0 ){
				ids.append(", ");
			}
			ids.append(item.getWorkoutExerciseId());
		}
		Map<Date, Map<Integer, Map<Measure, String>>> data = workoutSetStatisticsDao.getWorkoutExerciseStatistic(ids.toString(), workoutStatisticId, location);
		List<StatisticHelperMeasures> result;
		if (data.isEmpty()){
			result = null;
		} else {
			result = new ArrayList<StatisticHelperMeasures>();
			for (Date wDate: data.keySet()){
				Map<Integer, Map<Measure, String>> sets = data.get(wDate);
				// The second argument is the number of sets recorded on that date.
				StatisticHelperMeasures helper = new StatisticHelperMeasures(wDate, sets.size());
				Map<Measure, List<String>> measureValues = new HashMap<Measure, List<String>>();
				for (Integer setIndex: sets.keySet()){
					 Map<Measure, String> set = sets.get(setIndex);
					 for (Measure m: set.keySet()){
						 if (measureValues.get(m) == null){
							 List<String> values = new ArrayList<String>();
							 values.add(set.get(m));
							 measureValues.put(m, values);
						 } else {
							 measureValues.get(m).add(set.get(m));
						 }
					 }
				}
				helper.setMeasureValues(measureValues);
				helper.setWorkoutExercise(workoutExercise);
				result.add(helper);
			}
		} 
		return result;
	}

	public WorkoutMeasuresStatisticHelper getWorkoutMeasureStatistic(int workoutStatisticId, Location location){
		return workoutSetStatisticsDao.getWorkoutMeasureStatistic(workoutStatisticId, location);
	}
	
	public int getWorkoutsCount(){
		return workoutStatisticsDao.getCount();
	}
	
	public WorkoutStatistic getWorkoutStatisticById(int workoutStatisticId){
		return workoutStatisticsDao.getWorkoutStatisticById(workoutStatisticId);
	}
	
	public WorkoutStatisticHelper getWorkoutStatisticHelper(int workoutStatisticId, Location location){
		return workoutStatisticsDao.getWorkoutStatisticHelper(workoutStatisticId, location);
	}
	
	public List<WorkoutStatisticHelper> getWorkoutStatisticsForPeriod(Date startDate, Date endDate, Location location){
		return workoutStatisticsDao.getWorkoutStatisticsForPeriod(startDate, endDate, location);
	}
	
	public void modifyWorkoutExerciseColumns(){
		workoutSetStatisticsDao.modifyWorkoutExerciseColumns();
	}
	
	public void openTransaction(){
		workoutStatisticsDao.openTransaction();
	}
	
	public void rollbackTransaction(){
		workoutStatisticsDao.rollbackTransaction();
	}
	
	public void saveBodyMeasurement(List<BodyMeasure> measurements){
		bodyMeasureDao.save(measurements);
	}
	
	public void saveBodyStatistic(Date date, Map<BodyMeasure, Double> statistic){
		bodyStatisticsDao.save(date, statistic);
	}
	
	/**
	 * Delete comes before save, so storing the same item, set and measure twice leaves one row
	 * with the latest value. Reversing the order would delete the row just written.
	 */
	public void saveSet(WorkoutExerciseItem item ,int set, Measure measure, Double value, Date date, int workoutStatisticId){
		workoutSetStatisticsDao.deleteSet(item, set, measure, workoutStatisticId);
		workoutSetStatisticsDao.saveSet(item, set, measure, value, date, workoutStatisticId);
	}
	
	/**
	 * The note is written to every item of the exercise, updating an existing row or inserting a
	 * new one. fillWorkoutExerciseNotes can then find it through any item.
	 */
	public void saveWorkoutExerciseNote(int workoutStatisticId, WorkoutExercise workoutExercise, String note){
		for (WorkoutExerciseItem we: workoutExercise.getItems())
		{
			Integer id = exerciseInfoStatisticsDao.getId(workoutStatisticId, we.getWorkoutExerciseId());
			if (id == null){
				exerciseInfoStatisticsDao.save(workoutStatisticId, we.getWorkoutExerciseId(), note);
			} else {
				exerciseInfoStatisticsDao.update(id, workoutStatisticId, we.getWorkoutExerciseId(), note);
			}
		}
	}
	
	/**
	 * Each reading is marked on its own, in the map's iteration order.
	 */
	public void successSynchronizeBodyStatistics(Map<Date, List<BodyStatisticSync>> stats){
		for (Date d: stats.keySet()){
			for (BodyStatisticSync s: stats.get(d)){
				bodyStatisticsDao.successSynchronize(s);
			}
		}
	}
	
	/**
	 * All marks run inside one DAO transaction that is closed as successful after the loop. Each
	 * row is matched by workout exercise id and statistic id.
	 */
	public void successSynchronizeWorkoutExerciseInfo(List<WorkoutExerciseInfoStatisticForSync> infos){
		exerciseInfoStatisticsDao.openTransaction();
		for (WorkoutExerciseInfoStatisticForSync info: infos){  
			StringBuilder filter = new StringBuilder();
			filter.append("TRAINING_GYMNASTIC_ID").append("=").append(info.getWorkoutExerciseId());
			filter.append(" and ").append("TRAINING_STATISTIC_ID").append("=").append(info.getWorkoutStatisticId());
			exerciseInfoStatisticsDao.successSynchronize(filter.toString());
		}
		exerciseInfoStatisticsDao.closeSuccessTransaction();
	}
	
	/**
	 * Rows are matched on all five columns, including VALUE. A row whose value changed after it
	 * was read for sending no longer matches and stays unsynchronized.
	 */
	public void successSynchronizeWorkoutExerciseSetStatistics(List<WorkoutExerciseSetStatisticForSync> stats){
		for (WorkoutExerciseSetStatisticForSync stat: stats){
			StringBuilder filter = new StringBuilder();
			filter.append("TRAINING_STATISTIC_ID").append("=").append(stat.getWorkoutStatisticId());
			filter.append(" and ").append("TRAINING_GYMNASTIC_ID").append("=").append(stat.getWorkoutExerciseId());
			filter.append(" and ").append("MEASURE_ID").append("=").append(stat.getMeasureId());
			filter.append(" and ").append("APPROACH").append("=").append(stat.getSet());
			filter.append(" and ").append("VALUE").append("=").append(stat.getValue());
			workoutSetStatisticsDao.successSynchronize(filter.toString());
		}
	}
	
	public void successSynchronizeWorkoutStatistic(List<WorkoutStatistic> stats){
		for (WorkoutStatistic stat: stats){
			workoutStatisticsDao.successSynchronize(stat);
		}
	}
	
	/**
	 * Incoming readings are keyed by measure id and date. A missing one is inserted, and an
	 * existing one is overwritten only when the incoming modification date is strictly later.
	 * Equal timestamps keep the local value.
	 */
	public void syncBodyStatistics(List<BodyStatisticSync> bodyStatistics){
		for (BodyStatisticSync s: bodyStatistics){
			BodyStatisticSync stat = bodyStatisticsDao.getStatistic(s.getMeasureId(), s.getDate());
			if (stat == null){
				bodyStatisticsDao.save(s);
			} else {
				if (s.getModificationDate().getTime() > stat.getModificationDate().getTime()){
					stat.setModificationDate(s.getModificationDate());
					stat.setValue(s.getValue());
					bodyStatisticsDao.update(stat);
				}
			}
		}
	}
	
	/**
	 * Each incoming record is saved inside one transaction, with no lookup of existing rows and no
	 * date comparison.
	 */
	public void syncWorkoutExerciseInfo(List<WorkoutExerciseInfoStatisticForSync> infos){
		exerciseInfoStatisticsDao.openTransaction();
		for (WorkoutExerciseInfoStatisticForSync info: infos){
			exerciseInfoStatisticsDao.save(info);
		}
		exerciseInfoStatisticsDao.closeSuccessTransaction();
	}
	
	/**
	 * Records whose workout exercise is not found locally are skipped. Otherwise the record is
	 * created or, when its modification date is strictly newer, its value and date replace the
	 * local ones.
	 */
	public void syncWorkoutExerciseSetStatistics(List<WorkoutExerciseSetStatisticForSync> statistics){
		for (WorkoutExerciseSetStatisticForSync stat: statistics){
			WorkoutExercise workoutExercise = workoutExerciseDao.getById(stat.getWorkoutExerciseId(), Location.ENGLISH);
			if ( workoutExercise != null){
				WorkoutExerciseSetStatisticForSync workoutExerciseSetStatistic = workoutSetStatisticsDao.getStatistic(stat.getWorkoutExerciseId(), stat.getWorkoutStatisticId(), stat.getSet(), stat.getMeasureId());
				if (workoutExerciseSetStatistic == null){
					workoutSetStatisticsDao.create(stat);
				} else {
					if (stat.getModificationDate().getTime() > workoutExerciseSetStatistic.getModificationDate().getTime()){
						workoutExerciseSetStatistic.setModificationDate(stat.getModificationDate());
						workoutExerciseSetStatistic.setValue(stat.getValue());
						workoutSetStatisticsDao.update(workoutExerciseSetStatistic, true);
					}
				}
			}
		}
	}
	
	/**
	 * Matches by the incoming id. When the incoming modification date is strictly newer, the local
	 * dates, text and workout id are replaced from it.
	 */
	public void syncWorkoutStatistics(List<WorkoutStatistic> statistics){
		for (WorkoutStatistic s: statistics){
			WorkoutStatistic stat = workoutStatisticsDao.getWorkoutStatisticById(s.getId().intValue());
			if (stat == null){
				workoutStatisticsDao.save(s, true);
			} else {
				if (s.getModificationDate().getTime() > stat.getModificationDate().getTime()){
					stat.setModificationDate(s.getModificationDate());
					stat.setStartDate(s.getStartDate());
					stat.setEndDate(s.getEndDate());
					stat.setText(s.getText());
					stat.setWorkoutId(s.getWorkoutId());
					workoutStatisticsDao.update(stat, true);
				}
			}
		}
	}
	
	public void updateWorkoutSetStatisticsByDate(Date date, long id){
		workoutSetStatisticsDao.updateWorkoutStatisticId(date, id);
	}
	
	/**
	 * The statistic must exist, because ws is used without a null check. duration is added to the
	 * start in milliseconds, so 90000 puts the end 90 seconds after the start.
	 */
	public void updateWorkoutStatisticEndDate(int workoutStatisticId, int duration){
		WorkoutStatistic ws = workoutStatisticsDao.getWorkoutStatisticById(workoutStatisticId);
		Date endDate = new Date(ws.getStartDate().getTime() + duration);
		workoutStatisticsDao.updateEndDate(workoutStatisticId, endDate);
	}

	public void updateWorkoutStatisticStartDate(int workoutStatisticId, Date date) {
		workoutStatisticsDao.updateStartDate(workoutStatisticId, date);
	}
	
	/**
	 * Same accumulation as the overload without ids, but the DAO query is limited to the
	 * comma-separated measure ids.
	 */
	private BodyStatisticHelperDates getBodyStatisticsByPeriod(Date startDate, Date endDate, String measureIds, Location location){
		Map<BodyMeasure, Map<Date, Double>> stats =bodyStatisticsDao.getStatisticsForPeriod(startDate, endDate, measureIds, location);
		List<Date> dates = new ArrayList<Date>();
		double minValue = 1000.0;
		double maxValue = 0.0;
		for (BodyMeasure bm: stats.keySet()){
			Map<Date, Double> value = stats.get(bm);
			for (Date date: value.keySet()){
				Double val = value.get(date);
				if (val < minValue){
					minValue = val;
				}
				if (val > maxValue){
					maxValue = val;
				}
				if (!dates.contains(date)){
					dates.add(date);
				}
			}
		}
		BodyStatisticHelperDates sHelper = new BodyStatisticHelperDates();
		sHelper.setDates(dates);
		sHelper.sortedDate(SortedType.ASCENDING);
		sHelper.setStats(stats);
		sHelper.setMaxValue(maxValue);
		sHelper.setMinValue(minValue);
		return sHelper;
	}
	
	private void printDebug(Object obj){
	}

	/**
	 * Closes each of the seven DAOs that init assigned, including the one obtained from the
	 * program management service.
	 */
	public void disconnectBase() {
		this.workoutSetStatisticsDao.close();
		this.bodyStatisticsDao.close();
		this.workoutStatisticsDao.close();
		this.workoutExerciseDao.close();
		this.otherStatisticDao.close();
		this.bodyMeasureDao.close();
		this.exerciseInfoStatisticsDao.close();
	}
}
