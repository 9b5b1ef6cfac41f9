/*
 * Robolectric tests that drive the statistics and body-measure screens the way a user reaches
 * them, starting at MainActivity's drawer. Each test first seeds data through the statistics and
 * program services from FactoryService, then opens the next screen. It does this by taking the
 * intent the previous activity started and building that activity with Robolectric. Results are
 * read from adapters, from the HTML last loaded into a WebView, from toasts, from the text of
 * achartengine's GraphicalActivity, and once straight from the SQLite file. The helpers find views
 * by their visible text, and atDay builds dates relative to today so the default period filter can
 * be tested.
 */
package ru.solmenia.fitness.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.GraphicalActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.dao.statistic.WorkoutExerciseInfoStatisticsDao;
import ru.solmenia.fitness.impl.domain.gym.BodyMeasure;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.BodyMeasuresActivity;
import ru.solmenia.fitness.view.BodyStatisticsActivity;
import ru.solmenia.fitness.view.ExercisesStatisticsActivity;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.StatisticsActivity;
import ru.solmenia.fitness.view.WorkoutStatisticActivity;
import ru.solmenia.fitness.view.adapter.ContextMenuAdapter;
import ru.solmenia.fitness.view.adapter.WorkoutsStatisticsAdapter;
import stubs.googlefit.GoogleFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Statistics and body measures, each job from the app's start through the drawer.
 */
public class StatisticsJobsTest extends AppTestBase {

    /** Drawer item ids of MainActivity. */
    private static final int SHOW_STATISTIC = 1;
    private static final int SHOW_BODY_MEASURE = 2;

    /**
     * One hour in milliseconds; 3,600,000 fits in an int, which is what createWorkoutStatistic
     * takes as a duration.
     */
    private static final long HOUR = 3600000L;

    /**
     * Looked up through FactoryService on every call instead of being kept in a field.
     */
    private StatisticsManagementService statMS() {
        return FactoryService.getInstance(context()).getStatisticsMS();
    }

    private ProgramManagementService programMS() {
        return FactoryService.getInstance(context()).getProgramMS();
    }

    @Test
    public void historyOfPeriodOpensAndDeletesWorkout() throws Exception {
        // The app is started before any seeding; StatisticsActivity reads the rows only when it is
        // built later, so it sees them.
        MainActivity main = startApp();
        IProgram program = programMS().createProgram("Split");
        IWorkout legs = programMS().createWorkout("Legs", program, 0);
        IWorkout arms = programMS().createWorkout("Arms", program, 1);
        // Late tonight is still inside the default period (a month back to the end of today);
        // 40 days back is not.
        final int tonight = (int) statMS().createWorkoutStatistic(atDay(0, 23, 30), legs, "", (int) HOUR);
        // Ids come back as long and are cast to int, because the intent extra and the adapter
        // items compared below hold ints.
        final int tenDaysAgo = (int) statMS().createWorkoutStatistic(atDay(-10, 10, 0), arms, "", (int) HOUR);
        // This session is the negative case; the count of 2 below shows the period filter dropped
        // it.
        statMS().createWorkoutStatistic(atDay(-40, 10, 0), arms, "", (int) HOUR);
        // Both notes use the same second key, 7, so the check at the end shows that deletion is
        // scoped by the session id alone.
        final WorkoutExerciseInfoStatisticsDao notes = new WorkoutExerciseInfoStatisticsDao(context());
        notes.save(tenDaysAgo, 7, "Arms note");
        notes.save(tonight, 7, "Legs note");

        StatisticsActivity stats = fromDrawer(main, SHOW_STATISTIC, StatisticsActivity.class);
        ListView list = (ListView) stats.findViewById(R.id.workoutsList);
        WorkoutsStatisticsAdapter adapter = (WorkoutsStatisticsAdapter) list.getAdapter();
        // Only tonight's and the ten-days-ago sessions are listed, with the newest at position 0.
        assertEquals(2, adapter.getCount());
        assertEquals(tonight, adapter.getItem(0).getWorkoutStatisticId());
        // getView with a null convertView inflates a fresh row; texts() collects all the text
        // shown in it.
        assertTrue(texts(adapter.getView(1, null, list)).contains("Workout: Arms"));

        // The list's own item-click listener opens the session; the clicked view is null because
        // only the position is used here.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(stats).getNextStartedActivity();
        assertEquals(tonight, opened.getIntExtra(WorkoutStatisticActivity.CURRENT_WORKOUT_STATISTIC_ID_PARAM, -1));
        // setup() runs the full create-start-resume sequence; the activity still running shows
        // that it resolved the passed id.
        WorkoutStatisticActivity statistic = Robolectric.buildActivity(WorkoutStatisticActivity.class, opened).setup().get();
        assertFalse(statistic.isFinishing());
        // The subtitle is the workout name, then a slash, then the program name.
        assertEquals("Legs/Split", statistic.getSupportActionBar().getSubtitle().toString());

        // The row's popup, then its delete item.
        adapter.getView(1, null, list).findViewById(R.id.popupBtnWrapper).performClick();
        // The popup's listener is a private field, so it is read by reflection and called directly
        // with a RoboMenuItem carrying deleteItem. It acts on row 1, whose popup button was just
        // clicked, so that click must come first.
        Field popupListener = WorkoutsStatisticsAdapter.class.getDeclaredField("popupMenuLickListener");
        popupListener.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) popupListener.get(adapter)).onMenuItemClick(new RoboMenuItem(R.id.deleteItem));
        // The adapter drops the row at once, but the database rows go later, hence the polling for
        // up to 5000 ms.
        assertEquals(1, adapter.getCount());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statMS().getWorkoutStatisticById(tenDaysAgo) == null && notes.getNote(tenDaysAgo, 7) == null;
            }
        }, 5000);
        // Only the deleted session's notes go with it.
        assertEquals("Legs note", notes.getNote(tonight, 7));
    }

    @Test
    public void exerciseStatisticsTableChoiceAndGraph() throws Exception {
        MainActivity main = startApp();
        // Exercise ids 1 and 2 appear in the table below as Bench press and Incline dumbbell
        // press.
        IWorkout chest = workoutWithExercises(1, 2);
        // Measure 0 is the measure the spinner lists as Repetitions.
        Measure reps = programMS().getMeasureById(0, Location.ENGLISH);
        Date first = atDay(-5, 10, 0);
        Date second = atDay(-2, 10, 0);
        // Each session stores two sets per item. The table shows their mean: (10 + 12) / 2 = 11.0
        // for the first session and (8 + 8) / 2 = 8.0 for the second.
        recordSets(chest, first, reps, 10.0, 12.0);
        recordSets(chest, second, reps, 8.0, 8.0);

        StatisticsActivity stats = fromDrawer(main, SHOW_STATISTIC, StatisticsActivity.class);
        Spinner measures = (Spinner) stats.findViewById(R.id.measureSpinner);
        // The entry is chosen by its text, not its position; the loop has no break, so the last
        // match would win.
        for (int i = 0; i < measures.getCount(); i++) {
            if ("Repetitions".equals(measures.getItemAtPosition(i))) measures.setSelection(i);
        }
        // clickText finds the view by its visible string, so it breaks if the resource text
        // changes.
        clickText(stats, R.string.stats_exercises_statistics);
        Intent next = shadowOf(stats).getNextStartedActivity();
        ExercisesStatisticsActivity exercises = Robolectric.buildActivity(ExercisesStatisticsActivity.class, next).setup().get();
        String table = shadowOf((WebView) exercises.findViewById(R.id.statisticsView)).getLastLoadData().data;
        // The same resource date format the activity uses, so the dates in the table can be
        // matched exactly.
        SimpleDateFormat dFormat = new SimpleDateFormat(exercises.getString(R.string.date_format));
        assertTrue(table, table.contains(dFormat.format(first)) && table.contains(dFormat.format(second)));
        assertTrue(table, table.contains("Bench press") && table.contains("Incline dumbbell press"));
        assertTrue(table, table.contains("11.0") && table.contains("8.0"));

        // Choosing exercises goes through AddExerciseActivity; only the bench press comes back.
        clickText(exercises, R.string.stats_choose_exercises);
        // The chooser must be started for a result, with request code 100, towards
        // AddExerciseActivity.
        ShadowActivity.IntentForResult choose = shadowOf(exercises).getNextStartedActivityForResult();
        assertEquals(100, choose.requestCode);
        assertEquals(AddExerciseActivity.class.getName(), choose.intent.getComponent().getClassName());
        ArrayList<Parcelable> chosen = new ArrayList<Parcelable>();
        // All exercises offered to the chooser are filtered down to Bench press and returned as an
        // OK result, as if the chooser had answered.
        for (Parcelable p : choose.intent.<Parcelable>getParcelableArrayListExtra("exercises")) {
            if ("Bench press".equals(((IExercise) p).getName())) chosen.add(p);
        }
        shadowOf(exercises).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("exercises", chosen));
        // Receiving the result reloads the WebView, so the latest load data is the narrowed table.
        table = shadowOf((WebView) exercises.findViewById(R.id.statisticsView)).getLastLoadData().data;
        assertTrue(table, table.contains("Bench press") && !table.contains("Incline dumbbell press"));

        clickText(exercises, R.string.stats_graph);
        GraphicalActivity graph = Robolectric.buildActivity(GraphicalActivity.class, shadowOf(exercises).getNextStartedActivity()).setup().get();
        // The graph labels dates as dd.MM.yy. Its series text lists each date with the session
        // mean, so Bench press reads date=11.0 then date=8.0.
        SimpleDateFormat gFormat = new SimpleDateFormat("dd.MM.yy");
        String shown = texts(graph.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Statistics (Date"));
        assertTrue(shown, shown.contains("Bench press: " + gFormat.format(first) + "=11.0 " + gFormat.format(second) + "=8.0"));
        assertFalse(shown, shown.contains("Incline"));
    }

    @Test
    public void recordBodyMeasuresForChosenDate() throws Exception {
        // SENT is static and outlives a test, so earlier records are cleared before this one
        // counts them.
        GoogleFit.SENT.clear();
        // Values typed with the keyboard (the other number input mode opens the wheel dialog).
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("number_input_mode", "1").commit();
        MainActivity main = startApp();
        BodyMeasuresActivity body = fromDrawer(main, SHOW_BODY_MEASURE, BodyMeasuresActivity.class);
        Map<Integer, EditText> fields = new HashMap<Integer, EditText>();
        // The measure fields carry consecutive view ids from 1001; the scan stops at the first
        // missing id. Each field is keyed by the id of the BodyMeasure in its tag.
        for (int id = 1001; body.findViewById(id) != null; id++) {
            EditText et = (EditText) body.findViewById(id);
            fields.put(((BodyMeasure) et.getTag()).getId(), et);
        }
        assertEquals(7, fields.size());
        // The Google Fit checks below show that id 13 is weight and id 14 is height. 180 typed as
        // height arrives there as 1.8, that is 180 / 100.
        fields.get(1).setText("101.5");
        fields.get(13).setText("80.5");
        fields.get(14).setText("180");

        body.findViewById(R.id.changeDateBtn).performClick();
        // The picker is a DialogFragment added in a transaction, so the main looper must run
        // before it can be found by its tag.
        idle();
        DialogFragment picker = (DialogFragment) body.getSupportFragmentManager().findFragmentByTag("Date picker fragment");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // Calendar months are zero-based, as DatePickerDialog expects, so the fields pass straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(day.getTime()),
                ((TextView) body.findViewById(R.id.bodyMeasureDate)).getText().toString());

        body.findViewById(R.id.saveBtn).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Map<Integer, Double> saved = new HashMap<Integer, Double>();
        // The rows are read from the database file directly, read-only, to see exactly what the
        // save wrote, including null values.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("Fitness").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select MEASURE_ID, VALUE, DATE from BODY_STATISTICS", null);
        while (c.moveToNext()) {
            // SQL NULL is kept as a Java null so an empty field can be told apart from a zero.
            // Every row must carry the picked day.
            saved.put(c.getInt(0), c.isNull(1) ? null : c.getDouble(1));
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(2));
            assertEquals(day.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
        }
        c.close();
        db.close();
        // One row per field, seven in all, including the fields left empty.
        assertEquals(7, saved.size());
        assertEquals(101.5, saved.get(1), 0.001);
        assertEquals(80.5, saved.get(13), 0.001);
        // containsKey together with a null value shows that the empty field was stored without a
        // value, not skipped.
        assertTrue(saved.containsKey(2));
        assertNull("an empty field is saved as no value", saved.get(2));

        // Weight and height (in metres) also go to Google Fit.
        Map<String, Double> fit = new HashMap<String, Double>();
        for (GoogleFit.Record r : GoogleFit.SENT) fit.put(r.type, r.value);
        assertEquals(80.5, fit.get(GoogleFit.TYPE_WEIGHT), 0.001);
        assertEquals(1.8, fit.get(GoogleFit.TYPE_HEIGHT), 0.001);
    }

    @Test
    public void bodyStatisticsTableChoiceAndGraph() throws Exception {
        MainActivity main = startApp();
        List<BodyMeasure> all = statMS().getBodyMeasures(Location.ENGLISH);
        // Index 5 is asserted to be Weight; index 1 is assumed to be the measure the table shows
        // as Waist.
        BodyMeasure waist = all.get(1);
        BodyMeasure weight = all.get(5);
        assertEquals("Weight", weight.getName());
        Date first = atDay(-6, 9, 0);
        Date second = atDay(-1, 9, 0);
        saveBody(first, waist, 90.0, weight, 82.0);
        saveBody(second, waist, 88.0, weight, 80.0);
        // 45 days back is outside the default period, so its values 99.0 and 95.0 must not appear.
        saveBody(atDay(-45, 9, 0), waist, 99.0, weight, 95.0);

        StatisticsActivity stats = fromDrawer(main, SHOW_STATISTIC, StatisticsActivity.class);
        clickText(stats, R.string.stats_body_statistics);
        BodyStatisticsActivity body = Robolectric.buildActivity(BodyStatisticsActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) body.findViewById(R.id.webView);
        String table = shadowOf(webView).getLastLoadData().data;
        assertTrue(table, table.contains("Waist") && table.contains("Weight"));
        // 88.0 comes from the later date and 82.0 from the earlier one, so both dates are in the
        // table.
        assertTrue(table, table.contains("88.0") && table.contains("82.0"));
        assertFalse("outside the period", table.contains("95.0"));

        clickText(body, R.string.check_body_measures_title);
        idle();
        DialogFragment check = (DialogFragment) body.getSupportFragmentManager().findFragmentByTag("check_measures_dialog");
        AlertDialog dialog = (AlertDialog) check.getDialog();
        // Clicking list position 5 and confirming leaves Weight as the only measure in the table.
        dialog.getListView().performItemClick(null, 5, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        table = shadowOf(webView).getLastLoadData().data;
        assertTrue(table, table.contains("Weight") && !table.contains("Waist"));

        clickText(body, R.string.stats_graph);
        GraphicalActivity graph = Robolectric.buildActivity(GraphicalActivity.class, shadowOf(body).getNextStartedActivity()).setup().get();
        // This graph formats dates month first, unlike the exercise graph's day-first format.
        SimpleDateFormat gFormat = new SimpleDateFormat("MM.dd.yy");
        String shown = texts(graph.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Weight: " + gFormat.format(first) + "=82.0 " + gFormat.format(second) + "=80.0"));
        assertFalse(shown, shown.contains("Waist"));
    }

    @Test
    public void mainScreenShortStatisticsShowFinishedWorkout() throws Exception {
        // The first start prepares the app so the services can seed data. The second start below
        // builds a fresh MainActivity that loads the summary.
        startApp();
        IProgram program = programMS().createProgram("Full body");
        IWorkout dayA = programMS().createWorkout("Day A", program, 0);
        programMS().createWorkout("Day B", program, 1);
        // At 00:05 today, so it is still today in any time zone offset the test runs in; 90
        // minutes is 5,400,000 ms, shown as 1:30.
        statMS().createWorkoutStatistic(atDay(0, 0, 5), dayA, "", (int) (90 * 60000L));

        final MainActivity main = startApp();
        // The summary is filled in asynchronously, so the test polls for the total duration before
        // it reads the other fields.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1:30".equals(text(main, R.id.sum_training_duration));
            }
        }, 5000);
        assertEquals("1", text(main, R.id.training_count));
        // With a single workout the average equals the total, 1:30.
        assertEquals("1:30", text(main, R.id.everage_training_duration));
        assertEquals("Day A", text(main, R.id.last_training_name));
        // Day B has the next index after Day A in the program, so it is offered as the next
        // workout.
        assertEquals("Day B", text(main, R.id.next_training_name));
    }

    @Test
    public void withoutDataTheStatisticsScreensOpenNothing() throws Exception {
        MainActivity main = startApp();
        StatisticsActivity stats = fromDrawer(main, SHOW_STATISTIC, StatisticsActivity.class);
        // An empty database gives an empty workout list.
        assertEquals(0, ((ListView) stats.findViewById(R.id.workoutsList)).getCount());

        clickText(stats, R.string.stats_body_statistics);
        BodyStatisticsActivity body = Robolectric.buildActivity(BodyStatisticsActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        // Even with no body data the screen loads a page saying so, rather than leaving the
        // WebView blank.
        assertTrue(shadowOf((WebView) body.findViewById(R.id.webView)).getLastLoadData().data.contains("No data found"));
        clickText(body, R.string.check_body_measures_title);
        clickText(body, R.string.stats_graph);
        // Neither the measure chooser nor the graph opens without data; only a toast appears.
        assertNull(body.getSupportFragmentManager().findFragmentByTag("check_measures_dialog"));
        assertNull(shadowOf(body).getNextStartedActivity());
        assertEquals("There is no data for this period", ShadowToast.getTextOfLatestToast());

        clickText(stats, R.string.stats_exercises_statistics);
        ExercisesStatisticsActivity exercises = Robolectric.buildActivity(ExercisesStatisticsActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        clickText(exercises, R.string.stats_graph);
        // The exercise graph also starts nothing without data.
        assertNull(shadowOf(exercises).getNextStartedActivity());
    }

    // ---- helpers ----

    private <T extends Activity> T fromDrawer(MainActivity main, int itemId, Class<T> cls) {
        // Every drawer entry whose MenuItem id matches is clicked, with no break. The started
        // activity's class is then asserted before it is built with setup().
        ListView nav = (ListView) main.findViewById(R.id.navigation_list);
        for (int i = 0; i < nav.getCount(); i++) {
            Object item = nav.getItemAtPosition(i);
            if (item instanceof ContextMenuAdapter.MenuItem && ((ContextMenuAdapter.MenuItem) item).getId() == itemId) {
                nav.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Fails with the missing text in the message when no view shows that string.
     */
    private static void clickText(Activity activity, int textId) {
        View v = find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertTrue("no view shows " + activity.getString(textId), v != null);
        v.performClick();
    }

    /**
     * Depth-first search from the decor view that returns the first TextView, buttons included,
     * whose text equals the string exactly, or null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The day offset rolls over month and year boundaries, and seconds and milliseconds are
     * zeroed. For example, atDay(-10, 10, 0) is ten days ago at 10:00:00.000.
     */
    private static Date atDay(int daysFromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Makes a new program on every call, with one workout named Chest at index 0.
     */
    private IWorkout workoutWithExercises(int... exerciseIds) {
        IProgram program = programMS().createProgram("Program");
        IWorkout workout = programMS().createWorkout("Chest", program, 0);
        List<IExercise> exercises = new ArrayList<IExercise>();
        for (int id : exerciseIds) exercises.add(programMS().getExercise(id, Location.ENGLISH));
        programMS().addExercisesToWorkout(workout, exercises, false);
        return workout;
    }

    /** A finished workout at the date: two sets of each exercise with the given values. */
    private void recordSets(IWorkout workout, Date date, Measure measure, double set1, double set2) {
        // Every session lasts one hour. Set indices 0 and 1 are written for every item of every
        // exercise, all under the same statistic id.
        int statId = (int) statMS().createWorkoutStatistic(date, workout, "", (int) HOUR);
        for (WorkoutExercise we : programMS().getExercises(workout, Location.ENGLISH)) {
            for (WorkoutExerciseItem item : we.getItems()) {
                statMS().saveSet(item, 0, measure, set1, date, statId);
                statMS().saveSet(item, 1, measure, set2, date, statId);
            }
        }
    }

    /**
     * Both values go in one call, so they share the same date.
     */
    private void saveBody(Date date, BodyMeasure m1, double v1, BodyMeasure m2, double v2) {
        Map<BodyMeasure, Double> values = new HashMap<BodyMeasure, Double>();
        values.put(m1, v1);
        values.put(m2, v2);
        statMS().saveBodyStatistic(date, values);
    }
}
