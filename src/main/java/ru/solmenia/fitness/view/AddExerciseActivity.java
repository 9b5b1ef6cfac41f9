/*
 * Exercise-picking screen with two tabs, one listing all exercises and one listing checked
 * exercises, both backed by the singleton AddExerciseHelper selection. On creation, init reads the
 * mode and seeds the shared selection from the intent's exercises, but only when the selection is
 * empty. Saving copies the selection into the result intent. The home path and both save paths
 * finish the activity and then destroy the shared helper, so it does not carry over to the next
 * launch.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.fitness.view.fragment.addexercise.AddExerciseHelper;
import ru.solmenia.fitness.view.fragment.addexercise.AllExercisesFragment;
import ru.solmenia.fitness.view.fragment.addexercise.CheckedExercisesFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.obnolio.viewcommons.views.slidingtab.SlidingTabLayout;

public class AddExerciseActivity extends AppCompatActivity {

	public static final String ADD_EXERCISE_TYPE_PARAM = "add_exercise_type_param";

	public static final String COUNT_OF_EXERCISES_PARAM = "count_of_gymnastics";

	public static final String EXERCISES_PARAM = "exercises";

	public static final int ADD_EXERCISES_TYPE = 0;

	public static final int ADD_SUPER_EXERCISES_TYPE = 1;

	/**
	 * Defaults to plain adding; only super-exercise mode enforces the minimum of two selected
	 * exercises in saveExercises.
	 */
	private int MODE = ADD_EXERCISES_TYPE;

	private LocalContext lContext;

	private ViewPager viewPager;

	private FactoryService factory;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_gymnastic_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			// Without destroying the helper, the next launch would find a non-empty selection and
			// skip seeding from its intent in init.
			AddExerciseHelper.getInstance().destroy();
			break;
		case R.id.saveItem:
			// saveExercises never reads its view argument, so passing null is harmless.
			saveExercises(null);
			break;
		case R.id.showInfoItem:
			Intent instructionsIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://instructions.example/instruction/fitness/choise_gymnastics_screen"));
			startActivity(instructionsIntent);
			break;
		default:
			break;
		}
		// The superclass result is returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	public void saveExercises(View view) {
		// The selection is placed in its own ArrayList because putParcelableArrayListExtra needs
		// one, and the helper is destroyed right after the result is set.
		ArrayList<IExercise> exercises = new ArrayList<IExercise>(AddExerciseHelper.getInstance()
				.getSelectedExercises());

		// The shared selection is released on this path as well.
		if (MODE == ADD_SUPER_EXERCISES_TYPE && exercises.size() < 2) {
			Toast.makeText(getApplicationContext(), R.string.count_of_gymnastic_is_low, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			AddExerciseHelper.getInstance().destroy();
		} else {
			Intent i = new Intent();
			i.putParcelableArrayListExtra(EXERCISES_PARAM, exercises);
			setResult(RESULT_OK, i);
			finish();
			AddExerciseHelper.getInstance().destroy();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// init must run first because it supplies lContext, and the theme must be applied before
		// setContentView so the inflated layout uses it.
		ActivityUtils.setTheme(lContext, this);
		setContentView(R.layout.add_exercises_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
		// The tab strip is bound after the adapter is set, because it reads the page count and
		// titles from that adapter.
		slidingTabLayout.setViewPager(viewPager);
		ViewUtils.setGreenBackground(findViewById(R.id.saveBtn), getApplicationContext());
	}

	private void init() {
		factory = FactoryService.getInstance(this);
		lContext = factory.getContext();
		Intent intent = getIntent();
		if (intent.hasExtra(ADD_EXERCISE_TYPE_PARAM)) {
			MODE = intent.getIntExtra(ADD_EXERCISE_TYPE_PARAM, ADD_EXERCISES_TYPE);
		}

		// Seeding only an empty selection keeps intent exercises from being added twice to
		// exercises the helper already holds.
		if (intent.hasExtra(EXERCISES_PARAM) && AddExerciseHelper.getInstance().getSelectedExercises().isEmpty()) {
			List<IExercise> exercises = intent.getParcelableArrayListExtra(EXERCISES_PARAM);
			AddExerciseHelper.getInstance().getSelectedExercises().addAll(exercises);
		}
	}

	public interface NotifyDatasetChangeListener {

		void dataChanged();
	}

	class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Titles are resolved when the adapter is built, and the array length fixes the page count
		 * at two.
		 */
		private String[] tabNames = { getString(R.string.all_exercises_title),
				getString(R.string.marked_exercises_title) };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabNames.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Positions other than 1 fall back to the all-exercises fragment, though getCount
			// limits positions to 0 and 1.
			switch (position) {
			case 0:
				fragment = AllExercisesFragment.getInstance();
				break;
			case 1:
				fragment = CheckedExercisesFragment.getInstance();
				break;
			default:
				fragment = AllExercisesFragment.getInstance();
				break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabNames[position];
		}
	}

}
