/*
 * Builds editable rows of per-set measure values for one workout exercise directly inside a
 * LinearLayout, and writes each typed value back into the matching Set. loadSets starts a Loader
 * thread that fetches the sets and a template set, then on the UI thread stores them with the
 * exercise and calls the overridden notifyDataSetChanged, which rebuilds every row through
 * getView. Each measure field gets a sequential view id so the keyboard Next action can jump to
 * the following field, and its HolderValue watcher updates the shared sets list. addSet,
 * removeApproach and the stretch checkbox change that list; callers redraw with
 * notifyDataSetChanged.
 */
package ru.solmenia.fitness.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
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
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.passport.utils.LogUtil;

public class ExerciseSetListAdapter extends BaseAdapter implements View.OnClickListener {
	
	private LayoutInflater inflater;
	private Context context;
	private LinearLayout parentContainer;
	private LocalContext lContext;
	private List<Set> sets = new ArrayList<Set>();
	private WorkoutExercise workoutExercise;
	private Set templateSet;
	/**
	 * Moves focus by id arithmetic: fields are numbered consecutively across all rows, so Next
	 * from field 1002 looks up 1003 in parentContainer, which may be the first field of the next
	 * set. Returns false, keeping the default action, when no such view exists or the action is
	 * not Next.
	 */
	private TextView.OnEditorActionListener nextFocusActionListener = 
			new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						LogUtil.logDebug("CurrentId: " + v.getId(), ExerciseSetListAdapter.this);
						EditText nextET = 
								(EditText)parentContainer.findViewById(v.getId()+1);
						if (nextET != null) {
							nextET.requestFocus();
							return true;
						}
					}
					return false;
				}
	};
	/**
	 * Last id handed to a measure field; reset to 1000 on each redraw so the first field gets
	 * 1001.
	 */
	private int editTextId = 1000;
	
	public ExerciseSetListAdapter(Context context, LayoutInflater inflater,
			LinearLayout parentContainer) {
		super();
		this.inflater = inflater;
		this.context = context;
		this.lContext = FactoryService.getInstance(context).getContext();
		this.parentContainer = parentContainer;
	}
	
	/**
	 * A new set copies the last existing set, so repeated sets start with the previous values;
	 * with no sets the loaded template is copied instead.
	 */
	public void addSet() {
		Set set;
		if (sets.isEmpty()) {
			set = new Set(templateSet);
		} else {
			int maxIndex = sets.size() - 1;
			set = new Set(sets.get(maxIndex));
		}
		sets.add(set);
	}

	public void clearAdapter() {
		sets.clear();
		workoutExercise = null;
		templateSet = null;
	}

	@Override
	public int getCount() {
		return sets.size();
	}

	@Override
	public Set getItem(int position) {
		return sets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<Set> getSets() {
		return sets;
	}

	/**
	 * The recycled row is ignored and a new panel is inflated each time. workoutExercise must
	 * already be set, which happens when the Loader posts its results.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		View view;
    	int inputMode = lContext.getNumberInputMode();
    	if (workoutExercise.isSuperset()) {
	    	view
	    		= inflater.inflate(R.layout.multiple_exercise_set_panel, parent, false);
			Set approach = getItem(position);
	
	    	TextView nameApproachTV = (TextView)view.findViewById(R.id.approach_name);
	    	nameApproachTV.setText(context.getString(
	    						R.string.prep_approach_title, position+1));
	    	CheckBox stretchCB = (CheckBox)view.findViewById(R.id.stretch_approach);
	    	stretchCB.setChecked(approach.isStretch());
			stretchCB.setOnClickListener(this);
			// The tag carries the position so onClick can find the set to update.
			stretchCB.setTag(position);
			TableLayout measuresTable = (TableLayout)view.findViewById(R.id.measures_table);
			measuresTable.removeAllViews();
			int index = 0;
			int count = workoutExercise.getItems().size();
			for (WorkoutExerciseItem item : workoutExercise.getItems()) {
				index++;
				TextView exerciseNameTV = 
						(TextView)inflater.inflate(
										R.layout.exercise_name_for_multiple_gymnastic_approach, 
										parent, false);
				exerciseNameTV.setText(item.getExercise().getName());
				measuresTable.addView(exerciseNameTV);
				for (Measure m : approach.getExerciseMeasures().get(item).keySet()) {
					// In a superset the measure whose id is 2 is shown only under the last
					// exercise; with three items, items 1 and 2 skip it and item 3 shows it.
					if (m.getId().equals(2) && index < count) continue;
					TableRow measure = 
							(TableRow)inflater.inflate(R.layout.measure, parent, false);
					TextView nameMeasureTV = (TextView)measure.findViewById(R.id.measure_name);
					nameMeasureTV.setText(m.getName());
					EditText measureValue = (EditText)measure.findViewById(R.id.measure_value);
                    editTextId++;
					measureValue.setId(editTextId);
					measureValue.setOnEditorActionListener(nextFocusActionListener);
					// Input mode 0 makes the field non-focusable, so it cannot be typed into
					// directly; any other mode allows keyboard entry.
					if (lContext.getNumberInputMode() == 0) {
						measureValue.setFocusable(false);
						measureValue.setFocusableInTouchMode(false);
					} else {
						measureValue.setFocusable(true);
						measureValue.setFocusableInTouchMode(true);
					}
					HolderValue hValue = new HolderValue();
					hValue.set = position;
					hValue.measure = m;
					hValue.item = item;
					measureValue.setTag(hValue);
					// The text is set before the watcher is attached, so filling in the stored
					// value does not write back into the set.
					measureValue.setText(approach.getExerciseMeasures().get(item).get(m).toString());
					measureValue.addTextChangedListener(hValue.textWatcher);
					// The switch has only a default branch, so the short measure name is shown in
					// every input mode.
					switch (inputMode) {
						default:
							TextView shortNameTV = (TextView)measure.findViewById(R.id.measure_short_name);
							shortNameTV.setText(m.getShortName());
					}
					measuresTable.addView(measure);
				}
			}
    	} else {
	    	view
	    		= inflater.inflate(R.layout.single_exercise_set_panel, parent, false);
			Set set = getItem(position);
	
	    	TextView nameApproachTV = (TextView)view.findViewById(R.id.approach_name);
	    	nameApproachTV.setText(context.getString(
	    						R.string.prep_approach_title, position+1));
	    	CheckBox stretchCB = (CheckBox)view.findViewById(R.id.stretch_approach);
	    	stretchCB.setChecked(set.isStretch());
			stretchCB.setOnClickListener(this);
			stretchCB.setTag(position);
			TableLayout mesuresTable = (TableLayout)view.findViewById(R.id.measures_table);
			mesuresTable.removeAllViews();
			// A non-superset exercise uses only its first item's measures.
			WorkoutExerciseItem item = workoutExercise.getItems().get(0);
			for (Measure m : set.getExerciseMeasures().get(item).keySet()) {
				TableRow measure = 
						(TableRow)inflater.inflate(R.layout.measure, parent, false);
				TextView nameMeasureTV = (TextView)measure.findViewById(R.id.measure_name);
				nameMeasureTV.setText(m.getName());
				EditText measureValue = (EditText)measure.findViewById(R.id.measure_value);
                editTextId++;
				measureValue.setId(editTextId);
				measureValue.setOnEditorActionListener(nextFocusActionListener);
				if (lContext.getNumberInputMode() == 0) {
					measureValue.setFocusable(false);
					measureValue.setFocusableInTouchMode(false);
				} else {
					measureValue.setFocusable(true);
					measureValue.setFocusableInTouchMode(true);
				}
				HolderValue hValue = new HolderValue();
				hValue.set = position;
				hValue.measure = m;
				hValue.item = item;
				measureValue.setTag(hValue);
				measureValue.setText(set.getExerciseMeasures().get(item).get(m).toString());
				measureValue.addTextChangedListener(hValue.textWatcher);
				switch (inputMode) {
					default:
						TextView shortNameTV = (TextView)measure.findViewById(R.id.measure_short_name);
						shortNameTV.setText(m.getShortName());
				}
				mesuresTable.addView(measure);
			}
    	}
		return view;
	}
	
	public void loadSets(WorkoutExercise workoutExercise, 
					ProgramManagementService programMS, Activity activity,
					Double defaultSetResttime, Location location) {
		new Loader(workoutExercise, programMS, activity, defaultSetResttime, location).start();
	}
	
    @Override
    public void notifyDataSetChanged() {
    	// Rows are rebuilt from scratch in parentContainer rather than through an AdapterView, and
    	// the id counter restarts so ids stay consecutive in display order; two sets of two
    	// measures get 1001 to 1004.
    	parentContainer.removeAllViews();
        editTextId = 1000;
    	for (int i = 0; i < getCount(); i++) {
    		View row = new View(context);
    		row = getView(i, row, parentContainer);
    		parentContainer.addView(row, i);
    	}
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.stretch_approach :
				CheckBox cb = (CheckBox)view;
				int position = (Integer)view.getTag();
				Set approach = getItem(position);
				// Only the model is updated; the checkbox already shows its new state, so no
				// redraw is needed.
				approach.setStretch(cb.isChecked());
				break;
		}
	}
	
	/**
	 * At least one set is always kept: with a single set this does nothing.
	 */
	public void removeApproach() {
		if (sets.size() > 1) 
			sets.remove(sets.size()-1);
	}
	
	private void printDebug(Object obj) {
		
	}
	
	private void setExercise(WorkoutExercise tGymnastic) {
		this.workoutExercise = tGymnastic; 
	}
	
	private void setSets(List<Set> measures) {
		sets.clear();
		sets.addAll(measures);
	}
	
	private void setTemplateSet(Set approach) {
		this.templateSet = approach;
	}
	
	private class Loader extends Thread {
		
		private WorkoutExercise workoutExercise;
		private ProgramManagementService programMS;
		private Activity activity;
		private Double setResttime;
		private Location location;
		
		public Loader(WorkoutExercise workoutExercise, 
				ProgramManagementService programMS, 
				Activity activity,
				Double setresttime,
				Location location) {
			super();
			this.workoutExercise = workoutExercise;
			this.programMS = programMS;
			this.activity = activity;
			this.setResttime = setresttime;
			this.location = location;
		}

		@Override
		public void run() {
			super.run();
			// Both service calls run off the UI thread; only their results are handed to the UI
			// thread.
			final List<Set> sets = programMS.getMeasureSets(workoutExercise, location);
			final Set templateSet = 
					programMS.getTemplateSet(workoutExercise, setResttime, location);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSets(sets);
			        setTemplateSet(templateSet);
					// The exercise must be stored before notifyDataSetChanged, because getView
					// reads it to choose the layout and items.
					setExercise(workoutExercise);
			        notifyDataSetChanged();
				}
			});
		}
		
	}

	public class HolderValue {
		
		int set;
		Measure measure;
		WorkoutExerciseItem item;
        
		/**
		 * Writes the parsed number into the set at index set for this item and measure; text that
		 * does not parse, such as an empty field, is ignored and the previous value is kept.
		 */
		TextWatcher textWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						Map<Measure, Double> measures = 
								sets.get(set).getExerciseMeasures().get(getItem());
						try {
							measures.put(measure, Double.parseDouble(s.toString()));
						} catch (NumberFormatException e) {
						}
					}
		};

		public WorkoutExerciseItem getItem() {
			return item;
		}

		public Measure getMeasure() {
			return measure;
		}

		public int getSet() {
			return set;
		}

	}

}
