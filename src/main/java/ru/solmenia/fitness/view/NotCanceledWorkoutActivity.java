/*
 * Resolves a workout that was left unfinished. It makes sure the workout service holds the
 * interrupted workout, restoring it from saved state if needed, then shows its program name,
 * workout name and exercise count. The user either discards it, which deletes its statistics,
 * clears the service and starts the workout again from the id this activity received, or continues
 * it on the workout screen. In both cases the workout screen is started after the service state
 * has been either cleared or left in place.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.impl.utils.StatisticDeleter;

public class NotCanceledWorkoutActivity extends AppCompatActivity {

    private WorkoutManagementService workoutMS;
    private ProgramManagementService programMS;
    private int workoutId;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workoutMS = WorkoutManagementService.getInstance(getApplicationContext());
        programMS = FactoryService.getInstance(getApplicationContext()).getProgramMS();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_not_canceled_workout);
        // Defaults to -1 when no id was passed; onRemoveClick forwards the value unchanged.
        workoutId = getIntent().getIntExtra("workout_id_param", -1);

        // Restores from saved state only when no helper is loaded. On failure the code toasts,
        // finishes and returns, because the code below dereferences the helper.
        if (workoutMS.getWorkoutHelper() == null) {
            boolean result = workoutMS.restoreSavedWorkout();
            if (!result) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_restore_workout), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // The workout is loaded again by id for the current location. A missing program is shown
        // as "-".
        IWorkout workout = programMS.getWorkoutById(workoutMS.getWorkoutHelper().getWorkout().getId(), Location.getCurrentLocation(getApplicationContext()));
        IProgram program = programMS.getProgram(workout, Location.getCurrentLocation(getApplicationContext()));

        TextView programNameTV = (TextView) findViewById(R.id.programName);
        programNameTV.setText(program == null ? "-" : program.getName());

        TextView workoutNameTV = (TextView) findViewById(R.id.workoutName);
        workoutNameTV.setText(workout.getName());

        TextView exercisesCountTV = (TextView) findViewById(R.id.exercisesCount);
        // The exercise count is the size of the helper's native exercise list, converted to text.
        exercisesCountTV.setText(""+workoutMS.getWorkoutHelper().getNativeExercises().size());
    }

    /**
     * The statistic id is read from the helper before destroy is called, and the deletion runs
     * through StatisticDeleter. The workout screen then starts over with the id this activity
     * received.
     */
    public void onRemoveClick(View v) {
        new StatisticDeleter(workoutMS.getWorkoutHelper().getWorkoutStatisticId(), getApplicationContext()).start();
        workoutMS.destroy();
        Intent workoutIntent = new Intent(getApplicationContext(), WorkoutActivity.class);
        workoutIntent.putExtra("workout_id_param", workoutId);
        startActivity(workoutIntent);
        finish();
    }

    /**
     * Continuing passes no workout id, only have_not_finally_info set to false. This activity
     * finishes.
     */
    public void onContinueClick(View v) {
        Intent workoutIntent = new Intent(getApplicationContext(), WorkoutActivity.class);
        workoutIntent.putExtra("have_not_finally_info", false);
        startActivity(workoutIntent);
        finish();
    }
}
