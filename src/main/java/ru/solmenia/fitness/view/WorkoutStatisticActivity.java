/*
 * Shows the statistics of one finished workout: it looks up the statistic by the id passed in the
 * launching intent, closes itself if none is found, and otherwise titles the action bar and hosts
 * a WorkoutStatisticsFragment for that id. When started from a workout with Google Fit enabled, it
 * first sends the statistic to Google Fit. Services come from FactoryService in init, which must
 * run before any use of lContext or statisticsMS.
 */
package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.GoogleFitClientUtils;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.fragment.WorkoutStatisticsFragment;
import ru.solmenia.fitness.view.utils.ActivityUtils;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;

public class WorkoutStatisticActivity extends AppCompatActivity {
	/**
	 * Fragment tag used to find an existing statistics fragment after the activity is recreated.
	 */
	private static final String STATISTIC = "statistic";
	
	public static final String CURRENT_WORKOUT_STATISTIC_ID_PARAM = "current_workout_statistic_id";
	public static final String FROM_PARAM = "from_activity";
	public static final int WORKOUT = 1;
	
	private LocalContext lContext;
	private StatisticsManagementService statisticsMS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    init();
	    ActivityUtils.setTheme(lContext, this);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayUseLogoEnabled(false);
	    
		Intent intent = getIntent();
		// A missing id falls back to -1 and is still passed to the service; only a null helper
		// ends the activity.
		int workoutStatisticId = intent.getIntExtra(CURRENT_WORKOUT_STATISTIC_ID_PARAM, -1);
		WorkoutStatisticHelper wsh = statisticsMS.getWorkoutStatisticHelper(
				workoutStatisticId, Location.getCurrentLocation(getApplicationContext()));
	    if (wsh == null) {
	    	finish();
	    } else {
			if (intent.getIntExtra(FROM_PARAM, 0) == WORKOUT) {
				if (lContext.googleFitEnabled()) {
					try {
						GoogleFitClientUtils.getInstanse(this).saveWorkoutStatistic(wsh, 
																getApplicationContext());
						// Removing the extra after a successful save means a recreated activity,
						// which gets the same intent back, does not save again; if the save
						// throws, the extra stays.
						intent.removeExtra(FROM_PARAM);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			actionBar.setSubtitle(wsh.getWorkoutName() + "/" + wsh.getProgramName());
	    	createWorkoutResultView(workoutStatisticId, savedInstanceState);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
		    case android.R.id.home:
		    	// Up closes the screen; the call still falls through to the superclass, whose
		    	// result is returned.
		    	finish();
		    	break;
		    default:
	    }
	    return super.onOptionsItemSelected(item);
   }
	
    private void createWorkoutResultView(int workoutStatisticId, Bundle savedInstanceState) {
        setContentView(R.layout.workout_statistics_layout);
        Fragment workoutStatisticsFragment = 
        		getSupportFragmentManager().findFragmentByTag(STATISTIC);
        // On recreation the fragment manager restores the tagged fragment, so a new one is added
        // only the first time and two fragments never stack.
        if (workoutStatisticsFragment == null) {
        	workoutStatisticsFragment = WorkoutStatisticsFragment.getInstance(workoutStatisticId);  
            getSupportFragmentManager().beginTransaction()
            	.replace(R.id.tableStatistics, workoutStatisticsFragment, STATISTIC)
            	.commit();
        }
     }
	
    private void init() {
    	FactoryService fs = FactoryService.getInstance(this);
    	lContext = fs.getContext();
    	statisticsMS = fs.getStatisticsMS();
    }
    
}
