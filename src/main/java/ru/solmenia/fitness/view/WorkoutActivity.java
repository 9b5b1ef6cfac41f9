/*
 * Runs a workout from start to save. onCreate gets the services from FactoryService and
 * WorkoutManagementService, then either builds a new workout through prepareWorkout or goes on
 * with the one in the service or saved on disk, and adds the exercise and set fragments by tag.
 * The fragments call back here for the timer alarm, statistics, list refresh and finishing.
 * Leaving and finishing can be guarded by a confirmation dialog whose request code decides, in
 * successConfirm, between a plain finish and saveWorkout. saveWorkout writes the statistic's
 * dates, closes the workout in the service and opens its statistic.
 */
package ru.solmenia.fitness.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ToggleButton;
import android.widget.Toast;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.fragment.DifficultConfiramationFragment;
import ru.solmenia.fitness.view.fragment.ExerciseStatisticsFragment;
import ru.solmenia.fitness.view.fragment.NumericEnterDialogFragment;
import ru.solmenia.fitness.view.fragment.WorkoutExercisesFragment;
import ru.solmenia.fitness.view.fragment.WorkoutSetFragment;
import ru.solmenia.fitness.view.fragment.commons.GetTextDialog;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Runs a workout set by set: the exercise list above, the current set below. Started with
 * workout_id_param for a new workout, or with have_not_finally_info=false to go on with the
 * unfinished one.
 */
public class WorkoutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        NumericEnterDialogFragment.NumericEnterListener, DifficultConfiramationFragment.ConfirmationListener {

    /**
     * Fragment tags; onCreate finds the fragments by them after recreation, so they must match the
     * tags used when adding.
     */
    private static final String EXERCISES_TAG = "workout_exercises";
    private static final String SET_TAG = "workout_set";
    /**
     * Request codes passed to the confirmation dialog and returned in successConfirm to tell
     * leaving from finishing.
     */
    private static final int EXIT_REQUEST = 1;
    private static final int FINISH_REQUEST = 2;

    private ProgramManagementService programMS;
    private StatisticsManagementService statisticsMS;
    private WorkoutManagementService workoutMS;
    private LocalContext lContext;

    private WorkoutExercisesFragment exercisesFragment;
    private WorkoutSetFragment setFragment;
    /**
     * The field that enterValueClick opened the number dialog for; selectedValue writes into it.
     */
    private EditText currentEditTextForEnter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService factory = FactoryService.getInstance(getApplicationContext());
        lContext = factory.getContext();
        programMS = factory.getProgramMS();
        statisticsMS = factory.getStatisticsMS();
        workoutMS = WorkoutManagementService.getInstance(getApplicationContext());
        // The theme is set before setContentView so the layout is inflated with it.
        ActivityUtils.setTheme(lContext, this);

        // A recreated screen goes on with the workout held in memory, or with the saved one.
        if (savedInstanceState != null && workoutMS.getWorkoutHelper() == null) {
            // When the service holds no workout after recreation, the saved one is restored; if
            // that fails the screen closes and returns before any layout is set.
            if (!workoutMS.restoreSavedWorkout()) {
                Toast.makeText(getApplicationContext(), R.string.error_restore_workout, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            statisticsMS.fillWorkoutHelper(workoutMS.getWorkoutHelper(), Location.getCurrentLocation(getApplicationContext()));
        }
        // A fresh start that cannot prepare a workout finishes before inflating anything.
        if (savedInstanceState == null && !prepareWorkout()) {
            finish();
            return;
        }
        // With the lock-sleep setting on, the screen stays lit while this window is shown.
        if (lContext.isLockSleep()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.workout_layout);

        exercisesFragment = (WorkoutExercisesFragment) getSupportFragmentManager().findFragmentByTag(EXERCISES_TAG);
        setFragment = (WorkoutSetFragment) getSupportFragmentManager().findFragmentByTag(SET_TAG);
        // A null set fragment means nothing was restored, so both fragments are made and added in
        // one transaction; after recreation the fragment manager brings them back and only the
        // references are looked up.
        if (setFragment == null) {
            exercisesFragment = new WorkoutExercisesFragment();
            setFragment = WorkoutSetFragment.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.exercisesFragment, exercisesFragment, EXERCISES_TAG)
                    .add(R.id.setFragment, setFragment, SET_TAG)
                    .commit();
        }
    }

    /**
     * An unfinished workout is offered first (NotCanceledWorkoutActivity); have_not_finally_info
     * false goes on with it; otherwise the workout of workout_id_param starts with a new statistic.
     */
    private boolean prepareWorkout() {
        // Returns false in three cases, each of which makes onCreate finish: the
        // unfinished-workout screen was started instead, a saved workout could not be restored, or
        // the workout has no sets.
        Location location = Location.getCurrentLocation(getApplicationContext());
        Intent intent = getIntent();
        if (workoutMS.haveNotCanceledWorkout()) {
            // The flag defaults to true, so a start without it shows NotCanceledWorkoutActivity,
            // which gets the requested workout id; -1 stands in when none was passed.
            if (intent.getBooleanExtra("have_not_finally_info", true)) {
                Intent notCanceledIntent = new Intent(getApplicationContext(), NotCanceledWorkoutActivity.class);
                notCanceledIntent.putExtra("workout_id_param", intent.getIntExtra("workout_id_param", -1));
                startActivity(notCanceledIntent);
                return false;
            }
            // Only reads the saved workout from disk when the service has none in memory.
            if (workoutMS.getWorkoutHelper() == null && !workoutMS.restoreSavedWorkout()) {
                Toast.makeText(getApplicationContext(), R.string.error_restore_workout, Toast.LENGTH_LONG).show();
                return false;
            }
            statisticsMS.fillWorkoutHelper(workoutMS.getWorkoutHelper(), location);
            return true;
        }
        // A missing workout_id_param turns into -1, passed to getWorkoutById as is.
        IWorkout workout = programMS.getWorkoutById(intent.getIntExtra("workout_id_param", -1), location);
        // The exercises are filled with template sets according to the past-template setting and
        // the default rest time.
        Map<WorkoutExercise, List<Set>> exercises = programMS.getFilledWorkoutExercises(workout,
                lContext.isEnablePastTemplateSet(), lContext.getDefaultSetResttime(), location);
        if (exercises == null) {
            Toast.makeText(getApplicationContext(), R.string.workout_without_sets, Toast.LENGTH_LONG).show();
            return false;
        }
        // The statistic is created first because startNewWorkout needs its id; the long id is cast
        // to int.
        int workoutStatisticId = (int) statisticsMS.createWorkoutStatistic(new Date(), workout, "", 0);
        workoutMS.startNewWorkout(exercises, workout, workoutStatisticId);
        // Notes are filled after startNewWorkout, when the service holds the new workout helper.
        statisticsMS.fillWorkoutExerciseNotes(workoutMS.getWorkoutHelper());
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragments' views exist from onStart on.
        setFragment.currentSet();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.running_workout_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each menu item hands its work to the set fragment; ids not listed, home among them, go only
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addSetItem:
                setFragment.addApproach();
                break;
            case R.id.skipSetItem:
                setFragment.skipSet();
                break;
            case R.id.skipExerciseItem:
                setFragment.skipExercise();
                break;
            case R.id.noteItem:
                GetTextDialog noteDialog = GetTextDialog.getInstance();
                noteDialog.setListener(new GetTextDialog.GetTextListener() {
                    @Override
                    public void setTextValue(String value) {
                        // The note typed in the dialog is saved for the current exercise by the
                        // set fragment.
                        setFragment.saveWorkoutExerciseNote(value);
                    }
                });
                noteDialog.show(getSupportFragmentManager(), "note_dialog");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With the difficult-exit setting on, back only shows a confirmation; the screen then
        // closes in successConfirm.
        if (lContext.isEnableDifficultSuccessTrainingExit()) {
            showConfirmation(R.string.workout_exit_confirmation, EXIT_REQUEST);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void successConfirm(int reqCode) {
        ((DifficultConfiramationFragment) getSupportFragmentManager().findFragmentByTag("confirmation")).dismiss();
        // FINISH_REQUEST saves the workout; any other code, EXIT_REQUEST included, just closes the
        // screen.
        if (reqCode == FINISH_REQUEST) {
            saveWorkout();
        } else {
            finish();
        }
    }

    private void showConfirmation(int titleId, int reqCode) {
        DifficultConfiramationFragment confirmation = DifficultConfiramationFragment.getInstance(getString(titleId), reqCode);
        confirmation.setListener(this);
        confirmation.show(getSupportFragmentManager(), "confirmation");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped exercise becomes the shown one, the navigation buttons are rebuilt for it,
        // and the list is refreshed without reselecting a row.
        setFragment.showWorkoutExercise((WorkoutExercise) parent.getItemAtPosition(position), true);
        setFragment.makeNavigationButtons();
        refreshExercisesFragment(false);
    }

    /**
     * Both buttons are looked up in the layout on each call.
     */
    public ToggleButton getTimerButton() {
        return (ToggleButton) findViewById(R.id.timer_on_btn);
    }

    public ToggleButton getStopwatchButton() {
        return (ToggleButton) findViewById(R.id.chronometer_btn);
    }

    public void onTimerClick(View v) {
        setFragment.onClickTimer();
    }

    public void onStopwatchClick(View v) {
        // The checked state after the tap decides: checked starts the stopwatch from the current
        // elapsed-realtime clock, unchecked stops it.
        if (getStopwatchButton().isChecked()) {
            setFragment.startChronometr(SystemClock.elapsedRealtime());
        } else {
            setFragment.stopChronometr();
        }
    }

    public void enterValueClick(View view) {
        // Only input mode 0 opens the number dialog; any other mode leaves the tap without effect.
        switch (lContext.getNumberInputMode()) {
            case 0:
                // Kept so selectedValue knows where to write the value the dialog returns.
                currentEditTextForEnter = (EditText) view;
                String valueS = currentEditTextForEnter.getText().toString();
                // An empty field counts as 0.
                double value = 0;
                if (!StringUtils.isEmpty(valueS)) {
                    value = Double.parseDouble(valueS);
                }
                int intValue = (int) value;
                // The fraction becomes hundredths, with 0.005 added so binary rounding does not
                // lose one: 2.07 gives intValue 2 and doubleValue 7, where 0.07 alone stored as
                // 0.0699… would give 6.
                int doubleValue = (int) ((value - intValue + 0.005) * 100);
                // The field's tag must be the MeasureValueHolder set by the set fragment; its
                // measure name titles the dialog.
                WorkoutSetFragment.MeasureValueHolder vh = (WorkoutSetFragment.MeasureValueHolder) view.getTag();
                NumericEnterDialogFragment numericEnterDialogFragment = NumericEnterDialogFragment
                        .getInstance(vh.getMeasure().getName(), intValue, doubleValue);
                numericEnterDialogFragment.setListener(this);
                numericEnterDialogFragment.show(getSupportFragmentManager(), "numeric_dialog");
                break;
        }
    }

    @Override
    public void selectedValue(String value) {
        // Relies on enterValueClick having set currentEditTextForEnter before the dialog was
        // shown.
        currentEditTextForEnter.setText(value);
    }

    public void refreshExercisesFragment(boolean needReselect) {
        exercisesFragment.refresh(needReselect);
    }

    public void showExerciseStatistics(WorkoutExercise workoutExercise) {
        // The dialog gets the current workout's statistic id with the exercise.
        ExerciseStatisticsFragment.getInstance(workoutMS.getSavedWorkoutStatisticId(), workoutExercise)
                .show(getSupportFragmentManager(), "exercise_statistics");
    }

    public void finishWorkout() {
        // Same guard as onBackPressed, but its request code leads to saving in successConfirm.
        if (lContext.isEnableDifficultSuccessTrainingExit()) {
            showConfirmation(R.string.workout_finish_confirmation, FINISH_REQUEST);
        } else {
            saveWorkout();
        }
    }

    /**
     * The statistic ends now and lasts as long as the workout was run; the workout is then closed
     * and its statistic shown.
     */
    private void saveWorkout() {
        // The rest alarm is cancelled first so it cannot fire for a workout that is being closed.
        stopAlarm();
        // The duration is brought up to date before it is read.
        workoutMS.actualizeDuration();
        int workoutStatisticId = workoutMS.getSavedWorkoutStatisticId();
        long duration = workoutMS.getWorkoutHelper().getDuration();
        // The start date is set to now minus the run duration, and the same duration, cast to int,
        // is passed to updateWorkoutStatisticEndDate.
        statisticsMS.updateWorkoutStatisticStartDate(workoutStatisticId, new Date(System.currentTimeMillis() - duration));
        statisticsMS.updateWorkoutStatisticEndDate(workoutStatisticId, (int) duration);
        // The id and duration are already in local variables, so nothing after this call reads the
        // service's workout.
        workoutMS.destroy();
        Intent statisticIntent = new Intent(getApplicationContext(), WorkoutStatisticActivity.class);
        statisticIntent.putExtra(WorkoutStatisticActivity.CURRENT_WORKOUT_STATISTIC_ID_PARAM, workoutStatisticId);
        statisticIntent.putExtra(WorkoutStatisticActivity.FROM_PARAM, WorkoutStatisticActivity.WORKOUT);
        startActivity(statisticIntent);
        finish();
    }

    /**
     * The rest ends in AlarmReceiver, which runs the set fragment's timerAction even when this
     * screen is gone.
     */
    public void setAlarm(Integer seconds) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // seconds must not be null; multiplying by 1000L keeps the sum in long. With 90 the alarm
        // fires 90000 ms after now on the elapsed-realtime clock, which counts sleep and wakes the
        // device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, alarmIntent());
    }

    public void stopAlarm() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
    }

    /**
     * The same request code 0 and the same Intent each time make the PendingIntents equal, so a
     * new setAlarm replaces a pending alarm and stopAlarm finds it.
     */
    private PendingIntent alarmIntent() {
        return PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(getApplicationContext(), AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Static so the system can create it on its own when the alarm fires, with no activity
     * instance needed.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WorkoutSetFragment.getInstance().timerAction();
        }
    }
}
