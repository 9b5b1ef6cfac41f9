/*
 * Puts the shared programs list on screen in the layout's fragment container and gives the action
 * bar an up arrow that closes the screen.
 */
package ru.solmenia.fitness.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.view.fragment.shared.SharedProgramsFragment;

/**
 * All shared programs (MainActivity.showAllSharedPrograms): hosts SharedProgramsFragment.
 */
public class SharedProgramsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_activity_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only a fresh start adds the fragment; after recreation the fragment manager brings back
		// the one it had, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, SharedProgramsFragment.getInstance()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just finishes, which returns to whatever screen started this one; the item
		// is still handed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
