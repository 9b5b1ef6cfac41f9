/*
 * Shows summary workout statistics and, when an unfinished workout exists, a block for resuming
 * it. onCreate gets the services and onCreateView binds the views. onResume refreshes the resume
 * block and starts a background thread. That thread fetches each statistic in turn (last date,
 * last workout, next workout, count, average and total duration) and posts each result to the UI
 * thread as soon as it has it. It re-checks getActivity() before each step, so it stops once the
 * fragment is detached.
 */
package ru.solmenia.fitness.view.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.obnolio.utilcommons.Utils;

public class ShortStatisticsFragment extends Fragment {

	private TextView workoutCountTV;
	private TextView everageWorkoutDuration;
	private TextView sumWorkoutDuration;
	private TextView lastWorkoutDateTV;
	private TextView lastWorkoutName;
	private TextView nextWorkoutName;
		
	private View continueWorkoutBlock;
	private View continueBtn;
	
	private StatisticsManagementService statisticsMS;
	private ProgramManagementService programMS;
	private WorkoutManagementService workoutMS;
	
	/**
	 * The pattern comes from a string resource. format is only called inside runOnUiThread
	 * runnables, so this one instance is used from the main thread only.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat;
	
	public static ShortStatisticsFragment getInstance() {
		ShortStatisticsFragment fragment = new ShortStatisticsFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FactoryService factoryService = FactoryService.getInstance(getActivity());
		statisticsMS = factoryService.getStatisticsMS();
		programMS = factoryService.getProgramMS();
		workoutMS = WorkoutManagementService.getInstance(getContext());
		dateFormat = new SimpleDateFormat(getString(R.string.datetime_format));
	}
	
	/**
	 * Checks again at click time, because the unfinished workout may have ended since onResume
	 * showed the button.
	 */
	private void startNotCanceledWorkout() {
		if (workoutMS.haveNotCanceledWorkout()) {
			Intent workoutIntent = new Intent(getContext(), WorkoutActivity.class);
			workoutIntent.putExtra("have_not_finally_info", false);
			startActivity(workoutIntent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.short_statistics_fragment_layout, container, false);
	
		workoutCountTV = (TextView) view.findViewById(R.id.training_count);
		everageWorkoutDuration = (TextView) view.findViewById(R.id.everage_training_duration);
		sumWorkoutDuration = (TextView) view.findViewById(R.id.sum_training_duration);
		lastWorkoutDateTV = (TextView) view.findViewById(R.id.last_training_date);
		lastWorkoutName = (TextView) view.findViewById(R.id.last_training_name);
		nextWorkoutName = (TextView) view.findViewById(R.id.next_training_name);
		
		continueWorkoutBlock = view.findViewById(R.id.continueWorkoutBlock);
		continueBtn = view.findViewById(R.id.continueWorkout);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Evaluated on every resume, so the block appears or hides according to the current state
		// whenever the fragment comes back to the foreground.
		if (workoutMS.haveNotCanceledWorkout()) {
			continueWorkoutBlock.setVisibility(View.VISIBLE);
			continueBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startNotCanceledWorkout();
				}
			});
		} else {
			continueWorkoutBlock.setVisibility(View.GONE);
		}

		// A new thread on each resume; its results go into the views bound in onCreateView.
		new GetterTrainingStatistic().start();
	}

	class GetterTrainingStatistic extends Thread {

		@Override
		public void run() {
			// A null date stops the whole chain, so none of the text views is updated and they
			// keep what they last showed.
			final Long lastTrainingTime = statisticsMS.getLastWorkoutDate();
			if ((lastTrainingTime!= null) && (getActivity() != null)) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A value of zero or less is shown as "-" rather than formatted as a date.
						if (lastTrainingTime > 0) {
							lastWorkoutDateTV.setText(dateFormat.format(new Date(lastTrainingTime)));
						} else {
							lastWorkoutDateTV.setText("-");
						}
					}
				});
				if (getActivity() != null) {
					final IWorkout workout = statisticsMS.getLastWorkout(Location.getCurrentLocation(getActivity()));
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (workout == null) {
								lastWorkoutName.setText("-");
							} else {
								lastWorkoutName.setText(workout.getName());
							}
						}
					});
					// The next workout is only looked up when a last workout exists. Otherwise it
					// stays null and the view shows "-".
					final IWorkout nextWorkout = (workout != null &&  getActivity() != null) ? programMS.getNextWorkout(workout, Location.getCurrentLocation(getActivity())) : null;
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (nextWorkout == null) {
									nextWorkoutName.setText("-");
								} else {
									SpannableString ss = new SpannableString(nextWorkout.getName());
									// The span covers the whole name, from 0 to its length, so all
									// of the text is one link.
									ss.setSpan(new URLSpan("tel:+70000000000"), 0, nextWorkout.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									nextWorkoutName.setText(ss);										
								}
							}
						});
						// The count is fetched on the background thread; only the setText call
						// runs on the UI thread.
						final int trainingsCount = statisticsMS.getWorkoutsCount();
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									workoutCountTV.setText(trainingsCount+"");
								}
							});				
							// Each remaining query is nested under the previous activity check, so
							// a detach between queries skips all the ones after it.
							final long everageDuration = statisticsMS.getEverageWorkoutDuration();
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										everageWorkoutDuration.setText(Utils.getDurationHoursAndMinutes(everageDuration));
									}
								});				
								final long sumDuration = statisticsMS.getSumWorkoutDuration();
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
											
										@Override
										public void run() {
											sumWorkoutDuration.setText(Utils.getDurationHoursAndMinutes(sumDuration));
										}
									});
								}
							}
						}
					}
				}
			}
		}
	}
}
