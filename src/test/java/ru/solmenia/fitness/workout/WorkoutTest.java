package ru.solmenia.fitness.workout;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.PreparationActivity;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.WorkoutStatisticActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running a workout, from the app's start: the preparation screen starts it, sets are recorded,
 * the statistic screen shows them.
 */
public class WorkoutTest extends AppTestBase {

    private static final Location EN = Location.ENGLISH;

    private ProgramManagementService programMS;
    private StatisticsManagementService statMS;
    private IWorkout workout;
    private List<WorkoutExercise> exercises;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Main screen, then a program "Strength" with workout "Day A": bench press (2 sets), plank, squat (1 set). */
    private MainActivity startWithPlan() {
        MainActivity main = startApp();
        FactoryService factory = FactoryService.getInstance(context());
        programMS = factory.getProgramMS();
        statMS = factory.getStatisticsMS();
        IProgram program = programMS.createProgram("Strength");
        workout = programMS.createWorkout("Day A", program, 1);
        programMS.addExercisesToWorkout(workout, Arrays.asList(exercise(1), exercise(19), exercise(9)), false);
        exercises = programMS.getExercises(workout, EN);
        Set bench = programMS.getTemplateSet(exercises.get(0), 60.0, EN);
        Map<Measure, Double> values = bench.getExerciseMeasures().values().iterator().next();
        values.put(new Measure(0, "", ""), 10.0);
        values.put(new Measure(1, "", ""), 50.0);
        programMS.saveSets(exercises.get(0), Arrays.asList(bench, new Set(bench)));
        programMS.saveSets(exercises.get(2), Arrays.asList(programMS.getTemplateSet(exercises.get(2), 60.0, EN)));
        return main;
    }

    private IExercise exercise(int id) {
        return programMS.getExercise(id, EN);
    }

    /** Start button of the main screen, the program, the workout, its start button. */
    private WorkoutActivity startFromPreparation(MainActivity main) {
        main.findViewById(R.id.main_start_training_btn).performClick();
        PreparationActivity prep = build(PreparationActivity.class, waitForStarted(main, 5000));
        clickFirst(prep);
        clickFirst(prep);
        prep.findViewById(R.id.startBtn).performClick();
        return build(WorkoutActivity.class, waitForStarted(prep, 5000));
    }

    private void clickFirst(PreparationActivity prep) {
        AdapterView<?> list = (AdapterView<?>) prep.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private <T extends android.app.Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Closes a finished activity the way the system does. */
    private void destroy(android.app.Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
    }

    /** A tap, then what the main thread does before the next one. */
    private void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void menu(android.app.Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static String shown(android.app.Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The value fields of the set shown, in the order of the rows. */
    private static List<EditText> fields(WorkoutActivity a) {
        TableLayout panel = (TableLayout) a.findViewById(R.id.measures_panel);
        List<EditText> result = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof TableRow) {
                result.add((EditText) ((TableRow) panel.getChildAt(i)).getChildAt(1));
            }
        }
        return result;
    }

    private static void enter(WorkoutActivity a, String measureName, String value) {
        TableLayout panel = (TableLayout) a.findViewById(R.id.measures_panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) panel.getChildAt(i);
            if (((TextView) row.findViewById(R.id.measure_name)).getText().toString().equals(measureName)) {
                ((EditText) row.getChildAt(1)).setText(value);
                return;
            }
        }
        throw new AssertionError("no field " + measureName);
    }

    private Map<Measure, Double> setStatistic(int exerciseIndex, int statisticId, int set) {
        return statMS.getWorkoutExerciseSetStatistic(exercises.get(exerciseIndex).getItems().get(0).getWorkoutExerciseId(),
                statisticId, set);
    }

    @Test
    public void recordSetsSkipAndAddThenFinishShowsStatistic() throws Exception {
        MainActivity main = startWithPlan();
        WorkoutActivity w = startFromPreparation(main);
        assertTrue(shown(w), shown(w).contains("Bench press\nSet 1 of 2"));

        enter(w, "Weight", "80");
        enter(w, "Repetitions", "12");
        click(w, R.id.next_btn);
        assertTrue(shown(w).contains("Set 2 of 2"));
        menu(w, R.id.addSetItem);
        assertTrue(shown(w).contains("Set 2 of 3"));
        menu(w, R.id.skipSetItem);
        assertTrue(shown(w).contains("Set 3 of 3"));
        enter(w, "Weight", "85");
        click(w, R.id.next_btn);
        assertTrue(shown(w).contains("Plank\nSet 1 of 1"));
        enter(w, "Duration", "45");
        click(w, R.id.next_btn);
        assertTrue(shown(w).contains("Squat\nSet 1 of 1"));
        menu(w, R.id.skipExerciseItem);

        Intent result = waitForStarted(w, 5000);
        assertTrue(w.isFinishing());
        final int statId = result.getIntExtra(WorkoutStatisticActivity.CURRENT_WORKOUT_STATISTIC_ID_PARAM, -1);
        assertEquals(WorkoutStatisticActivity.WORKOUT, result.getIntExtra(WorkoutStatisticActivity.FROM_PARAM, 0));
        waitUntil(() -> setStatistic(1, statId, 1) != null && !setStatistic(1, statId, 1).isEmpty(), 5000);

        assertEquals(80.0, setStatistic(0, statId, 1).get(new Measure(1, "", "")), 0.0);
        assertEquals(12.0, setStatistic(0, statId, 1).get(new Measure(0, "", "")), 0.0);
        assertTrue(setStatistic(0, statId, 2) == null || setStatistic(0, statId, 2).isEmpty());
        assertEquals(85.0, setStatistic(0, statId, 3).get(new Measure(1, "", "")), 0.0);
        assertEquals(45.0, setStatistic(1, statId, 1).get(new Measure(3, "", "")), 0.0);
        assertTrue(setStatistic(2, statId, 1) == null || setStatistic(2, statId, 1).isEmpty());
        // The weight goes back into the plan.
        assertEquals(80.0, programMS.getMeasureSets(exercises.get(0), EN).get(0).getExerciseMeasures().values()
                .iterator().next().get(new Measure(1, "", "")), 0.0);

        destroy(w);
        WorkoutStatisticActivity stat = build(WorkoutStatisticActivity.class, result);
        String html = shadowOf((android.webkit.WebView) stat.findViewById(R.id.statistic_view)).getLastLoadData().data;
        System.out.println(html);
        assertTrue(html.contains("Bench press") && html.contains("80") && html.contains("85") && html.contains("Plank"));
        assertFalse(html.contains("Squat"));
    }
}
