package ru.solmenia.fitness.impl.utils;

import android.app.Activity;
import android.content.Context;

import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;
import stubs.googlefit.GoogleFit;

/**
 * Hands body weight, height and finished workouts to Google Fit (GoogleFit stands in for it).
 */
public class GoogleFitClientUtils {

    private static GoogleFitClientUtils instance;

    /**
     * Connects the Google Fit client for the activity; some callers call it for that alone.
     */
    public static GoogleFitClientUtils getInstanse(Activity activity) {
        if (instance == null) {
            instance = new GoogleFitClientUtils();
        }
        GoogleFit.connect(activity);
        return instance;
    }

    /** Weight in kilograms, now. */
    public void saveBodyWeight(Double weight, Context context) {
        long now = System.currentTimeMillis();
        GoogleFit.insertData(GoogleFit.TYPE_WEIGHT, now, now, weight);
    }

    /** Height in metres, now. */
    public void saveBodyHeight(Double height, Context context) {
        long now = System.currentTimeMillis();
        GoogleFit.insertData(GoogleFit.TYPE_HEIGHT, now, now, height);
    }

    /** The workout as a strength training session from its start to its end. */
    public void saveWorkoutStatistic(WorkoutStatisticHelper workoutStatistic, Context context) {
        GoogleFit.insertSession(workoutStatistic.getWorkoutName(), GoogleFit.ACTIVITY_STRENGTH_TRAINING,
                workoutStatistic.getWorkoutDate().getTime(), workoutStatistic.getEndDate().getTime());
    }
}
