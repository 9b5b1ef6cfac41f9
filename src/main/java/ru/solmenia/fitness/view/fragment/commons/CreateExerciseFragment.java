/*
 * Dialog for creating a gym exercise: the user types a name, picks one muscle group from a spinner
 * and ticks one or more measures in a list. onCreate must run before onCreateView, because the
 * view code loads groups and measures through the program management service obtained there. Both
 * adapters are built once and reused if the view is rebuilt, so ticked measures survive for the
 * life of the fragment instance. The save button checks the input, stores the exercise through the
 * service and hands the result to the registered listener before closing.
 */
package ru.solmenia.fitness.view.fragment.commons;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IMuscleGroup;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class CreateExerciseFragment extends DialogFragment {

		/**
		 * Optional and may be set at any time before save; when null the saved exercise is not
		 * reported to anyone.
		 */
		private CreateNewExerciseListener listener;
		private ProgramManagementService programMS;
		private EditText nameET;
		private Spinner muscleGroupSpinner;
		private MuscleGroupsAdapter groupsAdapter;
		private MeasuresAdapter measuresAdapter;

		/**
		 * Returns an instance with no arguments bundle; the listener has to be attached separately
		 * through setListener.
		 */
		public static CreateExerciseFragment getInstance() {
				CreateExerciseFragment fragment = new CreateExerciseFragment();
				return fragment;
		}

		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				programMS = FactoryService.getInstance(getActivity()).getProgramMS();
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				// Setting the title here relies on the dialog already existing when the view is
				// created, which DialogFragment arranges when the fragment is shown as a dialog.
				getDialog().setTitle(R.string.new_exercise_title);
				View view = inflater.inflate(R.layout.create_new_exercise_layout, container, false);
				nameET = (EditText) view.findViewById(R.id.name);
				muscleGroupSpinner = (Spinner) view.findViewById(R.id.group);
				// Kept across view rebuilds so the groups are not loaded again; they come from the
				// location Location.getCurrentLocation returns when the view is first built.
				if (groupsAdapter == null) {
						groupsAdapter = new MuscleGroupsAdapter(programMS.getAllMuscleGroups(Location.getCurrentLocation(getActivity())));
				}
				muscleGroupSpinner.setAdapter(groupsAdapter);

				ListView measuresList = (ListView) view.findViewById(R.id.measures);
				// Reusing this adapter is what keeps the user's ticked measures when the view is
				// recreated, since the selection lives in the adapter and not in the ListView.
				if (measuresAdapter == null) {
						measuresAdapter = new MeasuresAdapter(programMS.getMeasures(Location.getCurrentLocation(getActivity())));
				}
				measuresList.setAdapter(measuresAdapter);

				view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								save();
						}
				});

				return view;
		}

		public void setListener(CreateNewExerciseListener listener) {
				this.listener = listener;
		}

		/**
		 * Checks run in order: empty name, then no measures, then a null result from
		 * saveGymnastic. Each failure shows a toast and keeps the dialog open. Without a listener
		 * the exercise is still saved but is not handed on.
		 */
		private void save() {
				String name = nameET.getText().toString().trim();
				if (StringUtils.isEmpty(name)) {
						Toast.makeText(getActivity(), R.string.empty_name_field_error, Toast.LENGTH_LONG).show();
				} else {
						// This is the adapter's own live list, ordered by when each measure was
						// ticked.
						List<Measure> measures = measuresAdapter.getSelectedMeasures();
						if (measures.isEmpty()) {
								Toast.makeText(getActivity(), R.string.empty_measures_list, Toast.LENGTH_LONG).show();
						} else {
								// The cast matches MuscleGroupsAdapter.getItem; with an empty
								// group list the spinner has no selection and null is passed on as
								// the group.
								IMuscleGroup group = (IMuscleGroup) muscleGroupSpinner.getSelectedItem();
								IExercise exercise = programMS.saveGymnastic(name, measures, group);
								if (exercise == null) {
										Toast.makeText(getActivity(), R.string.abstract_error, Toast.LENGTH_LONG).show();
								} else {
										if (listener != null) {
												listener.newExercise(exercise);
										}
										dismiss();
								}
						}
				}
		}

		/**
		 * Spinner adapter over the muscle groups; item ids are simply positions.
		 */
		private class MuscleGroupsAdapter extends BaseAdapter {
				private List<IMuscleGroup> groups;

				public MuscleGroupsAdapter(List<IMuscleGroup> groups) {
						this.groups = groups;
				}

				@Override
				public int getCount() {
						return groups.size();
				}

				@Override
				public IMuscleGroup getItem(int position) {
						return groups.get(position);
				}

				@Override
				public long getItemId(int position) {
						return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						// A new row is inflated on every call and convertView is ignored; the cast
						// below works because the built-in one-line layout's root is a TextView.
						View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
						IMuscleGroup group = getItem(position);
						((TextView) view).setText(group.getName());
						return view;
				}
		}

		/**
		 * Multi-choice adapter that tracks the selection itself rather than through the ListView's
		 * choice mode, acting as the click listener of every row.
		 */
		private class MeasuresAdapter extends BaseAdapter implements View.OnClickListener {
				private List<Measure> measures;
				/**
				 * Membership tests in contains and remove rely on Measure.equals.
				 */
				private List<Measure> selectedMeasures = new ArrayList<Measure>();

				public MeasuresAdapter(List<Measure> measures) {
						this.measures = measures;
				}

				@Override
				public int getCount() {
						return measures.size();
				}

				@Override
				public Measure getItem(int position) {
						return measures.get(position);
				}

				@Override
				public long getItemId(int position) {
						return position;
				}

				public List<Measure> getSelectedMeasures() {
						return selectedMeasures;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						View view = LayoutInflater.from(parent.getContext()).
								inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
						Measure measure = getItem(position);
						CheckedTextView measureChecker = ((CheckedTextView) view);
						measureChecker.setText(measure.getName());
						// Each redraw restores the check mark from selectedMeasures, so scrolling
						// or a rebuilt view shows the stored state.
						measureChecker.setChecked(selectedMeasures.contains(measure));
						measureChecker.setOnClickListener(this);
						// The tag carries the row's Measure so onClick knows which measure to add
						// or remove.
						measureChecker.setTag(measure);
						return view;

				}

				@Override
				public void onClick(View v) {
						CheckedTextView cb = (CheckedTextView) v;
						// The current mark decides the direction before it is flipped. Example:
						// tick A, then B, gives [A, B]; unticking A then leaves [B].
						if (cb.isChecked()) {
								selectedMeasures.remove(cb.getTag());
						} else {
								selectedMeasures.add((Measure) cb.getTag());
						}
						cb.setChecked(!cb.isChecked());
				}
		}

		/**
		 * Called with the saved exercise just before the dialog dismisses itself.
		 */
		public static interface CreateNewExerciseListener {
				public void newExercise(IExercise exercise);
		}
}
