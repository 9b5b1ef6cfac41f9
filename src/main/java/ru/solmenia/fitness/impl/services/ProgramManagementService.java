/*
 * Coordinates nine SQLite-backed DAOs that store gym programs, workouts, exercises, measures,
 * muscle groups and the measure values of each set, so callers work with one object instead of
 * each table. Most public methods delegate to one DAO, while others chain several in a fixed
 * order, such as writing parent rows before the link rows that point at them, or hiding children
 * before their parent. Sync support is split three ways: getNotSync* methods collect rows the DAOs
 * report as unsent, successSynchronize* methods mark them by building filter strings, and sync*
 * methods merge incoming records by keeping the later modification date. Every DAO is built from
 * one Context in init and released together in disconnectBase.
 */
package ru.solmenia.fitness.impl.services;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.gym.ExerciseDao;
import ru.solmenia.fitness.impl.dao.gym.ExerciseMeasuresDao;
import ru.solmenia.fitness.impl.dao.gym.MeasureDao;
import ru.solmenia.fitness.impl.dao.gym.MuscleGroupDao;
import ru.solmenia.fitness.impl.dao.gym.ProgramDao;
import ru.solmenia.fitness.impl.dao.gym.ProgramWorkoutDao;
import ru.solmenia.fitness.impl.dao.gym.SetMeasuresDao;
import ru.solmenia.fitness.impl.dao.gym.WorkoutDao;
import ru.solmenia.fitness.impl.dao.gym.WorkoutExerciseDao;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseMeasureForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramForSync;
import ru.solmenia.fitness.impl.domain.synchronize.ProgramWorkoutForSync;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.SharedMeasure;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedSet;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutExerciseSetForSync;
import ru.solmenia.fitness.impl.domain.synchronize.WorkoutForSync;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.passport.utils.LogUtil;

/**
 * Holds no state besides the DAO references, so every method reads and writes straight through
 * them.
 */
public class ProgramManagementService {

    /**
     * All nine DAO fields are assigned in init, which the constructor calls, so every method can
     * use them right after construction.
     */
    private ProgramDao programDao;
    private WorkoutDao workoutDao;
    private ProgramWorkoutDao programWorkoutDao;
    private WorkoutExerciseDao workoutExerciseDao;
    private ExerciseDao exerciseDao;
    private ExerciseMeasuresDao exerciseMeasuresDao;
    private SetMeasuresDao setMeasuresDao;
    private MuscleGroupDao muscleGroupDao;
    private MeasureDao measureDao;


    /**
     * Protected, so instances come only from subclasses or from code in this package.
     */
    protected ProgramManagementService(Context context) {
        init(context);
    }

    /**
     * Builds each DAO from the same Context. Calling it again replaces every field with a new
     * instance bound to the given Context.
     */
    public void init(Context context) {
        programDao = new ProgramDao(context);
        workoutDao = new WorkoutDao(context);
        programWorkoutDao = new ProgramWorkoutDao(context);
        workoutExerciseDao = new WorkoutExerciseDao(context);
        exerciseDao = new ExerciseDao(context);
        exerciseMeasuresDao = new ExerciseMeasuresDao(context);
        setMeasuresDao = new SetMeasuresDao(context);
        muscleGroupDao = new MuscleGroupDao(context);
        measureDao = new MeasureDao(context);
    }

    /**
     * Saves the program rows first, then, program by program, the links to the workouts returned
     * by getTrainings.
     */
    public void addCompleses(List<IProgram> complexes) {
        programDao.saveAll(complexes);
        for (IProgram c : complexes) {
            programWorkoutDao.saveAll(c, c.getTrainings());
        }
    }

    /**
     * Saves the exercise rows first, then each exercise's measure links from getMeasures.
     */
    public void addExercises(List<IExercise> gymnastics) {
        exerciseDao.saveAll(gymnastics);
        for (IExercise g : gymnastics) {
            exerciseMeasuresDao.saveAll(g, g.getMeasures());
        }
    }

    /**
     * Appends after the workout's current highest order: if that is 4 and three exercises are
     * passed, they get orders 5, 6 and 7. The ids returned by addExerciseToWorkout are dropped.
     */
    public void addExercisesToWorkout(IWorkout workout, List<IExercise> exercises, boolean hidden) {
        int order = workoutExerciseDao.getMaxOrder(workout);
        for (IExercise g : exercises) {
            order++;
            addExerciseToWorkout(workout, g, order, hidden);
        }
    }

    /**
     * Reuses a hidden link between this workout and exercise when one exists, looked up with the
     * English location. It sets that link's removed flag to the hidden argument, moves it to the
     * new order and returns the workout-exercise id of its first item, so the found link must hold
     * at least one item. With no such link, a new row is created and its id is returned. Both ids
     * are narrowed with intValue, so they must fit in an int.
     */
    public long addExerciseToWorkout(IWorkout workout, IExercise gymnastic, int order, boolean hidden) {
        long create;

        WorkoutExercise tg = workoutExerciseDao.getHiddenWorkoutExerciseByWorkoutAndExercise(workout.getId().intValue(),
                                                                                             gymnastic.getId().intValue(),
                                                                                             Location.ENGLISH);
        if (tg == null) {
            create = workoutExerciseDao.create(workout, gymnastic, order, hidden);
        } else {
            tg.setRemoved(hidden);
            tg.setOrder(order);
            workoutExerciseDao.update(tg, order);
            create = tg.getItems().get(0).getWorkoutExerciseId();
        }
        return create;
    }

    /**
     * Passes the caller's id and all six name variants straight to the DAO.
     */
    public void addMeasure(int id, String name, String engName, String rusName, String shortName, String engShortName,
                           String rusShortName) {
        measureDao.create(id, name, engName, rusName, shortName, engShortName, rusShortName);
    }

    /**
     * Each measure is linked to the exercise and then given a starting value of 0.0 through
     * addMeasureValue, the same pair of calls that createExercise makes.
     */
    public void addMeasures(IExercise exercise, List<Measure> measures) {
        for (Measure m : measures) {
            exerciseMeasuresDao.create(exercise, m);
            setMeasuresDao.addMeasureValue(exercise, m, 0.0);
        }
    }

    public void addMuscleGroups(List<IMuscleGroup> groups) {
        muscleGroupDao.saveAll(groups);
    }

    /**
     * Schema-migration helper. Any SQLiteException is swallowed, so running it on a database where
     * the step already took effect does not stop the caller. Other SQLite failures are hidden the
     * same way. The two superset helpers below work alike.
     */
    public void addStretchColumnToSets() {
        try {
            setMeasuresDao.addStretchColumn();
        } catch (SQLiteException ignored) {}
    }

    public void addSupersetBooleanColumnToWorkoutExercise() {
        try {
            workoutExerciseDao.addSupersetBooleanColumn();
        } catch (SQLiteException ignored) {}
    }

    public void addSupersetColumnToWorkoutExercise() {
        try {
            workoutExerciseDao.addSupersetColumn();
        } catch (SQLiteException ignored) {}
    }

    /**
     * A result of -1 from the lookup means no row matches this workout, exercise, order and
     * superset order, and only then is a row created. The new long id is cast to int, so it must
     * fit in an int.
     */
    public long addSupersetExerciseToWorkout(IWorkout workout, IExercise exercise, int order, int superOrder,
                                             boolean hidden) {
        int id = workoutExerciseDao.getByWorkoutAndExerciseAndOrder(workout.getId().intValue(),
                                                                exercise.getId().intValue(), order, superOrder);
        if(id == -1) {
            id = (int) workoutExerciseDao.create(workout, exercise, order, superOrder, hidden);
        }
        return id;
    }

    public void addSupersetExerciseToWorkout(IWorkout workout, List<IExercise> exercises, Integer order, boolean hidden) {
        // Если с параметрами всё ок
        if(workout != null && exercises != null && !exercises.isEmpty()) {
            // Если не указан, к какому ордену добавлять
            if (order == null) {
                // То найти максимальный орден и
                order = workoutExerciseDao.getMaxOrder(workout);
                // добавить к нему 1
                order++;
            }
            // Создаем подорден, начиная с 0
            //так как он первое упражнение в спаренных
            int superOrder = -1;
            // Example: with order null and a current highest order of 3, the list [A, B, C] is
            // stored at order 4 with superset orders 0, 1 and 2. A null workout, or a null or
            // empty list, writes nothing, and the ids returned per exercise are dropped.
            for (IExercise exercise : exercises) {
                superOrder++;
                addSupersetExerciseToWorkout(workout, exercise, order, superOrder, hidden);
            }
        }
    }

    /**
     * Saves the workouts, then each workout's exercise links. Each link is then read back with
     * getByWorkoutAndExercise to get its stored row and first item, which the set values are keyed
     * by. The link must therefore be saved before that read, or we would be null.
     */
    public void addWorkouts(List<IWorkout> workouts, Location location) {
        workoutDao.saveAll(workouts);
        for (IWorkout t : workouts) {
            workoutExerciseDao.saveAll(t, t.getExerxises());
            for (IWorkout.Gymnastic g : t.getExerxises()) {
                WorkoutExercise we = workoutExerciseDao.getByWorkoutAndExercise(t, g, location);
                List<Set> sets = new ArrayList<>();
                for (IWorkout.Approach a : g.getSets()) {
                    HashMap<Measure, Double> measures = new HashMap<>();
                    for (IWorkout.Measure m : a.getMeasures()) {
                        Measure measure = measureDao.getById(m.getId(), location);
                        // Each measure is looked up by id for the given location, and its integer
                        // value is widened to double, so 12 becomes 12.0.
                        measures.put(measure, Integer.valueOf(m.getValue()).doubleValue());
                    }
                    Map<WorkoutExerciseItem, Map<Measure, Double>> tGymnasticItems = new HashMap<>();
                    tGymnasticItems.put(we.getItems().get(0), measures);
                    // Each approach becomes its own Set holding one entry: the link's first item
                    // mapped to that approach's measure values. The first constructor argument is
                    // always false here.
                    Set app = new Set(false, tGymnasticItems, we);
                    sets.add(app);
                }
                setMeasuresDao.saveAll(we, sets);
            }
        }
    }

    public void addWorkoutToProgram(IProgram program, IWorkout workout, int order) {
        programWorkoutDao.create(workout, program, order);
    }

    /**
     * Clears the sync markers on programs, program links, exercise measures, workout exercises and
     * workouts. Between those calls, fillSynchronizeColumnFromExercises marks the built-in
     * exercise id ranges again. Exercises and set values get no clean call here.
     */
    public void cleanAllSynchronize() {
        programDao.cleanAllSynchronize();
        programWorkoutDao.cleanAllSynchronize();
        exerciseMeasuresDao.cleanAllSynchronize();
        fillSynchronizeColumnFromExercises();
        workoutExerciseDao.cleanAllSynchronize();
        workoutDao.cleanAllSynchronize();
    }

    /**
     * Maps a shared exercise to a local one. The local row with the same id, read with the Russian
     * location, is kept only if one of the item's three names equals its name and the muscle group
     * ids match. Otherwise the exercise is looked up by the item's name, and only if that also
     * fails is a new exercise created from the item, read back by its new id, and given the item's
     * measures with 0.0 starting values. Example: shared id 5 named Squat, local id 5 named Bench,
     * so the name lookup runs. The item's names must be non-null, because equals is called on
     * them.
     */
    public IExercise createExercise(SharedExerciseItem item) {
        IExercise exercise = exerciseDao.getById(item.getId(), Location.RUSSIAN);

        if(exercise == null || !(item.getName().equals(exercise.getName()) || item.getNameEng().equals(exercise.getName()) ||
                item.getNameRus().equals(exercise.getName())) || item.getMuscleGroup().getId() != exercise.getMuscleGroup().getId().intValue()) {

            exercise = exerciseDao.getByName(item.getName(), Location.RUSSIAN);

            if (exercise == null) {
                long id = exerciseDao.create(item);
                exercise = exerciseDao.getById(id, Location.RUSSIAN);

                for (SharedMeasure measure : item.getValues()) {
                    Measure m = measureDao.getById(measure.getId(), Location.RUSSIAN);
                    exerciseMeasuresDao.create(exercise, m);
                    setMeasuresDao.addMeasureValue(exercise, m, 0.0);
                }
            }
        }
        return exercise;
    }

    /**
     * The new exercise is linked to the workout as visible, since hidden is false, but gets no
     * measure links here.
     */
    public IExercise createGymnastic(String name, IWorkout currentTraining, int order, IMuscleGroup muscleGroup) {
        IExercise gymnastic = exerciseDao.create(name, muscleGroup);
        workoutExerciseDao.create(currentTraining, gymnastic, order, false);
        return gymnastic;
    }

    /**
     * Reads the program back by the id that create returned, so the caller gets the row as stored.
     */
    public IProgram createProgram(SharedProgram sharedProgram) {
        long id = programDao.create(sharedProgram);
        return programDao.getById(id);
    }

    public IProgram createProgram(String name) {
        return programDao.create(name);
    }

    public IWorkout createTraining(String name) {
        return workoutDao.create(name);
    }

    /**
     * Same create-then-read pattern as createProgram(SharedProgram).
     */
    public IWorkout createWorkout(SharedWorkout sharedWorkout) {
        long id = workoutDao.create(sharedWorkout);
        return workoutDao.getById(id);
    }

    /**
     * Creates the workout and links it to the program at the given order in one call.
     */
    public IWorkout createWorkout(String name, IProgram complex, int order) {
        IWorkout training = workoutDao.create(name);
        programWorkoutDao.create(training, complex, order);
        return training;
    }

    /**
     * A soft delete: the exercise row is hidden, not removed, and so is each workout link that
     * uses it.
     */
    public void delete(IExercise exercise) {
        exerciseDao.hide(exercise);
        workoutExerciseDao.hideAllWorkoutExercise(exercise);
    }

    /**
     * Cascades downward: each workout of the program is hidden together with its exercise links,
     * then the program itself. The workout rows themselves are hidden, not only their link to this
     * program.
     */
    public void delete(IProgram program, Location location) {
        List<IWorkout> workouts = getWorkouts(program, location);
        for (IWorkout t : workouts) {
            delete(t, location);
        }
        programDao.hide(program);
    }

    public void delete(IWorkout workout, Location location) {
        List<WorkoutExercise> gymnastics = getExercises(workout, location);
        for (WorkoutExercise g : gymnastics) {
            delete(g);
        }
        workoutDao.hide(workout);
    }

    /**
     * A workout exercise can hold several items, as in a superset. One hide call is made per item,
     * keyed by the shared workout, that item's exercise and the shared order.
     */
    public void delete(WorkoutExercise workoutExercise) {
        for(WorkoutExerciseItem item : workoutExercise.getItems()) {
            workoutExerciseDao.hide(workoutExercise.getWorkout(), item.getExercise(), workoutExercise.getOrder());
        }
    }

    /**
     * This and the other deleteAll* methods below each delegate to the deleteAll of one DAO,
     * unlike the delete overloads, which hide rows.
     */
    public void deleteAllExerciseMeasures() {
        exerciseMeasuresDao.deleteAll();
    }

    public void deleteAllExercises() {
        exerciseDao.deleteAll();
    }

    public void deleteAllPrograms() {
        programDao.deleteAll();
    }

    public void deleteAllProgramWorkouts() {
        programWorkoutDao.deleteAll();
    }

    public void deleteAllWorkoutExercises() {
        workoutExerciseDao.deleteAll();
    }

    public void deleteAllWorkoutExerciseSets() {
        setMeasuresDao.deleteAll();
    }

    public void deleteAllWorkouts() {
        workoutDao.deleteAll();
    }

    /**
     * Passes the exercise to the DAO's delete, unlike delete(IExercise), which only hides the
     * exercise and its links.
     */
    public void deleteExercise(IExercise gymnastic) {
        exerciseDao.delete(gymnastic);

    }

    /**
     * Builds an OR filter over the inclusive id range: for ids 3 to 5 it yields "_id=3 or _id=4 or
     * _id=5". If id1 is greater than id2, the loop adds nothing and an empty string is passed.
     */
    public void deleteExercises(int id1, int id2) {
        StringBuilder filter = new StringBuilder();
        for (int i = id1; i <= id2; i++) {
            filter.append("_id=").append(i);
            if (i < id2) {
                filter.append(" or ");
            }
        }
        exerciseDao.delete(filter.toString());
    }

    /**
     * Produces "1, 2, …, 69, 301, …, 359, 400", which is 129 ids, and hands the same list to both
     * the exercise DAO and the exercise-measure DAO. These ranges match the test in
     * updateExercise, so both places must change together.
     */
    public void fillSynchronizeColumnFromExercises() {
        StringBuilder filter = new StringBuilder();
        int i;
        for (i = 1; i < 70; i++) {
            filter.append(i).append(", ");
        }
        for (i = 301; i < 360; i++) {
            filter.append(i).append(", ");
        }
        filter.append("400");
        exerciseDao.fillSynchronizeColumn(filter.toString());
        exerciseMeasuresDao.fillSynchronizeColumn(filter.toString());
    }

    public List<IProgram> getAllComplexes(Location location) {
        return programDao.getAll(location);
    }

    public Map<String, List<IExercise>> getAllExercisesWithGroups(Location location) {
        return muscleGroupDao.getAllGroupsWithExercises(location);
    }

    public List<IMuscleGroup> getAllMuscleGroups(Location location) {
        return muscleGroupDao.getAll(location);
    }

    public List<String> getAllMuscleGroupsAsString(Location location) {
        return muscleGroupDao.getAllAsStrings(location);
    }

    public IExercise getExercise(int id, Location location) {
        return exerciseDao.getById(id, location);
    }

    /**
     * A null workout yields a new empty list without touching the DAO.
     */
    public List<WorkoutExercise> getExercises(IWorkout workout, Location location) {
        return (workout == null) ? new ArrayList<WorkoutExercise>() : workoutExerciseDao.getExercises(workout,
                                                                                                location);
    }

    /**
     * The LinkedHashMap keeps the DAO's exercise order. When an exercise has no stored sets and
     * enablePastTemplateSet is true, a template set from getEmptySet is added, using the given
     * default rest time. Exercises that still have no sets are left out. The list from getSets is
     * modified in place, so it must be mutable.
     */
    public Map<WorkoutExercise, List<Set>> getFilledWorkoutExercises(IWorkout workout,
                                                                     boolean enablePastTemplateSet,
                                                                     Double defaultSetResattime,
                                                                     Location location) {
        List<WorkoutExercise> wExercises = workoutExerciseDao.getExercises(workout, location);
        Map<WorkoutExercise, List<Set>> exercises = new LinkedHashMap<>();
        for (WorkoutExercise we : wExercises) {
            List<Set> sets = setMeasuresDao.getSets(we, location);
            if (sets.isEmpty() && enablePastTemplateSet) {
                Set approach = getTemplateSet(we, defaultSetResattime, location);
                if(approach != null) {
                    sets.add(approach);
                }
            }
            if(!sets.isEmpty()) {
                exercises.put(we, sets);
            }
        }

        // Callers get null, not an empty map, when no exercise has any set, so they must check for
        // null.
        if(exercises.isEmpty()) exercises = null;

        return exercises;
    }


    public Measure getMeasureById(int id, Location location) {
        return measureDao.getById(id, location);
    }

    public List<Measure> getMeasures(IExercise gymnastic) {
        return exerciseMeasuresDao.getMeasures(gymnastic);
    }

    public List<Measure> getMeasures(Location location) {
        return measureDao.getAll(location);
    }

    public List<Set> getMeasureSets(WorkoutExercise workoutExercise, Location location) {
        return setMeasuresDao.getSets(workoutExercise, location);
    }

    public IMuscleGroup getMuscleGroupById(Integer groupId) {
        return muscleGroupDao.getById(groupId);
    }

    /**
     * Returns the workout after this one in the list the DAO gives for it, wrapping around. With
     * [A, B, C] and current B, it returns C; with current C, the index becomes 3, which is not
     * below 3, so it returns A. If the workout is not found by equals, the loop stops at the list
     * size and the result is the first workout. A null or empty list returns null.
     */
    public IWorkout getNextWorkout(IWorkout workout, Location location) {
        List<IWorkout> workouts = programWorkoutDao.getWorkouts(workout, location);
        IWorkout workout1;
        if (workouts != null && !workouts.isEmpty()) {
            int i;
            for (i = 0; i < workouts.size(); i++) {
                if (workout.equals(workouts.get(i))) {
                    break;
                }
            }
            i++;
            if (i >= workouts.size()) {
                workout1 = workouts.get(0);
            } else {
                workout1 = workouts.get(i);
            }
        } else {
            workout1 = null;
        }
        return workout1;
    }


    /**
     * This and the next six getters return the rows their DAO reports as not yet synced. The
     * matching successSynchronize* method takes such a list back to mark those rows.
     */
    public List<ExerciseForSync> getNotSyncExercises() {
        return exerciseDao.getNotSyncExercises();
    }

    public List<ExerciseMeasureForSync> getNotSyncGymnasticMeasures() {
        return exerciseMeasuresDao.getNotSyncExerciseMeasures();
    }

    public List<ProgramForSync> getNotSyncPrograms() {
        return programDao.getNotSyncPrograms();
    }

    public List<ProgramWorkoutForSync> getNotSyncProgramWorkouts() {
        return programWorkoutDao.getNotSyncProgramWorkouts();
    }

    public List<WorkoutExerciseForSync> getNotSyncWorkoutExercises() {
        return workoutExerciseDao.getNotSyncWorkoutExercises();
    }

    public List<WorkoutExerciseSetForSync> getNotSyncWorkoutExerciseSets() {
        return setMeasuresDao.getNotSyncWorkoutExerciseSet();
    }

    public List<WorkoutForSync> getNotSyncWorkouts() {
        return workoutDao.getNotSyncWorkouts();
    }

    /**
     * Delegates to getEmptySet, which may return null, as getFilledWorkoutExercises allows for.
     */
    public Set getTemplateSet(WorkoutExercise workoutExercise, Double defaultSetResttime, Location location) {
        return exerciseMeasuresDao.getEmptySet(workoutExercise, defaultSetResttime, location);
    }

    public IWorkout getWorkoutById(int workoutId, Location location) {
        return workoutDao.getById(workoutId, location);
    }

    public IProgram getProgram(IWorkout workout, Location location) {
        return programWorkoutDao.getProgram(workout, location);
    }

    /**
     * Hands out the service's own DAO instance, which disconnectBase also closes.
     */
    public WorkoutExerciseDao getWorkoutExerciseDao() {
        return workoutExerciseDao;
    }

    public List<IWorkout> getWorkouts(IProgram program, Location location) {
        return programWorkoutDao.getWorkouts(program, location);
    }

    public void modifyWorkoutExerciseColumns() {
        setMeasuresDao.modifyTrainingGymnasticColumns();
    }

    /**
     * Uses the hide overload that takes the whole workout exercise, whereas
     * delete(WorkoutExercise) hides item by item.
     */
    public void removeGymnasticsByTraining(List<WorkoutExercise> gymnastics) {
        for (WorkoutExercise g : gymnastics) {
            workoutExerciseDao.hide(g);
        }
    }

    /**
     * For each measure, the set values are deleted before the link between exercise and measure.
     */
    public void removeMeasures(IExercise exercise, List<Measure> measures) {
        for (Measure m : measures) {
            setMeasuresDao.delete(exercise, m);
            exerciseMeasuresDao.delete(exercise, m);
        }
    }

    /**
     * Saves only the program rows. Unlike addCompleses, no workout links are written.
     */
    public void saveAll(List<IProgram> complexs) {
        programDao.saveAll(complexs);
    }

    /**
     * Links the measures but, unlike addMeasures, seeds no 0.0 set values.
     */
    public IExercise saveGymnastic(String name, List<Measure> measures, IMuscleGroup muscleGroup) {
        IExercise g = exerciseDao.create(name, muscleGroup);
        for (Measure m : measures) {
            exerciseMeasuresDao.create(g, m);
        }
        return g;
    }

    public void saveMeasurement(List<Measure> measurements) {
        measureDao.save(measurements);
    }

    /**
     * Clears every stored set value of the workout exercise first, then rewrites it from the
     * shared sets. In each set, the entry matching item by equals supplies one row per measure,
     * with that set's number and stretch flag. Sets that lack the item are skipped. item is
     * reassigned to the matched element, so later lookups search by that element. The id is cast
     * to int.
     */
    public void saveSets (long workoutExerciseId, List<SharedSet> sets, SharedExerciseItem item) {
        setMeasuresDao.remove(workoutExerciseId);

        for(SharedSet set : sets) {

            int index = set.getItems().indexOf(item);
            if(index != -1) {

                item = set.getItems().get(index);

                for (SharedMeasure measure : item.getValues()) {
                    setMeasuresDao.save((int) workoutExerciseId, set.getSet(), measure.getId(), measure.getValue(), set.isStretch());
                }
            }
        }
    }

    /**
     * Replaces all sets at once: removeAll runs first, so saveAll writes onto an empty slate.
     */
    public void saveSets(WorkoutExercise workoutExercise, List<Set> sets) {
        setMeasuresDao.removeAll(workoutExercise);
        setMeasuresDao.saveAll(workoutExercise, sets);
    }

    /**
     * Each link is identified by three columns, so one DAO call is made per link with a filter
     * like "COMPLEX_ID=3 and TRAINING_ID=7 and PROCESS=2".
     */
    public void successSynchronizeComplexTraining(List<ProgramWorkoutForSync> trainings) {
        for (int i = 0; i < trainings.size(); i++) {
            ProgramWorkoutForSync t = trainings.get(i);
            StringBuilder filter = new StringBuilder();
            filter.append("COMPLEX_ID").append("=").append(t.getComplexId());
            filter.append(" and ").append("TRAINING_ID").append("=").append(t.getTrainingId());
            filter.append(" and ").append("PROCESS").append("=").append(t.getOrder());

            programWorkoutDao.successSynchronize(filter.toString());
        }
    }

    /**
     * Exercise measures are keyed by the exercise and measure pair, giving one call per pair.
     */
    public void successSynchronizeExerciseMeasures(List<ExerciseMeasureForSync> measures) {
        for (int i = 0; i < measures.size(); i++) {
            ExerciseMeasureForSync m = measures.get(i);

            StringBuilder filter = new StringBuilder();
            filter.append("GYMNASTIC_ID").append("=").append(m.getExerciseId());
            filter.append(" and ").append("MEASURE_ID").append("=").append(m.getMeasureId());
            exerciseMeasuresDao.successSynchronize(filter.toString());
        }
    }

    /**
     * Joins all ids into one comma list, such as "1, 2, 5", for a single DAO call. An empty list
     * gives an empty string. The list is logged before use.
     */
    public void successSynchronizeExercises(List<ExerciseForSync> exercises) {
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < exercises.size(); i++) {
            ExerciseForSync g = exercises.get(i);
            filter.append(g.getId());
            if(i < exercises.size() - 1) {
                filter.append(", ");
            }
        }

        printDebug(filter);

        exerciseDao.successSynchronize(filter.toString());
    }

    /**
     * Same joined-id pattern as successSynchronizeExercises, applied to programs.
     */
    public void successSynchronizePrograms(List<ProgramForSync> complexs) {
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < complexs.size(); i++) {
            ProgramForSync t = complexs.get(i);
            filter.append(t.getId());
            if(i < complexs.size() - 1) {
                filter.append(", ");
            }
        }

        printDebug(filter);

        programDao.successSynchronize(filter.toString());
    }

    /**
     * One call per row, each filtered on its own _id, such as "_id=12".
     */
    public void successSynchronizeWokroutExercises(List<WorkoutExerciseForSync> workoutExercises) {
        for (WorkoutExerciseForSync t : workoutExercises) {
            StringBuilder filter = new StringBuilder();
            filter.append("_id").append("=").append(t.getId());
            workoutExerciseDao.successSynchronize(filter.toString());
        }
    }

    /**
     * Same joined-id pattern, applied to workouts.
     */
    public void successSynchronizeWorkout(List<WorkoutForSync> workouts) {
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < workouts.size(); i++) {
            WorkoutForSync w = workouts.get(i);
            filter.append(w.getId());
            if(i < workouts.size() - 1) {
                filter.append(", ");
            }
        }
        printDebug(filter);

        workoutDao.successSynchronize(filter.toString());
    }

    /**
     * Set rows are matched on workout exercise, measure, set number and stored value, so the value
     * is part of what identifies the row.
     */
    public void successSynchronizeWorkoutExerciseSets(List<WorkoutExerciseSetForSync> sets) {
        for (WorkoutExerciseSetForSync a : sets) {
            StringBuilder filter = new StringBuilder();
            filter.append("TRAINING_GYMNASTIC_ID").append("=").append(
                    a.getWorkoutExerciseId());
            filter.append(" and ").append("MEASURE_ID").append("=").append(a.getMeasureId());
            filter.append(" and ").append("APPROACH").append("=").append(a.getSet());
            filter.append(" and ").append("VALUE").append("=").append(a.getValue());
            setMeasuresDao.successSynchronize(filter.toString());
        }
    }

    /**
     * Rows are looked up by program, workout and order. A missing row is created with the incoming
     * date. An existing one only takes the incoming modification date, with no check of which date
     * is later.
     */
    public void syncComplexTrainings(List<ProgramWorkoutForSync> complexTrainings) {
        for (ProgramWorkoutForSync ct : complexTrainings) {
            ProgramWorkoutForSync complexTraining = programWorkoutDao.getByProgramAndWorkoutAndOrder(
                    ct.getComplexId(),
                    ct.getTrainingId(),
                    ct.getOrder());
            if (complexTraining == null) {
                programWorkoutDao.create(ct.getTrainingId(), ct.getComplexId(), ct.getOrder(),
                        ct.getModificationDate());
            } else {
                complexTraining.setModificationDate(ct.getModificationDate());
                programWorkoutDao.update(complexTraining);
            }
        }
    }

    /**
     * Unknown ids are inserted. Known ones are overwritten only when the incoming date is strictly
     * later: with a local 1000 ms and an incoming 1000 ms nothing changes, while 1001 ms replaces
     * the group, the names and the remove flag. Both dates must be non-null.
     */
    public void syncExercise(List<ExerciseForSync> exercises) {

        for (ExerciseForSync e : exercises) {
            ExerciseForSync exercise = exerciseDao.getSyncExercise(e.getId());

            if (exercise == null) {
                exerciseDao.create(e);
            } else if (e.getModificationDate().getTime() > exercise.getModificationDate().getTime()) {
                exercise.setModificationDate(e.getModificationDate());
                exercise.setMuscleGroup(e.getMuscleGroup());
                exercise.setName(e.getName());
                exercise.setEnglishName(e.getEnglishName());
                exercise.setRussianName(e.getRussianName());
                exercise.setRemove(e.isRemove());
                exerciseDao.update(exercise);
            }
        }
    }

    /**
     * The row is found by its exercise and measure ids, and the same ids are written back, so only
     * the date and remove flag can actually change.
     */
    public void syncExerciseMeasures(List<ExerciseMeasureForSync> exerciseMeasures) {

        for (ExerciseMeasureForSync em : exerciseMeasures) {
            ExerciseMeasureForSync measure = exerciseMeasuresDao.getMeasure(em.getExerciseId(), em.getMeasureId());
            if (measure == null) {
                exerciseMeasuresDao.create(em);
            } else if (em.getModificationDate().getTime() > measure.getModificationDate().getTime()) {
                measure.setExerciseId(em.getExerciseId());
                measure.setMeasureId(em.getMeasureId());
                measure.setModificationDate(em.getModificationDate());
                measure.setRemove(em.isRemove());

                exerciseMeasuresDao.update(measure);
            }
        }
    }

    /**
     * Same newer-date rule as syncExercise, copying the three names, the date and the removed
     * flag.
     */
    public void syncPrograms(List<ProgramForSync> complexes) {
        for (ProgramForSync p : complexes) {
            ProgramForSync program = programDao.getProgramForSyncById(p.getId());

            if (program == null) {
                programDao.save(p);
            } else if (p.getModificationDate().getTime() > program.getModificationDate().getTime()) {
                program.setName(p.getName());
                program.setNameEng(p.getNameEng());
                program.setNameRus(p.getNameRus());
                program.setModificationDate(p.getModificationDate());
                program.setRemoved(p.isRemoved());
                programDao.update(program);
            }
        }

    }

    /**
     * The newer-date rule copies order, superset flag, superset order, removed flag and date. The
     * row's own id is the lookup key and is not rewritten.
     */
    public void syncWorkoutExercises(List<WorkoutExerciseForSync> workoutExercises) {

        for (WorkoutExerciseForSync we : workoutExercises) {
            WorkoutExerciseForSync workoutExercise = workoutExerciseDao.getWorkoutExerciseSyncById(we.getId());

            if (workoutExercise == null) {
                workoutExerciseDao.create(we);
            } else if (we.getModificationDate().getTime() > workoutExercise.getModificationDate().getTime()) {
                workoutExercise.setModificationDate(we.getModificationDate());
                workoutExercise.setRemoved(we.isRemoved());
                workoutExercise.setOrder(we.getOrder());
                workoutExercise.setSuperset(we.isSuperset());
                workoutExercise.setSupersetOrder(we.getSupersetOrder());
                workoutExerciseDao.update(workoutExercise);
            }
        }
    }

    /**
     * Set values whose workout exercise is not stored locally (looked up with the English
     * location) are skipped. syncWorkoutExercises must therefore run first, or new sets would be
     * lost. Each set row is keyed by workout exercise, set number and measure.
     */
    public void syncWorkoutExerciseSets(List<WorkoutExerciseSetForSync> workoutExerciseSets) {

        for (WorkoutExerciseSetForSync wes : workoutExerciseSets) {

            WorkoutExercise workoutExercise = workoutExerciseDao.getById(wes.getWorkoutExerciseId(), Location.ENGLISH);

            if (workoutExercise != null) {
                WorkoutExerciseSetForSync workoutExerciseSet =
                        setMeasuresDao.getSet(wes.getWorkoutExerciseId(), wes.getSet(), wes.getMeasureId());

                if (workoutExerciseSet == null) {
                    setMeasuresDao.create(wes);
                } else if (wes.getModificationDate().getTime() > workoutExerciseSet.getModificationDate().getTime()) {
                    workoutExerciseSet.setModificationDate(wes.getModificationDate());
                    workoutExerciseSet.setStretch(wes.isStretch());
                    workoutExerciseSet.setValue(wes.getValue());

                    setMeasuresDao.update(workoutExerciseSet, true);

                }
            }
        }
    }

    /**
     * Same newer-date rule as syncPrograms, applied to workouts.
     */
    public void syncWorkouts(List<WorkoutForSync> workouts) {

        for (WorkoutForSync w : workouts) {
            WorkoutForSync workout = workoutDao.getWorkoutForSyncById(w.getId());
            if (workout == null) {
                workoutDao.save(w);
            } else if (w.getModificationDate().getTime() > workout.getModificationDate().getTime()) {
                workout.setName(w.getName());
                workout.setNameEng(w.getNameEng());
                workout.setNameRus(w.getNameRus());
                workout.setModificationDate(w.getModificationDate());
                workout.setRemove(w.isRemove());
                workoutDao.update(workout);
            }
        }
    }

    public void updateExercise(IExercise exercise) {
        boolean synch = false;
        // Упражнения из встроенных диапазонов id помечаются для синхронизации
        Long id = exercise.getId();
        // Example: id 42 or 359 gives true, while id 300 or 360 gives false. The id is unboxed, so
        // it must be non-null.
        if (id < 70 || (id > 300 && id < 360) || id == 400) {
            synch = true;
        }
        exerciseDao.update(exercise, synch);
    }

    /**
     * Passes null as the order argument, unlike updateExercisesForWorkouts, which passes each
     * exercise's position.
     */
    public void updateExerciseForWorkout(IWorkout workout, WorkoutExercise exercise) {
        workoutExerciseDao.update(exercise, null);
    }

    /**
     * Renumbers the exercises from 0 in list order, so [X, Y, Z] become 0, 1 and 2.
     */
    public void updateExercisesForWorkouts(IWorkout workout, List<WorkoutExercise> exercises) {
        int i = 0;
        for (WorkoutExercise e : exercises) {
            workoutExerciseDao.update(e, i);
            i++;
        }
    }

    /**
     * Renumbers the workouts from 0 inside one DAO transaction. An exception from update skips
     * closeSuccessTransaction.
     */
    public void updateOrderWorkouts(IProgram program, List<IWorkout> workouts) {
        int order = 0;
        programWorkoutDao.openTransaction();
        for (IWorkout w : workouts) {
            programWorkoutDao.update(program, w, order);
            order++;
        }
        programWorkoutDao.closeSuccessTransaction();
    }

    /**
     * Passes false as the second flag, whereas updateExercise works that flag out from the id
     * ranges.
     */
    public void updateProgram(IProgram complex) {
        programDao.update(complex, false);
    }

    public void updateSetMeasure(WorkoutExerciseItem workoutExerciseItem, int set, Measure measure,
                                 double value) {
        setMeasuresDao.update(workoutExerciseItem, set, measure, value);
    }

    /**
     * Same fixed false flag as updateProgram.
     */
    public void updateWorkout(IWorkout training) {
        workoutDao.update(training, false);
    }

    /**
     * Logs through LogUtil, with this service as the second argument.
     */
    private void printDebug(Object obj) {
        LogUtil.logDebug(obj, this);
    }

    /**
     * Closes each of the nine DAOs that init created, in the same order.
     */
    public void disconnectBase() {
        programDao.close();
        workoutDao.close();
        programWorkoutDao.close();
        workoutExerciseDao.close();
        exerciseDao.close();
        exerciseMeasuresDao.close();
        setMeasuresDao.close();
        muscleGroupDao.close();
        measureDao.close();
    }

}
