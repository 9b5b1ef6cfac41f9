package ru.solmenia.fitness.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.view.fragment.preparation.ProgramsFragment;
import ru.solmenia.fitness.view.fragment.preparation.WorkoutExercisesFragment;

/**
 * Hosts the preparation screens in R.id.fragmentView: the programs, or the exercises of the
 * workout passed in the extra "workout". Each fragment puts the next screen on the back stack.
 */
public class PreparationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preparation_layout);
		// After a re-creation the fragment manager restores the shown screens itself.
		if (savedInstanceState == null) {
			IWorkout workout = (IWorkout) getIntent().getSerializableExtra("workout");
			Fragment fragment = workout == null ? ProgramsFragment.getInstance() : WorkoutExercisesFragment.getInstance(workout);
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentView, fragment).commit();
		}
	}
}
