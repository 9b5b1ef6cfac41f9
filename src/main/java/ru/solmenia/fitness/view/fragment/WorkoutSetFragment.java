/*
 * Runs one step of a gym workout on screen: it shows the measures of the current set as editable
 * rows and moves forward and back through sets and exercises through WorkoutManagementService and
 * its workout helper. It also runs a pause timer, either counting up on a Chronometer or counting
 * down on a CountDownTimer, and a stopwatch whose elapsed time is written into a duration measure.
 * Edits flow from each row's EditText through a MeasureValueHolder's TextWatcher into the holder's
 * value. saveSet copies those values to the service and hands them to a background thread that
 * writes statistics and program updates, while other threads load last-workout values and save
 * notes and post UI changes back with runOnUiThread. The hosting activity is cast to
 * WorkoutActivity throughout, and its timer and stopwatch buttons are shown, enabled and checked
 * from here, with open-timer state carried across recreation by onSaveInstanceState and
 * onCreateView.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.Set;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.fragment.commons.InfoDialog;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.Utils;

/**
 * The fragment is its own listener for the next and back buttons, for the chronometer's ticks and
 * for the alarm toggle, so one object handles navigation, pause warnings and the alarm setting.
 */
public class WorkoutSetFragment extends Fragment implements View.OnClickListener,
        Chronometer.OnChronometerTickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Used as the fragment-manager tag when the dialog with the last workout's note is shown.
     */
    public static final String LAST_WORKOUT_EXERCISE_NOTE = "last_workout_exercise_note";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads back; each pair of write
     * and read must use the same key.
     */
    private static final String CHRONOMETER_IS_OPEN_PARAM = "chronometer_is_open";
    private static final String IS_TIMER_PARAM = "is_timer";
    private static final String CHRONOMETER_BASE_PARAM = "chronometer_base";
    private static final String REVERSE_CHRONOMETER_VALUE_PARAM = "reverse_chronometer_value";
    private static final String CURRENT_PAUSE_PARAM = "current_pause";
    private static final String CURRENT_SET_INDEX_PARAM = "current_set_index";
    private static final String CURRENT_WORKOUT_EXERCISE_PARAM = "current_workout_exercise";

    /**
     * Holds the one instance that getInstance hands out, so every caller gets the same fragment
     * object once it has been created.
     */
    private static WorkoutSetFragment fragment;

    private ProgramManagementService programMS;
    private StatisticsManagementService statisticsMS;
    private WorkoutManagementService workoutMS;

    private LocalContext lContext;
    private FactoryService factory;

    private Button nextBtn;
    private Button backBtn;
    private LayoutInflater inflater;
    /**
     * Pause length in seconds, taken from the row whose measure id is 2 and kept current by that
     * row's TextWatcher. It is null when the shown set has no such row, and clear() resets it
     * before each new set is drawn.
     */
    private Integer currentPause;
    /**
     * Duration measure of the shown set, meaning a measure with id 3 or 4. If a set has several,
     * the last one met while building rows wins, and the stopwatch result goes into it.
     */
    private Measure currentDurationMeasure;
    /**
     * Serves both the count-up pause timer and the stopwatch. While a count-up pause runs, its tag
     * holds the pause length in seconds; otherwise the tag is null.
     */
    private Chronometer timer;
    /**
     * Its visibility is the open/closed flag for any timer: onSaveInstanceState treats VISIBLE as
     * "a timer is open".
     */
    private RelativeLayout chronometerWrapper;
    private ToggleButton alarmBtn;

    private TextView lastWorkoutExerciseNoteTV;
    private TextView exerciseNameTV;
    private TextView exerciseSetTV;
    private TextView stretchTV;
    private TextView workoutExerciseNoteLabelTV;
    private TextView pauseValueTV;
    /**
     * Active countdown for the reverse pause timer; it stays null until the first countdown and is
     * set back to null in onDestroy.
     */
    private CountDownTimer reverseTimer;
    /**
     * Shows the remaining seconds as a plain integer string, which onClickTimer and
     * onSaveInstanceState parse back. Its tag holds the full pause length.
     */
    private TextView reverseTimerTV;
    private View noteContent;

    /**
     * Stays null unless vibration was enabled in settings when onCreate ran, and every vibrate
     * call checks for null first.
     */
    private Vibrator vibrator;
    private LinearLayout measuresPanel;
    /**
     * Prepared in onCreate from the configured or bundled sound. timerAction starts this player at
     * the end of a pause and pretimerAction starts the other one for the warnings.
     */
    private final MediaPlayer mediaPlayerForPause = new MediaPlayer();
    private final MediaPlayer mediaPlayerForPrePause = new MediaPlayer();
    int dot = 200;      // Length of a Morse Code "dot" in milliseconds
    int dash = 500;     // Length of a Morse Code "dash" in milliseconds
    int short_gap = 200;    // Length of Gap Between dots/dashes
    int medium_gap = 500;   // Length of Gap Between Letters
    int long_gap = 1000;    // Length of Gap Between Words
    /**
     * Android vibration pattern: the first entry is the delay, then entries alternate between
     * vibrating and silent milliseconds. Here that is 1000 ms of dots, a 500 ms gap, 1900 ms of
     * dashes and gaps and a final silent 1000 ms, about 4.4 s played once.
     */
    long[] patternVibroPause = {
            0,  // Start immediately
            dot, short_gap, dot, short_gap, dot,    // s
            medium_gap,
            dash, short_gap, dash, short_gap, dash, // o
            long_gap
    };
    /**
     * No delay, then a single one-second vibration, used for the 10- and 5-second warnings.
     */
    long[] patternVibroPrePause = {
            0,  // Start immediately
            long_gap
    };
    /**
     * True while the open timer is a pause timer, whether counting up or down, and false for the
     * stopwatch. The tick listener only sends warnings when it is true, and it is saved with the
     * instance state.
     */
    private boolean isTimer = false;
    /**
     * The set index and exercise are captured when a pause timer opens, so the step after the
     * pause is computed from the set the pause started on rather than from whatever set is shown
     * by then.
     */
    private int currentSetIndex;
    private WorkoutExercise currentWorkoutExercise;
    /**
     * The set currently drawn in measuresPanel. LastWorkoutStatisticFiller compares against it and
     * drops results for a set that is no longer on screen.
     */
    private Set shownSet;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static WorkoutSetFragment getInstance() {
        if (fragment != null) {
            return fragment;
        } else {
            synchronized (WorkoutSetFragment.class) {
                fragment = new WorkoutSetFragment();
                return fragment;
            }
        }
    }

    /**
     * The service appends a set to the current exercise. The label is then redrawn with a
     * one-based index and the new count, and the navigation buttons are rebuilt because a next set
     * may now exist.
     */
    public void addApproach() {
        workoutMS.addSetToCurrentExercise();

        exerciseSetTV.setText(getString(R.string.training_approach_title,
                workoutMS.getWorkoutHelper().getCurrentExerciseSet() + 1,
                workoutMS.getWorkoutHelper().getCurrentApproachesCount()));

        makeNavigationButtons();
    }

    /**
     * True only when the activity's timer button is both visible and checked.
     */
    public boolean alarmIsRun() {
        return (((WorkoutActivity) getActivity())).getTimerButton().getVisibility() == View.VISIBLE && ((WorkoutActivity) getActivity())
                .getTimerButton().isChecked();
    }

    /**
     * Redraws the set the service already points at without moving. clear() runs first so that
     * showSet works out the pause and duration measures again from this set alone.
     */
    public void currentSet() {
        clear();

        showCurrentSet();

        makeNavigationButtons();
    }

    public WorkoutExercise getCurrentWorkoutExercise() {
        return currentWorkoutExercise;
    }

    /**
     * Returns the pause length stored on the chronometer; it is null when no count-up pause is
     * running, because closeTimer clears the tag.
     */
    public Integer getPauseForTimer() {
        return (Integer) timer.getTag();
    }

    public void makeNavigationButtons() {
        makeNextBtn();
        makeBackBtn();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the toggle in the local settings; timerAction and pretimerAction read
        // isApproachAlarmON to decide whether to play their sounds.
        lContext.setApproachAlarm(isChecked);
    }

    @Override
    public void onChronometerTick(Chronometer timer) {
        // The tag is set only by showTimer, so stopwatch ticks and ticks after closeTimer never
        // send warnings.
        Integer pauseForTimer = (Integer) timer.getTag();
        if (isTimer && pauseForTimer != null) {
            // Whole seconds elapsed since the base; integer division drops the fraction, so 59.9 s
            // counts as 59.
            long time = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
            // Fires when exactly 10 and exactly 5 seconds of the pause remain, for example at 50
            // and 55 seconds for a 60-second pause.
            if (time == pauseForTimer - 10 || time == pauseForTimer - 5) {
                pretimerAction();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The shown set's values are saved before moving, because nextApproach and
        // previousApproach rebuild measuresPanel and saveSet reads its values from those rows.
        switch (v.getId()) {
            case R.id.next_btn:
                saveSet();
                nextApproach();
                break;
            case R.id.back_btn:
                saveSet();
                previousApproach();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the activity's timer button is toggled. If it is now checked, a pause timer
     * starts: a countdown from the full pause, or a count-up from now, with an alarm set through
     * the activity. If it is unchecked, the pause was ended early: the time actually rested is
     * written into the pause row, the timer closes, and the same auto-advance as timerAction may
     * follow.
     */
    public void onClickTimer() {
        if (((WorkoutActivity) getActivity()).getTimerButton().isChecked()) {
            if (lContext.timerIsReverse()) {
                showReverseTimer(currentPause, true);
            } else {
                showTimer(SystemClock.elapsedRealtime(), true);
            }
        } else {
            long period;
            if (lContext.timerIsReverse()) {
                // The tag holds the full pause and the text holds the seconds left, so a 90-second
                // pause stopped at 30 records 60 seconds rested.
                int time = (Integer) reverseTimerTV.getTag();
                int pause = Integer.parseInt(reverseTimerTV.getText().toString());
                period = time - pause;
            } else {
                // For the count-up timer, the rested time is simply the elapsed whole seconds.
                period = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
            }
            for (int i = 0; i < measuresPanel.getChildCount(); ++i) {
                View view = measuresPanel.getChildAt(i);
                if (view instanceof TableRow) {
                    TableRow measure = (TableRow) view;
                    EditText valueT = (EditText) measure.getChildAt(1);
                    MeasureValueHolder vh = (MeasureValueHolder) valueT.getTag();
                    // Only the pause row, measure id 2, gets the rested time. setText also fires
                    // the row's TextWatcher, which updates the holder's value and currentPause,
                    // and the set's own measure map is updated directly as well.
                    if (vh.measure.getId().equals(2)) {
                        valueT.setText("" + period);

                        Set approach = workoutMS.getWorkoutHelper().getCurrentSet();
                        Map<Measure, Double> measures = approach.getExerciseMeasures().get(vh.getItem());
                        measures.put(vh.measure, (double) period);
                    }
                }
            }
            ((WorkoutActivity) getActivity()).stopAlarm();
            // The alarm is stopped first and then the timer closed, so neither the activity's
            // alarm nor the countdown keeps running after the early stop.
            closeTimer();
            ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(true);
            // When the timer-action setting equals "1", the shown set is saved and the fragment
            // moves on by itself instead of waiting for the next button.
            if (lContext.getTimerAction().equals("1")) {
                saveSet();
                clear();
                // The end-of-workout test uses the exercise and index captured when the pause
                // started. The workout finishes only when there is neither a later set in that
                // exercise nor another exercise.
                if (!workoutMS.getWorkoutHelper().haveNextSet(currentWorkoutExercise, currentSetIndex) &&
                        !workoutMS.getWorkoutHelper().haveNextExercise()) {
                    ((WorkoutActivity) getActivity()).finishWorkout();
                } else {
                    // Shows the set after the captured index and then refreshes every label that
                    // depends on the current exercise.
                    showSet(workoutMS.getNextSet(currentWorkoutExercise, currentSetIndex));
                    showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
                    showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
                    String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
                    showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
                    makeNavigationButtons();
                }
            }
        }
    }

    /**
     * Dismisses any open timer or stopwatch without recording a value. It then puts both activity
     * buttons back to unchecked and enabled and re-enables next and back, which startChronometr
     * had disabled.
     */
    public void onCloseTimer() {
        closeTimer();
        ((WorkoutActivity) getActivity()).getTimerButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getTimerButton().setEnabled(true);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(true);
        nextBtn.setEnabled(true);
        backBtn.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services come from the shared factory, except workoutMS, which has its own
        // getInstance taking the context.
        factory = FactoryService.getInstance(getActivity().getApplicationContext());
        lContext = factory.getContext();
        programMS = factory.getProgramMS();
        statisticsMS = factory.getStatisticsMS();
        workoutMS = WorkoutManagementService.getInstance(getContext());

        // загружаем мелодию для таймера
        String ringtonePath = lContext.getPauseMusicPath();
        // With no custom sound path in settings, the file named here in the app's files directory
        // is used if it exists; otherwise the configured path is parsed as a URI. Any failure is
        // only printed and leaves the player unprepared.
        if (StringUtils.isEmpty(ringtonePath)) {
            File ringtone = new File(getActivity().getFilesDir() + File.separator + "gudok.mp3");
            if (ringtone.exists()) {
                try {
                    mediaPlayerForPause.setDataSource(ringtone.getAbsolutePath());
                    mediaPlayerForPause.prepare();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Uri ringtoneUri = Uri.parse(ringtonePath);
            try {
                mediaPlayerForPause.setDataSource(getActivity().getApplicationContext(), ringtoneUri);
                mediaPlayerForPause.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Whenever a seek on this player completes, the player is paused rather than left playing.
        mediaPlayerForPause.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.pause();
            }
        });

        // The warning sound has no bundled fallback; it is loaded only when a path is configured.
        String prePauseRingtonPath = lContext.getPrePauseMusicPath();
        if (!StringUtils.isEmpty(prePauseRingtonPath)) {
            Uri ringtoneUri = Uri.parse(prePauseRingtonPath);
            try {
                mediaPlayerForPrePause.setDataSource(getActivity().getApplicationContext(), ringtoneUri);
                mediaPlayerForPrePause.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mediaPlayerForPrePause.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.pause();
            }
        });

        // The vibrator is fetched only when vibration is enabled, which is why the rest of the
        // code treats null as "do not vibrate".
        if (lContext.vibroIsEnabled()) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is kept because showSet inflates the measure rows long after this method
        // has returned.
        this.inflater = inflater;

        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.workout_set_fragment_layout, container, false);

        exerciseNameTV = (TextView) layout.findViewById(R.id.gym_title);
        stretchTV = (TextView) layout.findViewById(R.id.stretch_approach);
        workoutExerciseNoteLabelTV = (TextView) layout.findViewById(R.id.workout_exercise_note_label);
        // Tapping the note label opens a dialog with the last workout's note as showSet placed it
        // in lastWorkoutExerciseNoteTV; nothing opens when that text is empty.
        workoutExerciseNoteLabelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = lastWorkoutExerciseNoteTV.getText().toString();
                if (!StringUtils.isEmpty(note)) {
                    InfoDialog infoDialog = InfoDialog.getInstanse(getString(R.string.last_workout_exercise_note_title), note);
                    infoDialog.show(getFragmentManager(), LAST_WORKOUT_EXERCISE_NOTE);
                }
            }
        });
        exerciseSetTV = (TextView) layout.findViewById(R.id.gym_approach);
        // The rows added here are TableRows whose child 1 is an EditText tagged with a
        // MeasureValueHolder. saveSet, fillDurationMeasureField, onClickTimer and
        // LastWorkoutStatisticFiller all depend on that layout.
        measuresPanel = (TableLayout) layout.findViewById(R.id.measures_panel);

        nextBtn = (Button) layout.findViewById(R.id.next_btn);
        ViewUtils.setBlueBackground(nextBtn, getActivity());
        nextBtn.setOnClickListener(this);

        backBtn = (Button) layout.findViewById(R.id.back_btn);
        ViewUtils.setBlueBackground(backBtn, getActivity());
        backBtn.setOnClickListener(this);

        timer = (Chronometer) layout.findViewById(R.id.chronometer);
        timer.setOnChronometerTickListener(this);
        reverseTimerTV = (TextView) layout.findViewById(R.id.reverseChronometer);
        pauseValueTV = (TextView) layout.findViewById(R.id.pauseValue);
        chronometerWrapper = (RelativeLayout) layout.findViewById(R.id.chronometer_wrapper);
        // The checked state is set from settings before the listener is attached, so this initial
        // setChecked does not write the same value back through onCheckedChanged.
        alarmBtn = (ToggleButton) layout.findViewById(R.id.alarm_btn);
        alarmBtn.setChecked(lContext.isApproachAlarmON());
        alarmBtn.setOnCheckedChangeListener(this);

        noteContent = layout.findViewById(R.id.noteContent);
        lastWorkoutExerciseNoteTV = (TextView) layout.findViewById(R.id.last_workout_exercise_note);

        ViewUtils.setGreenBackground(layout.findViewById(R.id.timer_on_btn), getActivity());
        ViewUtils.setGreenBackground(layout.findViewById(R.id.chronometer_btn), getActivity());

        // State is restored only when a timer was open at save time. A pause timer gets back its
        // captured set index and exercise and reopens without setting a new alarm. The stopwatch
        // resumes from its saved base, so elapsed time keeps counting across recreation.
        if (savedInstanceState != null) {
            boolean chronometerIsShown = savedInstanceState.getBoolean(CHRONOMETER_IS_OPEN_PARAM, false);
            if (chronometerIsShown) {
                // If the base is missing, the current time is used, which means zero elapsed.
                long timerBase = savedInstanceState.getLong(CHRONOMETER_BASE_PARAM, SystemClock.elapsedRealtime());
                boolean isTimer = savedInstanceState.getBoolean(IS_TIMER_PARAM, false);
                int revTimerValue = savedInstanceState.getInt(REVERSE_CHRONOMETER_VALUE_PARAM, -1);
                if (isTimer) {
                    // getInt returns 0 when no pause was saved, and the show methods then show the
                    // empty-time toast instead of opening a timer.
                    currentPause = savedInstanceState.getInt(CURRENT_PAUSE_PARAM);
                    currentSetIndex = savedInstanceState.getInt(CURRENT_SET_INDEX_PARAM);
                    currentWorkoutExercise = (WorkoutExercise) savedInstanceState.getSerializable(CURRENT_WORKOUT_EXERCISE_PARAM);
                    // The countdown or count-up variant is chosen from the current setting, not
                    // from anything saved in the bundle.
                    if (lContext.timerIsReverse()) {
                        // -1 marks that no countdown value was saved, in which case no reverse
                        // timer is reopened.
                        if (revTimerValue != -1) {
                            showReverseTimer(revTimerValue, false);
                        }
                    } else {
                        // Passing the saved base makes the count-up continue from where it was
                        // rather than restart from zero.
                        showTimer(timerBase, false);
                    }
                } else {
                    // A restored stopwatch runs through the same path as a new one, so the
                    // navigation and timer buttons are disabled again.
                    startChronometr(timerBase);
                }
            }
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops its ticks from updating views and playing warnings once
        // the fragment is destroyed.
        if (reverseTimer != null) {
            reverseTimer.cancel();
            reverseTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrapper visibility is the only sign used to decide whether timer details are saved at
        // all.
        boolean chronometerIsShown = chronometerWrapper.getVisibility() == View.VISIBLE;
        outState.putBoolean(CHRONOMETER_IS_OPEN_PARAM, chronometerIsShown);
        if (chronometerIsShown) {
            outState.putBoolean(IS_TIMER_PARAM, isTimer);
            outState.putLong(CHRONOMETER_BASE_PARAM, timer.getBase());
            // The seconds left are read back from the countdown's text and become the starting
            // point of the countdown after restore.
            if (reverseTimer != null) {
                outState.putInt(REVERSE_CHRONOMETER_VALUE_PARAM, Integer.parseInt(reverseTimerTV.getText().toString()));
            }
            if (isTimer) {
                if (currentPause != null) {
                    outState.putInt(CURRENT_PAUSE_PARAM, currentPause);
                }
                outState.putInt(CURRENT_SET_INDEX_PARAM, currentSetIndex);
                outState.putSerializable(CURRENT_WORKOUT_EXERCISE_PARAM, currentWorkoutExercise);
            }
        }
    }

    /**
     * For each measure row, the holder's current value is pushed into the workout service and a
     * snapshot record is built. All records then go to one background StatisticSaver thread, so
     * database writes stay off the UI thread.
     */
    public void saveSet() {
        List<MeasureValueForSaving> set = new ArrayList<MeasureValueForSaving>();
        for (int i = 0; i < measuresPanel.getChildCount(); ++i) {
            View row = measuresPanel.getChildAt(i);
            if (row instanceof TableRow) {
                TableRow measure = (TableRow) row;
                EditText valueT = (EditText) measure.getChildAt(1);
                MeasureValueHolder vh = (MeasureValueHolder) valueT.getTag();
                workoutMS.saveValue(vh.item, vh.measure, vh.value);
                MeasureValueForSaving mv = new MeasureValueForSaving();
                // The set index is read now, on the UI thread, because navigation right after this
                // call changes it. It is zero-based, and StatisticSaver adds 1.
                mv.set = workoutMS.getWorkoutHelper().getCurrentExerciseSet();
                mv.workoutExerciseItem = vh.item;
                mv.measure = vh.measure;
                mv.value = vh.value;
                set.add(mv);
            }
        }
        // The stretch flag, the stretch-saving setting and the statistic id are also read before
        // the thread starts, for the same reason.
        new StatisticSaver(set, workoutMS.getWorkoutHelper().currentSetIsStretch(), lContext.enableStretchSaveStatistics(),
                workoutMS.getWorkoutHelper().getWorkoutStatisticId()).start();
    }

    /**
     * Leading and trailing spaces are trimmed and blank notes are ignored. A non-blank note is
     * saved on a background thread against the current exercise and workout statistic.
     */
    public void saveWorkoutExerciseNote(String note) {
        String s = note.trim();
        if (!StringUtils.isEmpty(s)) {
            new WorkoutExerciseNoteSaver(workoutMS.getWorkoutHelper().getWorkoutStatisticId(), workoutMS.getWorkoutHelper().getCurrentWorkoutExercise(), s).start();
        }
    }

    /**
     * Jumps to the given exercise, first saving the shown set when asked to. -1 is passed as the
     * preceding set index, in the same form timerAction uses with a real index.
     */
    public void showWorkoutExercise(WorkoutExercise workoutExercise, boolean needSaveStatistic) {
        if (needSaveStatistic) {
            saveSet();
        }
        clear();

        showSet(workoutMS.getNextSet(workoutExercise, -1));
        showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
        String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
    }

    /**
     * Stops the alarm, resets the activity's buttons and the navigation buttons, and closes any
     * timer. It then passes over the remaining sets of the current exercise; nothing shown on
     * screen is saved first.
     */
    public void skipExercise() {
        ((WorkoutActivity) getActivity()).stopAlarm();
        ((WorkoutActivity) getActivity()).getTimerButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getTimerButton().setEnabled(true);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(true);
        nextBtn.setEnabled(true);
        backBtn.setEnabled(true);
        closeTimer();
        showNextExercise();
    }

    /**
     * Performs the same reset as skipExercise and then moves on by one set without saving the
     * shown values.
     */
    public void skipSet() {
        ((WorkoutActivity) getActivity()).stopAlarm();
        ((WorkoutActivity) getActivity()).getTimerButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getTimerButton().setEnabled(true);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setChecked(false);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(true);
        nextBtn.setEnabled(true);
        backBtn.setEnabled(true);
        closeTimer();
        nextApproach();
    }

    /*
     * Вспомогательные методы
     */

    public void startChronometr(long timerBase) {
        // isTimer false marks the open timer as a stopwatch, so ticks send no warnings. The timer
        // button and both navigation buttons are disabled so the set cannot change while it runs,
        // and stopChronometr or onCloseTimer enable them again.
        isTimer = false;
        openTimer(timerBase);
        if (((WorkoutActivity) getActivity()).getTimerButton() != null) {
            ((WorkoutActivity) getActivity()).getTimerButton().setEnabled(false);
        }
        alarmBtn.setVisibility(View.INVISIBLE);
        pauseValueTV.setVisibility(View.GONE);
        nextBtn.setEnabled(false);
        backBtn.setEnabled(false);
    }


    /**
     * Ends the stopwatch and records the elapsed time in the duration row. Integer division
     * truncates, so 150000 ms becomes 150 for measure 3 and 2 otherwise.
     */
    public void stopChronometr() {
        long time;
        // measure 3 is filled in seconds, any other duration measure in minutes
        if (currentDurationMeasure != null && currentDurationMeasure.getId().equals(3)) {
            // The elapsed time is measured against the chronometer base that openTimer set when
            // the stopwatch started.
            time = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
        } else {
            time = (SystemClock.elapsedRealtime() - timer.getBase()) / 60000;
        }
        fillDurationMeasureField(time);
        closeTimer();
        nextBtn.setEnabled(true);
        backBtn.setEnabled(true);
        ((WorkoutActivity) getActivity()).getTimerButton().setEnabled(true);
        ((WorkoutActivity) getActivity()).getStopwatchButton().setChecked(false);
    }

    /**
     * Performs the end-of-pause actions: the pause sound when the alarm is on, closing the timer,
     * the long vibration pattern, and resetting the activity's buttons. When the timer-action
     * setting equals "1", it then saves and moves to the set after the captured one, or finishes
     * the workout.
     */
    public void timerAction() {
        if (lContext.isApproachAlarmON()) {
            mediaPlayerForPause.start();
        }
        closeTimer();
        if (vibrator != null) {
            vibrator.vibrate(patternVibroPause, -1);
        }
        // When the fragment is no longer attached, getActivity returns null and only the sound and
        // vibration happen.
        WorkoutActivity wActivity = (WorkoutActivity) getActivity();
        if (wActivity != null) {
            wActivity.getStopwatchButton().setEnabled(true);
            wActivity.getTimerButton().setChecked(false);

            // The same auto-advance as in onClickTimer; this path also refreshes the activity's
            // exercise list.
            if (lContext.getTimerAction().equals("1")) {
                saveSet();
                clear();
                if (!workoutMS.getWorkoutHelper().haveNextSet(currentWorkoutExercise, currentSetIndex)
                        && !workoutMS.getWorkoutHelper().haveNextExercise()) {
                    wActivity.finishWorkout();
                } else {
                    showSet(workoutMS.getNextSet(currentWorkoutExercise, currentSetIndex));
                    showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
                    showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
                    String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
                    showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
                    makeNavigationButtons();
                    wActivity.refreshExercisesFragment(true);
                }
            }
        }
    }

    /**
     * showSet only assigns these two fields when it finds a matching measure. Without this reset,
     * values from the previous set would survive and keep the timer or stopwatch button visible
     * for a set without those measures.
     */
    private void clear() {
        currentPause = null;
        currentDurationMeasure = null;
    }

    /**
     * Hides the timer area, stops the chronometer and resets its base to now, and cancels any
     * countdown. The reverseTimer reference itself is kept.
     */
    private void closeTimer() {
        chronometerWrapper.setVisibility(View.GONE);
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        if (reverseTimer != null) {
            reverseTimer.cancel();
        }
        // Clearing both tags makes getPauseForTimer return null and stops the tick listener from
        // sending warnings after the timer is closed.
        timer.setTag(null);
        reverseTimerTV.setTag(null);
        pauseValueTV.setVisibility(View.GONE);
    }

    /**
     * Writes the value into every row whose measure equals currentDurationMeasure. Both the
     * EditText and the current set's measure map for that row's item are updated, and the text
     * change also updates the holder through its TextWatcher.
     */
    private void fillDurationMeasureField(Long time) {
        for (int i = 0; i < measuresPanel.getChildCount(); ++i) {
            View view = measuresPanel.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow measure = (TableRow) view;
                EditText valueT = (EditText) measure.getChildAt(1);
                MeasureValueHolder vh = (MeasureValueHolder) valueT.getTag();
                // Rows are matched with equals on Measure, so in a superset this can match a row
                // of more than one item.
                if (vh.measure.equals(currentDurationMeasure)) {
                    valueT.setText("" + time);

                    Set approach = workoutMS.getWorkoutHelper().getCurrentSet();
                    Map<Measure, Double> measures = approach.getExerciseMeasures().get(vh.getItem());
                    measures.put(vh.measure, time.doubleValue());
                }
            }
        }
    }

    /**
     * The label depends on whether the previous set belongs to another exercise. With no previous
     * set the button becomes INVISIBLE, so it keeps its place in the layout.
     */
    private void makeBackBtn() {
        backBtn.setEnabled(true);
        if (workoutMS.getWorkoutHelper().havePreviousSet() &&
                workoutMS.getWorkoutHelper().previousApproachIsNewGymnastic()) {
            backBtn.setText(R.string.back_gymnastic_btn);
            backBtn.setVisibility(View.VISIBLE);
        } else if (workoutMS.getWorkoutHelper().havePreviousSet()) {
            backBtn.setText(R.string.back_approach_btn);
            backBtn.setVisibility(View.VISIBLE);
        } else {
            // Hidden rather than disabled, so the row of buttons does not shift.
            backBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The next button always stays visible. It gets one of three labels: next exercise, next set,
     * or finish when no next set exists, and in the last case nextApproach ends the workout.
     */
    private void makeNextBtn() {
        nextBtn.setEnabled(true);
        if (workoutMS.getWorkoutHelper().haveNextSet() &&
                workoutMS.getWorkoutHelper().nextSetIsNewExercise()) {
            nextBtn.setText(R.string.next_gymnastic_btn);
        } else if (workoutMS.getWorkoutHelper().haveNextSet()) {
            nextBtn.setText(R.string.next_approach_btn);
        } else {
            // On this label a tap still goes through onClick, which saves the set and then
            // finishes the workout in nextApproach.
            nextBtn.setText(R.string.finish_training);
        }
    }

    /**
     * Either the next set is shown, with the navigation buttons and the activity's exercise list
     * refreshed, or the workout is finished when none remains.
     */
    private void nextApproach() {
        clear();

        if (workoutMS.getWorkoutHelper().haveNextSet()) {
            showNextSet();
            makeNavigationButtons();
            ((WorkoutActivity) getActivity()).refreshExercisesFragment(true);
        } else {
            ((WorkoutActivity) getActivity()).finishWorkout();
        }
    }

    /**
     * Starts a countdown of time seconds that ticks every 1000 ms, updating the text and sending
     * warnings at 10 and 5 seconds left. time is the full pause on a fresh start and the saved
     * seconds left after a restore.
     */
    private void openReverseTimer(Integer time) {
        reverseTimerTV.setText(time.toString());
        timer.setVisibility(View.GONE);
        pauseValueTV.setVisibility(View.VISIBLE);
        reverseTimerTV.setVisibility(View.VISIBLE);
        chronometerWrapper.setVisibility(View.VISIBLE);
        // The tag is the full pause rather than time, so after a restore onClickTimer still
        // subtracts from the whole pause when working out the time rested.
        reverseTimerTV.setTag(currentPause);
        // The countdown works in milliseconds, so the seconds are multiplied by 1000; 60 becomes
        // 60000 ms.
        reverseTimer = new CountDownTimer(time * 1000, 1000) {

            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 9800 ms shows as 9.
                long pause = millisUntilFinished / 1000;
                reverseTimerTV.setText("" + pause);
                // The same 10- and 5-second warnings that onChronometerTick gives for the count-up
                // timer.
                if (pause == 10 || pause == 5) {
                    pretimerAction();
                }
            }
        }.start();
    }

    /**
     * Shared by the count-up pause timer and the stopwatch; it shows the chronometer and hides the
     * countdown text.
     */
    private void openTimer(long timerBase) {
        // The base is set before start, so elapsed time counts from timerBase. That is now for a
        // fresh start and the saved base after a restore.
        timer.setBase(timerBase);
        timer.setVisibility(View.VISIBLE);
        pauseValueTV.setVisibility(View.VISIBLE);
        reverseTimerTV.setVisibility(View.GONE);
        chronometerWrapper.setVisibility(View.VISIBLE);
        timer.start();
    }

    /**
     * The warning plays the short sound only when the alarm toggle is on, and a one-second
     * vibration when a vibrator was obtained.
     */
    private void pretimerAction() {
        if (lContext.isApproachAlarmON()) {
            mediaPlayerForPrePause.start();
        }
        if (vibrator != null) {
            vibrator.vibrate(patternVibroPrePause, -1);
        }
    }

    /**
     * The navigation buttons and the exercise list are refreshed even when there is no previous
     * set.
     */
    private void previousApproach() {
        clear();

        if (workoutMS.getWorkoutHelper().havePreviousSet()) {
            showPreviousSet();
        }
        // The buttons are rebuilt against the service's new position, so the labels match the set
        // now shown.
        makeNavigationButtons();
        ((WorkoutActivity) getActivity()).refreshExercisesFragment(true);
    }

    private void printDebug(Object obj) {
    }

    /**
     * Shows the set the service currently points at; the three sibling methods differ only in
     * which set they ask the service for.
     */
    private void showCurrentSet() {
        showSet(workoutMS.getWorkoutHelper().getCurrentSet());
        showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
        String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
    }

    /**
     * A superset shows a fixed title instead of an exercise name. The null check skips the update
     * when the view has not been created.
     */
    private void showExerciseName(WorkoutExercise workoutExercise) {
        if (exerciseNameTV != null) {
            if (workoutExercise.isSuperset()) {
                exerciseNameTV.setText(R.string.superset_title);
            } else {
                exerciseNameTV.setText(workoutExercise.getName());
            }
        }
    }

    private void showHasWorkoutExerciseNote(boolean show) {
        if (show) {
            workoutExerciseNoteLabelTV.setVisibility(View.VISIBLE);
        } else {
            workoutExerciseNoteLabelTV.setVisibility(View.GONE);
        }
    }

    /**
     * Steps the service forward one set at a time until the next set would start a new exercise or
     * no set remains, then lets nextApproach move onto it. For example, from set 2 of 4 of
     * exercise A, sets 3 and 4 are passed over and the first set of B is shown, and none of them
     * are saved.
     */
    private void showNextExercise() {
        while (workoutMS.getWorkoutHelper().haveNextSet() &&
                !workoutMS.getWorkoutHelper().nextSetIsNewExercise()) {
            workoutMS.getNextSet();
        }

        // After the loop, nextApproach either shows the next exercise's first set or finishes the
        // workout.
        nextApproach();
    }

    /**
     * Asking the service for the next set also moves its position, so the labels below read the
     * exercise the new set belongs to.
     */
    private void showNextSet() {
        showSet(workoutMS.getNextSet());
        showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
        String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
    }

    private void showPreviousSet() {
        showSet(workoutMS.getPreviousSet());
        showExerciseName(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showStretchLabel(workoutMS.getWorkoutHelper().currentSetIsStretch());
        String note = workoutMS.getWorkoutHelper().getNote(workoutMS.getWorkoutHelper().getCurrentWorkoutExercise());
        showHasWorkoutExerciseNote(!StringUtils.isEmpty(note));
    }

    /**
     * A countdown opens only when the shown set has a positive pause; otherwise a toast is shown
     * and the activity's timer button is unchecked. setAlarm is false on restore, so no second
     * alarm is scheduled. The set index and exercise are captured for the auto-advance after the
     * pause.
     */
    private void showReverseTimer(int time, boolean setAlarm) {
        if (currentPause != null && currentPause > 0) {
            isTimer = true;
            if (setAlarm) {
                ((WorkoutActivity) getActivity()).setAlarm(currentPause);
            }
            // The total pause is shown next to the running value; seconds are converted to
            // milliseconds for the formatter.
            pauseValueTV.setText("/ " + Utils.millisToShortDHMSFor9API(currentPause * 1000));
            // The countdown starts from time, not from currentPause, so a restore resumes from the
            // seconds left.
            openReverseTimer(time);
            if (workoutMS.getWorkoutHelper() != null) {
                currentSetIndex = workoutMS.getWorkoutHelper().getCurrentExerciseSet();
                currentWorkoutExercise = workoutMS.getWorkoutHelper().getCurrentWorkoutExercise();
            }
            if (((WorkoutActivity) getActivity()).getStopwatchButton() != null) {
                ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(false);
            }
            alarmBtn.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getActivity(), R.string.value_for_time_is_null, Toast.LENGTH_LONG).show();
            if (((WorkoutActivity) getActivity()).getTimerButton() != null) {
                ((WorkoutActivity) getActivity()).getTimerButton().setChecked(false);
            }
        }
    }

    /**
     * Rebuilds measuresPanel from the set's measure map. A superset gets a name header for each
     * item followed by that item's rows, and any other set uses only its first item. It also
     * decides, from the measures found, whether the activity shows the timer and stopwatch
     * buttons, and then starts loading last-workout values.
     */
    private void showSet(Set set) {
        // The old rows are removed first, and currentPause and currentDurationMeasure are expected
        // to have been cleared by the caller.
        measuresPanel.removeAllViews();
        shownSet = set;

        WorkoutExercise workoutExercise = set.getWorkoutExercise();
        if (set.isSuperset()) {
            int index = 0;
            int count = workoutExercise.getItems().size();
            // Field ids are numbered 1001, 1002 and so on across all items in display order, which
            // lets nextFocusActionListener find the next field at id + 1.
            int editTextId = 1000;
            for (WorkoutExerciseItem item : workoutExercise.getItems()) {
                ++index;

                TextView exerciseNameTV = (TextView) inflater.inflate(
                        R.layout.exercise_name_for_multiple_gymnastic_approach, measuresPanel, false);
                exerciseNameTV.setText(item.getExercise().getName());
                measuresPanel.addView(exerciseNameTV, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Rows appear in the iteration order of this map's keySet.
                Map<Measure, Double> measures = set.getExerciseMeasures().get(item);
                for (Measure m : measures.keySet()) {
                    // для упражнений, входящих в суперсет, кроме последней пауза между подходами не используется
                    if (m.getId().equals(2) && index < count) {
                        continue;
                    }
                    TableRow measureRow = (TableRow) inflater.inflate(R.layout.measure_for_training,
                            measuresPanel, false);
                    TextView nameTV = (TextView) measureRow.findViewById(R.id.measure_name);
                    nameTV.setText(m.getName());

                    EditText valueT = new EditText(getActivity());
                    MeasureValueHolder vh = new MeasureValueHolder();
                    vh.measure = m;
                    vh.value = measures.get(m);
                    vh.item = item;
                    // The value is shown through Double.toString, so 12 appears as "12.0".
                    valueT.setText(vh.value.toString());
                    valueT.setTag(vh);

                    // ++ before use makes the first field 1001 and keeps the ids consecutive.
                    valueT.setId(++editTextId);
                    valueT.setOnEditorActionListener(nextFocusActionListener);
                    // Input mode 0 makes the field unfocusable, so values change only through the
                    // activity's enterValueClick. Any other mode allows keyboard editing.
                    if (lContext.getNumberInputMode() == 0) {
                        valueT.setFocusable(false);
                        valueT.setFocusableInTouchMode(false);
                    } else {
                        valueT.setFocusable(true);
                        valueT.setFocusableInTouchMode(true);
                    }

                    valueT.setEms(4);
                    valueT.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    valueT.setSelectAllOnFocus(true);
                    valueT.addTextChangedListener(vh.textWatcher);
                    valueT.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((WorkoutActivity) getActivity()).enterValueClick(v);
                        }
                    });
                    // The EditText is inserted at index 1, the position that every reader of the
                    // rows looks up with getChildAt(1).
                    measureRow.addView(valueT, 1);

                    TextView shortNameTV = (TextView) measureRow.findViewById(R.id.measure_short_name);
                    shortNameTV.setText(m.getShortName());
                    measuresPanel.addView(measureRow, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    // In a superset only the last item keeps its pause row, so the pause comes
                    // from that item.
                    if (m.getId().equals(2)) {
                        currentPause = vh.value.intValue();
                    }
                    // Measure ids 3 and 4 are the duration measures that the stopwatch fills.
                    if (m.getId().equals(4) || m.getId().equals(3)) {
                        currentDurationMeasure = m;
                    }
                }
            }
        } else {
            // A set that is not a superset shows only the exercise's first item.
            WorkoutExerciseItem item = workoutExercise.getItems().get(0);
            Map<Measure, Double> measures = set.getExerciseMeasures().get(item);
            int editTextId = 1000;
            for (Measure m : measures.keySet()) {
                // Inflated without a parent; the layout params are supplied at addView instead.
                TableRow measureRow = (TableRow) inflater.inflate(R.layout.measure_for_training, null);
                TextView nameTV = (TextView) measureRow.findViewById(R.id.measure_name);
                nameTV.setText(m.getName());

                EditText valueT = new EditText(getActivity());
                MeasureValueHolder vh = new MeasureValueHolder();
                vh.measure = m;
                vh.value = measures.get(m);
                vh.item = item;
                valueT.setText(vh.value.toString());
                valueT.setTag(vh);
                valueT.setId(++editTextId);
                valueT.setOnEditorActionListener(nextFocusActionListener);
                valueT.addTextChangedListener(vh.textWatcher);
                if (lContext.getNumberInputMode() == 0) {
                    valueT.setFocusable(false);
                    valueT.setFocusableInTouchMode(false);
                } else {
                    valueT.setFocusable(true);
                    valueT.setFocusableInTouchMode(true);
                }
                valueT.setEms(4);
                valueT.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                valueT.setSelectAllOnFocus(true);
                valueT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((WorkoutActivity) getActivity()).enterValueClick(v);
                    }
                });
                measureRow.addView(valueT, 1);

                TextView shortNameTV = (TextView) measureRow.findViewById(R.id.measure_short_name);
                shortNameTV.setText(m.getShortName());
                measuresPanel.addView(measureRow, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                if (m.getId().equals(2)) {
                    currentPause = vh.value.intValue();
                }
                if (m.getId().equals(4) || m.getId().equals(3)) {
                    currentDurationMeasure = m;
                }
            }
        }

        // The timer button is shown only when a pause measure was found, and the stopwatch button
        // only when a duration measure was found.
        if (currentPause == null) {
            ((WorkoutActivity) getActivity()).getTimerButton().setVisibility(View.INVISIBLE);
        } else {
            ((WorkoutActivity) getActivity()).getTimerButton().setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the button's space in the activity's layout.
        if (currentDurationMeasure == null) {
            ((WorkoutActivity) getActivity()).getStopwatchButton().setVisibility(View.INVISIBLE);
        } else {
            ((WorkoutActivity) getActivity()).getStopwatchButton().setVisibility(View.VISIBLE);
        }

        // The label takes the zero-based set index plus one and the number of sets: index 2 of 4
        // sets gives 3 and 4.
        exerciseSetTV.setText(getString(R.string.training_approach_title,
                workoutMS.getWorkoutHelper().getCurrentExerciseSet() + 1,
                workoutMS.getWorkoutHelper().getCurrentApproachesCount()));

        // An empty note hides noteContent and clears the text, so tapping the note label then
        // opens nothing.
        String note = workoutMS.getWorkoutHelper().getNote(workoutExercise);
        if (StringUtils.isEmpty(note)) {
            note = "";
            noteContent.setVisibility(View.GONE);
        } else {
            noteContent.setVisibility(View.VISIBLE);
        }
        lastWorkoutExerciseNoteTV.setText(note);

        // Last-workout values are not loaded for stretch sets. The set index handed over is
        // one-based, matching what StatisticSaver stores.
        if (!set.isStretch()) {
            new LastWorkoutStatisticFiller(set,
                    workoutMS.getWorkoutHelper().getCurrentExerciseSet() + 1, workoutMS.getWorkoutHelper().getWorkoutStatisticId()).start();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the label takes no space when the set is not a stretch.
     */
    private void showStretchLabel(boolean stretch) {
        if (stretch) {
            stretchTV.setVisibility(View.VISIBLE);
        } else {
            stretchTV.setVisibility(View.GONE);
        }
    }

    /**
     * Same contract as showReverseTimer, but counting up from timerBase on the chronometer.
     */
    private void showTimer(long timerBase, boolean setAlarm) {
        if (currentPause != null && currentPause > 0) {
            if (setAlarm) {
                ((WorkoutActivity) getActivity()).setAlarm(currentPause);
            }
            isTimer = true;
            // The tag carries the pause length, which onChronometerTick uses for its warnings and
            // getPauseForTimer returns.
            timer.setTag(currentPause);
            pauseValueTV.setText("/ " + Utils.millisToShortDHMSFor9API(currentPause * 1000));
            openTimer(timerBase);
            if (workoutMS.getWorkoutHelper() != null) {
                currentSetIndex = workoutMS.getWorkoutHelper().getCurrentExerciseSet();
                currentWorkoutExercise = workoutMS.getWorkoutHelper().getCurrentWorkoutExercise();
            }
            if (((WorkoutActivity) getActivity()).getStopwatchButton() != null) {
                ((WorkoutActivity) getActivity()).getStopwatchButton().setEnabled(false);
            }
            alarmBtn.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getActivity(), R.string.value_for_time_is_null, Toast.LENGTH_LONG).show();
            if (((WorkoutActivity) getActivity()).getTimerButton() != null) {
                ((WorkoutActivity) getActivity()).getTimerButton().setChecked(false);
            }
        }
    }

    /**
     * Background writer for one set's values, which it received as snapshots so it reads nothing
     * from the views.
     */
    private class StatisticSaver extends Thread {
        private final List<MeasureValueForSaving> approach;
        private final boolean stretch;
        private final boolean saveStretch;
        private final int trainingStatisticId;

        public StatisticSaver(List<MeasureValueForSaving> approach, boolean stretch, boolean saveStretch, int trainingStatisticId) {
            this.approach = approach;
            this.stretch = stretch;
            this.saveStretch = saveStretch;
            this.trainingStatisticId = trainingStatisticId;
        }


        @Override
        public void run() {
            for (MeasureValueForSaving mv : approach) {
                // Three cases: not stretch means the statistic is saved, and for measure id 1 the
                // program is updated too; stretch with stretch saving enabled is handled the same
                // way; stretch with saving disabled updates only the program value.
                if (!stretch || saveStretch) {
                    statisticsMS.saveSet(mv.workoutExerciseItem, mv.set + 1, mv.measure, mv.value, new Date(), trainingStatisticId);
                    // Only measure id 1 is also written back into the program when statistics are
                    // saved.
                    if (mv.measure.getId().equals(1)) {
                        programMS.updateSetMeasure(mv.workoutExerciseItem, mv.set + 1, mv.measure, mv.value);
                    }
                } else {
                    programMS.updateSetMeasure(mv.workoutExerciseItem, mv.set + 1, mv.measure, mv.value);
                }
            }
        }
    }

    /**
     * Loads the values recorded for the same set in an earlier workout and shows them beside the
     * current rows. It runs off the UI thread and posts one update per exercise item.
     */
    private class LastWorkoutStatisticFiller extends Thread {
        private Set set;
        private int setIndex;
        private int workoutStatisticId;

        public LastWorkoutStatisticFiller(Set set, int setIndex, int workoutStatisticId) {
            this.set = set;
            this.setIndex = setIndex;
            this.workoutStatisticId = workoutStatisticId;
            printDebug("Fill lastWorkoutStatisticSet. SetIndex: " + setIndex +
                    ", current WorkoutStatisticId: " + workoutStatisticId);
        }

        @Override
        public void run() {
            super.run();

            // The current statistic id is passed in, and a null or 0 result means there is nothing
            // to show.
            Integer lastWorkoutStatisticId = statisticsMS.getLastWorkoutStatisticId(set.getWorkoutExercise().getWorkout(),
                    workoutStatisticId);

            printDebug("LastWorkoutStatisticId: " + lastWorkoutStatisticId);

            // Each item of the set's exercise is looked up with the same one-based set index.
            if (lastWorkoutStatisticId != null && lastWorkoutStatisticId != 0) {
                final WorkoutExercise we = set.getWorkoutExercise();
                for (final WorkoutExerciseItem item : we.getItems()) {
                    final Map<Measure, Double> stat = statisticsMS.getWorkoutExerciseSetStatistic(item.getWorkoutExerciseId(),
                            lastWorkoutStatisticId, setIndex);
                    if (stat == null) {
                        // break ends the whole loop, so items after the first one without
                        // statistics are not looked up.
                        break;
                    }
                    printDebug(stat);
                    // The rows are walked on the UI thread, and only while an activity is attached
                    // and this set is still the one shown.
                    final Activity activity = getActivity();
                    // A detached fragment has no activity to post to, so the remaining items are
                    // dropped.
                    if (activity == null) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (shownSet != set) {
                                return;
                            }
                            for (final Measure m : stat.keySet()) {
                                for (int i = 0; i < measuresPanel.getChildCount(); ++i) {
                                    View row = measuresPanel.getChildAt(i);
                                    if (row instanceof TableRow) {
                                        TableRow measure = (TableRow) row;
                                        EditText valueT = (EditText) measure.getChildAt(1);
                                        MeasureValueHolder vh = (MeasureValueHolder) valueT.getTag();
                                        // A value goes into the row whose item has the same
                                        // workout exercise id and whose measure is equal to the
                                        // statistic's measure.
                                        if (item.getWorkoutExerciseId() == vh.item.getWorkoutExerciseId() &&
                                                m.equals(vh.measure)) {
                                            // The last_value view is looked up inside the row;
                                            // rows without it are skipped.
                                            final TextView lastValue = (TextView) measure.findViewById(R.id.last_value);
                                            if (lastValue != null) {
                                                lastValue.setText(stat.get(m).toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Snapshot of one row's value for StatisticSaver; set is the zero-based set index taken at
     * save time.
     */
    class MeasureValueForSaving {
        Measure measure;
        /**
         * Zero-based; StatisticSaver adds 1 before writing.
         */
        int set;
        double value;
        WorkoutExerciseItem workoutExerciseItem;
    }

    /**
     * Stored as the tag of each value EditText, it links the field to its exercise item, its
     * measure and the live numeric value that saveSet reads.
     */
    public class MeasureValueHolder {
        WorkoutExerciseItem item;
        Measure measure;
        Double value;
        /**
         * Keeps value in step with the field's text after each change.
         */
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or unparsable text counts as 0.0: "" and "abc" both give 0.0, while "12.5"
                // gives 12.5.
                if (StringUtils.isEmpty(s.toString())) {
                    value = 0.0;
                } else {
                    try {
                        value = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        value = 0.0;
                    }

                }
                // For the pause measure the fragment's pause length follows the edit, truncated to
                // whole seconds, so "90.7" gives 90.
                if (measure.getId().equals(2)) {
                    currentPause = value.intValue();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };

        public WorkoutExerciseItem getItem() {
            return item;
        }

        public Measure getMeasure() {
            return measure;
        }

        public Double getValue() {
            return value;
        }

        /**
         * Changes only the stored value; the field's text is left as it was.
         */
        public void setValue(double value) {
            this.value = value;
        }
    }

    /**
     * Holds the statistic id, exercise and trimmed note captured on the UI thread when the saver
     * was created.
     */
    private class WorkoutExerciseNoteSaver extends Thread {

        private int workoutStatisticId;
        private WorkoutExercise workoutExercise;
        private String note;

        public WorkoutExerciseNoteSaver(int workoutStatisticId, WorkoutExercise workoutExercise, String note) {
            this.workoutStatisticId = workoutStatisticId;
            this.workoutExercise = workoutExercise;
            this.note = note;
        }

        @Override
        public void run() {
            // The note is saved off the UI thread; the success message is posted back to the UI
            // thread afterwards while an activity is attached.
            super.run();
            statisticsMS.saveWorkoutExerciseNote(workoutStatisticId, workoutExercise, note);
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.success_save_workout_exercise_note, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * On the keyboard's Next action, focus moves to the field whose id is one higher; showSet
     * gives the fields consecutive ids in display order.
     */
    private TextView.OnEditorActionListener nextFocusActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // The lookup is limited to measuresPanel, so after the last field no view is
                // found.
                EditText nextET = (EditText) measuresPanel.findViewById(v.getId() + 1);
                if (nextET != null) {
                    nextET.requestFocus();
                    return true;
                }
            }
            // Returning false leaves the action to the default handling, both for actions other
            // than Next and for the last field.
            return false;
        }
    };
}
