/*
 * Robolectric tests that run a workout from the main screen: startWithPlan seeds a three-exercise
 * plan, and startIntentFromPreparation clicks through the preparation screen. build and destroy
 * move activities through their lifecycle as the system would. Every controller goes into
 * controllers, so that destroy can find an activity's controller later. startWithPlan fills the
 * programMS, statMS, workout and exercises fields that the recorded and waitRecorded helpers read,
 * so every test calls it first. Assertions go through the visible text, the statistics stored per
 * set, shadow alarms, toasts and the Google Fit stub.
 */
package ru.solmenia.fitness.workout;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.fitness.view.NotCanceledWorkoutActivity;
import ru.solmenia.fitness.view.PreparationActivity;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.WorkoutStatisticActivity;
import ru.solmenia.fitness.view.fragment.WorkoutExercisesFragment;
import ru.solmenia.fitness.view.fragment.WorkoutSetFragment;
import stubs.googlefit.GoogleFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running a workout from the app's start: the preparation screen starts it, sets are recorded,
 * rest timer and stopwatch, notes, an unfinished workout, last results, the exit confirmation.
 */
public class WorkoutTest extends AppTestBase {

    private static final Location EN = Location.ENGLISH;
    /**
     * Measures identified only by ids 0, 1 and 3, with an empty name and unit; they are used as
     * keys when reading recorded values.
     */
    private static final Measure REPS = new Measure(0, "", "");
    private static final Measure WEIGHT = new Measure(1, "", "");
    private static final Measure SECONDS = new Measure(3, "", "");

    private ProgramManagementService programMS;
    private StatisticsManagementService statMS;
    private IWorkout workout;
    private List<WorkoutExercise> exercises;
    /**
     * Every built controller is kept so that destroy can look an activity up and finish its
     * lifecycle.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** The main screen, and a program "Strength" with workout "Day A": bench press (2 sets), plank, squat (1 set). */
    private MainActivity startWithPlan() {
        MainActivity main = startApp();
        FactoryService factory = FactoryService.getInstance(context());
        programMS = factory.getProgramMS();
        statMS = factory.getStatisticsMS();
        IProgram program = programMS.createProgram("Strength");
        // The workout gets index 1 in the program.
        workout = programMS.createWorkout("Day A", program, 1);
        programMS.addExercisesToWorkout(workout, Arrays.asList(programMS.getExercise(1, EN),
                programMS.getExercise(19, EN), programMS.getExercise(9, EN)), false);
        exercises = programMS.getExercises(workout, EN);
        Set bench = programMS.getTemplateSet(exercises.get(0), 60.0, EN);
        // The template set's first measure map is changed in place, giving 10 repetitions at 50,
        // before it is saved. The second set is a copy made with the Set copy constructor.
        Map<Measure, Double> values = bench.getExerciseMeasures().values().iterator().next();
        values.put(REPS, 10.0);
        values.put(WEIGHT, 50.0);
        programMS.saveSets(exercises.get(0), Arrays.asList(bench, new Set(bench)));
        // Plank gets no saved sets here; squat gets one unchanged template set.
        programMS.saveSets(exercises.get(2), Arrays.asList(programMS.getTemplateSet(exercises.get(2), 60.0, EN)));
        return main;
    }

    /** Start button of the main screen, the program, the workout, the workout's start button. */
    private Intent startIntentFromPreparation(MainActivity main) {
        click(main, R.id.main_start_training_btn);
        PreparationActivity prep = build(PreparationActivity.class, waitForStarted(main, 5000));
        // The list is looked up again on each pass because the first tap, choosing the program,
        // changes what it shows before the second tap chooses the workout.
        for (int i = 0; i < 2; i++) {
            AdapterView<?> list = (AdapterView<?>) prep.findViewById(R.id.list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            idle();
        }
        click(prep, R.id.startBtn);
        Intent start = waitForStarted(prep, 5000);
        // The preparation screen is closed only after the intent it started has been captured.
        destroy(prep);
        return start;
    }

    private WorkoutActivity startFromPreparation(MainActivity main) {
        return build(WorkoutActivity.class, startIntentFromPreparation(main));
    }

    /** Starts an activity as the system does: one that finishes in onCreate goes no further. */
    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Only create() runs at first. If the activity finishes inside onCreate, start and resume
        // are skipped, as the system would skip them.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        controllers.add(controller);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /** Closes a finished activity the way the system does. */
    private void destroy(Activity activity) {
        // Pauses, stops and destroys through every controller holding this activity, then runs the
        // main looper.
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                idle();
            }
        }
    }

    /** A tap, then what the main thread does before the next one. */
    private void click(Activity a, int id) {
        // idle() lets posted work, such as fragment changes and saves, finish before the next
        // assertion.
        a.findViewById(id).performClick();
        idle();
    }

    private void menu(Activity a, int id) {
        // Fires the options-menu item through the activity shadow, as a menu tap would.
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Finds the row of measures_panel whose measure_name matches and returns its second child.
     * Throws AssertionError when no row matches.
     */
    private static EditText field(Activity a, String measureName) {
        TableLayout panel = (TableLayout) a.findViewById(R.id.measures_panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) panel.getChildAt(i);
            if (((TextView) row.findViewById(R.id.measure_name)).getText().toString().equals(measureName)) {
                return (EditText) row.getChildAt(1);
            }
        }
        throw new AssertionError("no field " + measureName);
    }

    /** One set's statistic of the nth exercise; null or empty when nothing was recorded. */
    private Map<Measure, Double> recorded(int exercise, int statisticId, int set) {
        // Reads by the workoutExerciseId of the exercise's first item. Set numbers here start at
        // 1, as the tests use them.
        return statMS.getWorkoutExerciseSetStatistic(exercises.get(exercise).getItems().get(0).getWorkoutExerciseId(),
                statisticId, set);
    }

    private void waitRecorded(final int exercise, final int statisticId, final int set) {
        // Polls for up to 5000 ms until that set has stored at least one value, because saving
        // happens asynchronously.
        waitUntil(() -> recorded(exercise, statisticId, set) != null && !recorded(exercise, statisticId, set).isEmpty(), 5000);
    }

    private static int statisticId() {
        // The id of the statistic the workout service holds for the running workout.
        return WorkoutManagementService.getInstance(RuntimeEnvironment.getApplication()).getSavedWorkoutStatisticId();
    }

    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        // Only Boolean and String values are handled; commit() makes the change visible before the
        // next step.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    private static String html(View webView) {
        return shadowOf((WebView) webView).getLastLoadData().data;
    }

    @Test
    public void recordSetsSkipAndAddThenFinishShowsStatistic() {
        WorkoutActivity w = startFromPreparation(startWithPlan());
        // The header text shows the exercise name and the set's position, for example set 1 of the
        // 2 planned.
        assertTrue(shown(w), shown(w).contains("Bench press\nSet 1 of 2"));

        field(w, "Weight").setText("80");
        field(w, "Repetitions").setText("12");
        // Next saves set 1 with weight 80 and 12 repetitions.
        click(w, R.id.next_btn);
        assertTrue(shown(w).contains("Set 2 of 2"));
        // Adding a set while on set 2 gives three sets. Skipping set 2 then moves to set 3 and
        // records nothing for it.
        menu(w, R.id.addSetItem);
        assertTrue(shown(w).contains("Set 2 of 3"));
        menu(w, R.id.skipSetItem);
        assertTrue(shown(w).contains("Set 3 of 3"));
        // Only the weight changes for set 3, so its stored weight is 85.
        field(w, "Weight").setText("85");
        click(w, R.id.next_btn);
        assertTrue(shown(w).contains("Plank\nSet 1 of 1"));
        field(w, "Duration in seconds").setText("45");
        click(w, R.id.next_btn);
        // Squat is the last exercise, so the screen offers to finish the workout.
        assertTrue(shown(w).contains("Squat\nSet 1 of 1\n"));
        assertTrue(shown(w).contains("Finish workout"));
        // Skipping the last exercise finishes the workout and starts WorkoutStatisticActivity.
        menu(w, R.id.skipExerciseItem);

        Intent result = waitForStarted(w, 5000);
        assertTrue(w.isFinishing());
        int statId = result.getIntExtra(WorkoutStatisticActivity.CURRENT_WORKOUT_STATISTIC_ID_PARAM, -1);
        assertEquals(WorkoutStatisticActivity.WORKOUT, result.getIntExtra(WorkoutStatisticActivity.FROM_PARAM, 0));
        // The plank set is the last one saved, so waiting for it covers the earlier saves.
        waitRecorded(1, statId, 1);
        assertEquals(80.0, recorded(0, statId, 1).get(WEIGHT), 0.0);
        assertEquals(12.0, recorded(0, statId, 1).get(REPS), 0.0);
        // The skipped set 2 and the skipped squat leave no values.
        assertTrue(recorded(0, statId, 2) == null || recorded(0, statId, 2).isEmpty());
        assertEquals(85.0, recorded(0, statId, 3).get(WEIGHT), 0.0);
        assertEquals(45.0, recorded(1, statId, 1).get(SECONDS), 0.0);
        assertTrue(recorded(2, statId, 1) == null || recorded(2, statId, 1).isEmpty());
        // The weight goes back into the plan.
        assertEquals(80.0, programMS.getMeasureSets(exercises.get(0), EN).get(0).getExerciseMeasures().values()
                .iterator().next().get(WEIGHT), 0.0);
        // A finished workout leaves nothing to resume.
        assertFalse(WorkoutManagementService.getInstance(context()).haveNotCanceledWorkout());

        destroy(w);
        WorkoutStatisticActivity stat = build(WorkoutStatisticActivity.class, result);
        String table = html(stat.findViewById(R.id.statistic_view));
        // The table has one row per exercise and one cell per set. The skipped set and squat add
        // nothing, so Squat is absent.
        assertTrue(table, table.contains("<td>Bench press</td><td>12.0</td>") && table.contains("<td>80.0</td><td>85.0</td>")
                && table.contains("<td>Plank</td><td>45.0</td>"));
        assertFalse(table.contains("Squat"));
        assertEquals("Day A/Strength", stat.getSupportActionBar().getSubtitle());
        // The newest stub record is the finished session, named after the workout, with an end no
        // earlier than its start.
        GoogleFit.Record sent = GoogleFit.SENT.get(GoogleFit.SENT.size() - 1);
        assertEquals("Day A", sent.name);
        assertTrue(sent.end >= sent.start);
    }

    /** The background colour a button shows in its present state. */
    private static int shownColor(View button) {
        // getCurrent() of a state-list background returns the drawable for the view's present
        // state, here a ColorDrawable.
        return ((ColorDrawable) button.getBackground().getCurrent()).getColor();
    }

    @Test
    public void restTimerForwardAndReverseAndStopwatch() throws Exception {
        WorkoutActivity w = startFromPreparation(startWithPlan());
        // The shadow records scheduled alarms, so the rest alarm can be inspected and fired by
        // hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) w.getSystemService(Context.ALARM_SERVICE));
        View wrapper = w.findViewById(R.id.chronometer_wrapper);

        // Forward, with the default settings: the alarm set for the rest time ends it with the
        // bundled sound; timer_action "0" stays on the set. The disabled stopwatch button looks
        // unlike the enabled timer button.
        click(w, R.id.timer_on_btn);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertFalse(w.getStopwatchButton().isEnabled());
        assertNotEquals(shownColor(w.getTimerButton()), shownColor(w.getStopwatchButton()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due about 60,000 ms from now, with 1,000 ms of tolerance.
        assertEquals(60000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
        alarms.fireAlarm(alarm);
        idle();
        // The player is a private field of the fragment instance, so it is read by reflection.
        Field player = WorkoutSetFragment.class.getDeclaredField("mediaPlayerForPause");
        player.setAccessible(true);
        MediaPlayer sound = (MediaPlayer) player.get(WorkoutSetFragment.getInstance());
        assertTrue(sound.isPlaying());
        assertEquals(DataSource.toDataSource(new File(w.getFilesDir(), "gudok.mp3").getPath()), shadowOf(sound).getDataSource());
        assertEquals(View.GONE, wrapper.getVisibility());
        assertFalse(w.getTimerButton().isChecked());
        assertTrue(shadowOf((Vibrator) w.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shown(w).contains("Set 1 of 2"));

        // Reverse, counting down; timer_action "1" saves the set and goes on at the end.
        setting("timer_route", true);
        setting("timer_action", "1");
        field(w, "Weight").setText("70");
        click(w, R.id.timer_on_btn);
        TextView countdown = (TextView) w.findViewById(R.id.reverseChronometer);
        assertEquals("60", countdown.getText().toString());
        // idleFor advances the main looper's clock: 60 minus 20 seconds leaves 40.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("40", countdown.getText().toString());
        // The warnings at 10 s and 5 s left have no sound set: the timer goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        // 36 more seconds makes 56 seconds in all, leaving 4.
        assertEquals("4", countdown.getText().toString());
        // Firing the alarm ends the rest; with timer_action 1 the set is saved with weight 70 and
        // set 2 opens.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertTrue(shown(w).contains("Bench press\nSet 2 of 2"));
        waitRecorded(0, statisticId(), 1);
        assertEquals(70.0, recorded(0, statisticId(), 1).get(WEIGHT), 0.0);

        // Stopping the timer by hand cancels its alarm.
        click(w, R.id.timer_on_btn);
        click(w, R.id.timer_on_btn);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // So does skipping the set while it runs.
        click(w, R.id.timer_on_btn);
        // The timer is started again and the set skipped while it runs.
        menu(w, R.id.skipSetItem);
        assertFalse(w.getTimerButton().isChecked());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The stopwatch fills the plank's duration in seconds; the list row opens the exercise.
        ListView list = (ListView) w.findViewById(R.id.gymnastics_list);
        // Row 1 of the exercise list is Plank.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(shown(w).contains("Plank\nSet 1 of 1"));
        // While the stopwatch runs, Next is disabled; stopping after 45 looper seconds writes 45
        // into the duration field.
        click(w, R.id.chronometer_btn);
        assertFalse(w.findViewById(R.id.next_btn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        click(w, R.id.chronometer_btn);
        assertEquals("45", field(w, "Duration in seconds").getText().toString());
        assertTrue(w.findViewById(R.id.next_btn).isEnabled());
    }

    @Test
    public void noteOnExerciseIsShownOnTheNextWorkout() {
        MainActivity main = startWithPlan();
        WorkoutActivity w = startFromPreparation(main);
        // The note dialog is a DialogFragment found by its tag.
        menu(w, R.id.noteItem);
        AlertDialog noteDialog = (AlertDialog) ((DialogFragment) w.getSupportFragmentManager()
                .findFragmentByTag("note_dialog")).getDialog();
        ((EditText) noteDialog.findViewById(R.id.text)).setText(" Grip wider ");
        // The spaces around the text are trimmed by the time the note is shown again.
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "The note is saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
        for (int i = 0; i < 3; i++) {
            // Three skips pass all three exercises, which finishes the workout.
            menu(w, R.id.skipExerciseItem);
        }
        waitForStarted(w, 5000);
        destroy(w);

        // The next workout of the last program, by a long press on the start button.
        main.findViewById(R.id.main_start_training_btn).performLongClick();
        // A long press offers the next workout of the last program in an alert whose message names
        // it.
        idle();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(next).getMessage().toString().contains("Day A"));
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkoutActivity again = build(WorkoutActivity.class, waitForStarted(main, 5000));
        assertTrue(shown(again).contains("Bench press"));
        // The note label opens a dialog showing the note from the last session of this exercise.
        click(again, R.id.workout_exercise_note_label);
        AlertDialog info = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag("last_workout_exercise_note")).getDialog();
        assertEquals("Grip wider", shadowOf(info).getMessage().toString());
    }

    @Test
    public void unfinishedWorkoutIsResumedOrDiscarded() {
        MainActivity main = startWithPlan();
        WorkoutActivity first = startFromPreparation(main);
        // The statistic id is taken right after the start, to compare against after resuming and
        // discarding.
        int statId = statisticId();
        field(first, "Weight").setText("77");
        click(first, R.id.next_btn);
        waitRecorded(0, statId, 1);
        // Going back with the default settings closes the screen but leaves the workout
        // unfinished.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        destroy(first);

        // The app starts again (the workout comes back from its file); "continue" resumes it.
        WorkoutManagementService.getInstance(context()).setWorkoutHelper(null);
        MainActivity again = startApp();
        click(again, R.id.continueWorkout);
        WorkoutActivity resumed = build(WorkoutActivity.class, waitForStarted(again, 5000));
        assertTrue(shown(resumed), shown(resumed).contains("Bench press\nSet 2 of 2"));
        resumed.onBackPressed();
        destroy(resumed);

        // Starting the workout again asks about the unfinished one; continuing leaves no screen behind.
        NotCanceledWorkoutActivity notCanceled = askedAboutUnfinished(again);
        // The summary shows the program, the workout and its count of three exercises.
        assertTrue(shown(notCanceled).contains("Strength\nWorkout\nDay A\nExercises\n3\n"));
        click(notCanceled, R.id.continueBtn);
        assertTrue(notCanceled.isFinishing());
        WorkoutActivity continued = build(WorkoutActivity.class, waitForStarted(notCanceled, 5000));
        assertTrue(shown(continued).contains("Set 2 of 2"));
        // Continuing keeps the same statistic, so the sets already recorded stay with it.
        assertEquals(statId, statisticId());
        continued.onBackPressed();
        destroy(continued);
        destroy(notCanceled);

        // Discarding deletes its statistics and starts the workout anew, leaving no screen behind.
        notCanceled = askedAboutUnfinished(again);
        click(notCanceled, R.id.removeBtn);
        assertTrue(notCanceled.isFinishing());
        Intent fresh = waitForStarted(notCanceled, 5000);
        // Deletion is asynchronous, so the test polls until the statistic is gone; then its set is
        // empty too.
        waitUntil(() -> statMS.getWorkoutStatisticById(statId) == null, 5000);
        assertTrue(recorded(0, statId, 1) == null || recorded(0, statId, 1).isEmpty());
        WorkoutActivity restarted = build(WorkoutActivity.class, fresh);
        assertTrue(shown(restarted).contains("Bench press\nSet 1 of 2"));
        // The restarted workout gets a new statistic id.
        assertNotEquals(statId, statisticId());
    }

    /** The workout started from the preparation screen turns to the unfinished-workout screen. */
    private NotCanceledWorkoutActivity askedAboutUnfinished(MainActivity main) {
        // This WorkoutActivity finishes inside onCreate, so build skips starting it; its started
        // intent leads to the unfinished-workout screen.
        WorkoutActivity asked = build(WorkoutActivity.class, startIntentFromPreparation(main));
        assertTrue(asked.isFinishing());
        Intent next = waitForStarted(asked, 5000);
        destroy(asked);
        return build(NotCanceledWorkoutActivity.class, next);
    }

    @Test
    public void lastResultsAndConfirmationBeforeLeaving() throws Exception {
        MainActivity main = startWithPlan();
        // One day earlier, 86,400,000 ms, so the earlier session counts as a past result.
        Date before = new Date(System.currentTimeMillis() - 86400000L);
        int earlier = (int) statMS.createWorkoutStatistic(before, workout, "", 3600000);
        // The earlier session stores weight 72.5 for set 1 of the first bench press item.
        statMS.saveSet(exercises.get(0).getItems().get(0), 1, new Measure(1, "Weight", "kg"), 72.5, before, earlier);
        // Turns on the confirmation step that finishing and leaving must pass through.
        setting("enable_difficult_training_exit", true);
        WorkoutActivity w = startFromPreparation(main);

        // The exercise's popup, whose "More" shows its whole height: last results.
        ListView list = (ListView) w.findViewById(R.id.gymnastics_list);
        // The More label is the popup wrapper's first child. Its laid-out height must equal its
        // unconstrained measured height, so it is not cut off.
        TextView more = (TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.popupBtnWrapper)).getChildAt(0);
        int moreHeight = more.getHeight();
        more.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(more.getMeasuredHeight(), moreHeight);
        list.getChildAt(0).findViewById(R.id.popupBtnWrapper).performClick();
        // A private listener of the fragment tagged workout_exercises, read by reflection and
        // called with statisticsItem.
        Field popup = WorkoutExercisesFragment.class.getDeclaredField("popupMenuClickListener");
        popup.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) popup.get(w.getSupportFragmentManager().findFragmentByTag("workout_exercises")))
                .onMenuItemClick(new RoboMenuItem(R.id.statisticsItem));
        idle();
        DialogFragment results = (DialogFragment) w.getSupportFragmentManager().findFragmentByTag("exercise_statistics");
        assertTrue(html(results.getView().findViewById(R.id.statisticView)).contains("<td>Weight</td><td>72.5</td>"));
        results.dismiss();

        // Finishing asks for the drag; cancel stays.
        for (int i = 0; i < 3; i++) {
            // Skipping all three exercises shows the confirmation dialog instead of finishing.
            menu(w, R.id.skipExerciseItem);
        }
        DialogFragment confirmation = (DialogFragment) w.getSupportFragmentManager().findFragmentByTag("confirmation");
        confirmation.getView().findViewById(R.id.cancel_button).performClick();
        idle();
        assertFalse(w.isFinishing());
        // Leaving asks too; the drop leaves the workout unfinished.
        w.onBackPressed();
        // Going back shows the confirmation again, and the activity is still running.
        idle();
        assertFalse(w.isFinishing());
        confirmation = (DialogFragment) w.getSupportFragmentManager().findFragmentByTag("confirmation");
        ((View.OnDragListener) confirmation).onDrag(confirmation.getView().findViewById(R.id.success_area),
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        // A drop on the success area finishes the activity without starting the statistic screen;
        // the workout stays unfinished.
        idle();
        assertTrue(w.isFinishing());
        assertNull(shadowOf(w).getNextStartedActivity());
        assertTrue(WorkoutManagementService.getInstance(context()).haveNotCanceledWorkout());
    }

    @Test
    public void workoutWithoutSetsIsNotStarted() {
        MainActivity main = startWithPlan();
        // Turns off the setting named for empty exercises, so an exercise without sets is not
        // treated as doable.
        setting("enable_past_approach_to_empty_gymnastic", false);
        // Bench press and squat lose their sets, and plank never had any, so no exercise has a
        // set.
        programMS.saveSets(exercises.get(0), new ArrayList<Set>());
        programMS.saveSets(exercises.get(2), new ArrayList<Set>());
        WorkoutActivity w = startFromPreparation(main);
        // The workout activity finishes at once with a toast, and no unfinished workout is left
        // behind.
        assertTrue(w.isFinishing());
        assertEquals("This workout has no sets to do", ShadowToast.getTextOfLatestToast());
        assertFalse(WorkoutManagementService.getInstance(context()).haveNotCanceledWorkout());
    }
}
