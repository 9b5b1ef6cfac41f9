/*
 * Tests of the service layer over the app database, reached through the FactoryService singleton
 * for the test context. One test runs a statistics transaction through rollback, commit and
 * delete. One checks that an exercise's name falls back to its base name. One checks the catalogue
 * written by Unpacker for fixed ids of measures, exercises and body measures. Each test first
 * creates or unpacks its own data through the services, then reads it back through them.
 */
package ru.solmenia.fitness.core;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.MuscleGroup;
import ru.solmenia.fitness.impl.domain.synchronize.ExerciseForSync;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.impl.utils.Unpacker;

import static org.junit.Assert.assertEquals;

/**
 * The rules the start rests on: the DAO base over the one shared database, the localized-name
 * fallback, and the catalogue the Unpacker ships.
 */
public class CoreTest extends AppTestBase {

    /**
     * The service is looked up again on each call rather than held in a field.
     */
    private ProgramManagementService programMS() {
        return FactoryService.getInstance(context()).getProgramMS();
    }

    @Test
    public void statisticsTransactionSpansTheDaosAndDeleteRemovesTheRow() {
        StatisticsManagementService statisticsMS = FactoryService.getInstance(context()).getStatisticsMS();
        IWorkout workout = programMS().createWorkout("Monday", programMS().createProgram("Base"), 0);

        // After a rollback the count stays at 0, so the statistic created inside the transaction
        // must not survive.
        statisticsMS.openTransaction();
        statisticsMS.createWorkoutStatistic(new Date(), workout, "", 60000);
        statisticsMS.rollbackTransaction();
        assertEquals(0, statisticsMS.getWorkoutsCount());

        // begun on the workout statistics DAO, ended on the set statistics DAO
        statisticsMS.openTransaction();
        // The id is returned as a long but narrowed to int for deleteStatistics, so this holds
        // only while ids stay within int range.
        long id = statisticsMS.createWorkoutStatistic(new Date(), workout, "", 60000);
        statisticsMS.closeSuccessTransaction();
        assertEquals(1, statisticsMS.getWorkoutsCount());

        statisticsMS.deleteStatistics((int) id);
        assertEquals(0, statisticsMS.getWorkoutsCount());
    }

    @Test
    public void nullOrEmptyLocalizedNameFallsBackToTheBaseName() {
        ProgramManagementService programMS = programMS();
        // Muscle group 1 is added before the sync, and the synced exercise carries the same 1
        // among its arguments.
        programMS.addMuscleGroups(Arrays.<IMuscleGroup>asList(new MuscleGroup(1, "Chest")));
        // Exercise 5 is given a base name plus an empty and a null name, so the two lookups below
        // cover both fallback cases.
        programMS.syncExercise(Arrays.asList(new ExerciseForSync(5, "Base name", "", null, 1, false, new Date())));

        assertEquals("Base name", programMS.getExercise(5, Location.RUSSIAN).getName());
        assertEquals("Base name", programMS.getExercise(5, Location.ENGLISH).getName());
    }

    @Test
    public void firstStartCatalogueHasTheIdsTheCodeFixes() throws Exception {
        // The assertions below depend on the fixed ids of the catalogue written here.
        new Unpacker(context()).unpack(-1);
        ProgramManagementService programMS = programMS();

        List<String> measures = new ArrayList<String>();
        // Ids 0 to 4 inclusive give five measures, each rendered as name and short name, e.g. id 1
        // becomes "Weight kg".
        for (int id = 0; id <= 4; id++) {
            Measure m = programMS.getMeasureById(id, Location.ENGLISH);
            measures.add(m.getName() + " " + m.getShortName());
        }
        assertEquals(Arrays.asList("Repetitions reps", "Weight kg", "Rest s", "Duration in seconds s", "Duration in minutes min"), measures);
        // The same id read with the Russian location must give the Russian name.
        assertEquals("Отдых", programMS.getMeasureById(2, Location.RUSSIAN).getName());

        IExercise bench = programMS.getExercise(1, Location.RUSSIAN);
        assertEquals("Жим штанги лёжа", bench.getName());
        // Exercise 1 is expected to use measures 0, 1 and 2, which the loop above shows to be
        // repetitions, weight and rest.
        assertEquals(Arrays.asList(new Measure(0, "", ""), new Measure(1, "", ""), new Measure(2, "", "")),
                programMS.getMeasures(bench));

        List<String> body = new ArrayList<String>();
        for (BodyMeasure b : FactoryService.getInstance(context()).getStatisticsMS().getBodyMeasures(Location.ENGLISH)) {
            // Only ids 13 and 14 are kept, in the order the service returns them, so the expected
            // list also fixes 13 before 14.
            if (b.getId() == 13 || b.getId() == 14) {
                body.add(b.getId() + " " + b.getName() + " " + b.getShortName());
            }
        }
        assertEquals(Arrays.asList("13 Weight kg", "14 Height cm"), body);
    }
}
