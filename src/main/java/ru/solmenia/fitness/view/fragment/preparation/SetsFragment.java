/*
 * Shows and edits the sets of one workout exercise as rows of measure fields, and saves them when
 * the fragment is destroyed. The exercise arrives serialized in the fragment arguments.
 * onCreateView loads the stored sets and a template set through ProgramManagementService and hands
 * them to the inner ExerciseSetListAdapter, which rebuilds every row into a LinearLayout on each
 * notifyDataSetChanged. Each value field carries a HolderValue tag naming its set index, exercise
 * item and measure, so typed text and values picked in NumericEnterDialogFragment are written
 * straight back into that set's measure map. Because the instance is retained, the adapter and its
 * edited list survive view recreation and are handed to a SetsSaver thread in onDestroy.
 */
package ru.solmenia.fitness.view.fragment.preparation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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
import ru.solmenia.fitness.view.fragment.NumericEnterDialogFragment;

public class SetsFragment extends Fragment implements NumericEnterDialogFragment.NumericEnterListener {
    /**
     * Argument key under which getInstance stores the exercise and onCreateView reads it back.
     */
    private static final String WORKOUT_EXERCISE = "workout-exercise";
    /**
     * The value field whose dialog is open. The click listener sets it before showWheels, and
     * selectedValue reads it to find which set, item and measure to update.
     */
    protected EditText currentEditTextForEnter;
    /**
     * Created once per retained instance; it holds the edited set list that onDestroy saves.
     */
    private ExerciseSetListAdapter adapter;
    private boolean dataChanged = false;
    private ProgramManagementService programMS;
    private WorkoutExercise workoutExercise;
    private LocalContext lContext;

    /**
     * Builds the fragment with the exercise serialized into its arguments, so onCreateView can
     * read it again whenever the view is recreated.
     */
    public static SetsFragment getInstance(WorkoutExercise we){
        SetsFragment fragment = new SetsFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORKOUT_EXERCISE, we);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FactoryService factoryService = FactoryService.getInstance(getActivity());
        programMS = factoryService.getProgramMS();
        lContext = factoryService.getContext();
        // Retaining the instance keeps the adapter and its unsaved edits when the activity is
        // recreated. It also means onDestroy runs only when the fragment is really discarded,
        // which is when the sets get saved.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter's getView reads this outer field, so it must be set before rows are built in
        // onResume.
        workoutExercise = (WorkoutExercise) getArguments().get(WORKOUT_EXERCISE);

        View view = inflater.inflate(R.layout.sets_fragment_layout, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.sets_menu);
        toolbar.setTitle(R.string.exercises);
        toolbar.setSubtitle(workoutExercise.getName());
        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        LinearLayout list = (LinearLayout) view.findViewById(R.id.list);

        // On the first view creation, load the stored sets and a template for the current
        // location. Later creations only rebind the existing adapter to the new container, context
        // and inflater, which keeps the edited sets. No rows are added here; onResume fills the
        // list.
        if(adapter == null) {
            List<Set> sets = programMS.getMeasureSets(workoutExercise, Location.getCurrentLocation(getActivity()));
            Set templateSet = programMS.getTemplateSet(workoutExercise, lContext.getDefaultSetResttime(), Location.getCurrentLocation(getActivity()));
            adapter = new ExerciseSetListAdapter(getActivity(), inflater, list, sets, templateSet);
        } else {
            adapter.setParentView(list);
            adapter.context = getActivity();
            adapter.inflater = inflater;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // saveSets runs on a new thread with the adapter's live list, so the UI thread does not
        // wait for it.
        new SetsSaver(programMS, adapter.getSets(), workoutExercise).start();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are built only here and after a menu add or remove, so the freshly inflated list is
        // filled each time the fragment returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    /**
     * Add copies the last set, or the template when there are none. Remove drops the last set but
     * keeps at least one. Each action rebuilds the rows, and the listener returns false for every
     * item.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addItem:
                    adapter.addSet();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.removeItem:
                    adapter.removeSet();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.infoItem:
                    Intent instructionsIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://fitness-app.example/instruction/app/gymnastic_approaches_screen"));
                    SetsFragment.this.startActivity(instructionsIntent);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Called by the numeric dialog with the chosen text. Setting the text also fires the field's
     * TextWatcher, and the explicit put below then writes the same parsed value. If the text is
     * not a number, the field is cleared; the watcher cannot parse an empty string, so the map
     * keeps its previous value.
     */
    @Override
    public void selectedValue(String value) {
        currentEditTextForEnter.setText(value);
        ExerciseSetListAdapter.HolderValue hValue =
                (ExerciseSetListAdapter.HolderValue) currentEditTextForEnter.getTag();

        Map<ru.solmenia.fitness.impl.domain.gym.Measure, Double> measures =
                adapter.getSets().get(hValue.getSet()).getExerciseMeasures().get(hValue.getItem());
        ru.solmenia.fitness.impl.domain.gym.Measure measure = hValue.getMeasure();
        try {
            measures.put(measure, Double.parseDouble(value));
        } catch (NumberFormatException e) {
            currentEditTextForEnter.setText("");
        }

    }

    /**
     * In mode 0, getView makes the fields non-focusable, so this dialog is the only way to change
     * them. Modes other than 0 and 1 keep the fields focusable and also open the dialog.
     */
    private View.OnClickListener onMeasureValueclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // input mode 1 uses the keypad only, the others open the wheel dialog
            switch (lContext.getNumberInputMode()){
                case 0:
                    currentEditTextForEnter = (EditText)view;
                    showWheels();
                    break;
                case 1:
                    break;
                default:
                    currentEditTextForEnter = (EditText)view;
                    showWheels();
                    break;
            }
        }
    };

    /**
     * Reads the current value from the set's measure map, not from the field's text.
     */
    private void showWheels(){
        ExerciseSetListAdapter.HolderValue hv = (ExerciseSetListAdapter.HolderValue)currentEditTextForEnter.getTag();
        double value = adapter.getSets().get(hv.getSet()).getExerciseMeasures().get(hv.getItem()).get(hv.getMeasure());

        // split into integer part and rounded hundredths
        int intValue = (int)value;
        // Adding 0.005 before truncating rounds to the nearest hundredth. For 2.5, (0.5+0.005)*100
        // = 50.5, which truncates to 50. For 3.996, the result is 100.1, so 100, and the carry
        // below turns the pair into 4 and 0.
        int doubleValue = (int)((value - intValue + 0.005)*100);
        if (doubleValue >= 100) {
            intValue++;
            doubleValue -= 100;
        }

        NumericEnterDialogFragment numericEnterDialogFragment =
                NumericEnterDialogFragment.getInstance(hv.getMeasure().getName(), intValue, doubleValue);
        numericEnterDialogFragment.setListener(this);
        numericEnterDialogFragment.show(getFragmentManager(), "numeric_dialog");
    }

    /**
     * Captures the service, the list and the exercise at construction. run saves them on whatever
     * thread executes it, and each call to start launches a new thread.
     */
    private class SetsSaver implements Runnable {
        private ProgramManagementService programMS;
        private List<Set> sets;
        private WorkoutExercise workoutExercise;

        public SetsSaver(ProgramManagementService programMS, List<Set> sets, WorkoutExercise we) {
            this.programMS = programMS;
            this.sets = sets;
            workoutExercise = we;
        }

        @Override
        public void run() {
            programMS.saveSets(workoutExercise, sets);
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Behaves like a list adapter, but no AdapterView is involved. notifyDataSetChanged removes
     * all children of parentContainer and adds a freshly built row for each set, so row order
     * matches list order and the position tags stay valid until the next rebuild.
     */
    public class ExerciseSetListAdapter implements View.OnClickListener {
        private LayoutInflater inflater;
        private Context context;
        private LinearLayout parentContainer;
        private List<Set> sets;
        private Set templateSet;
        // consecutive ids let the "next" IME action move focus to the following field
        private int editTextId = 1000;


        public ExerciseSetListAdapter(Context context,
                                      LayoutInflater inflater,
                                      LinearLayout parentContainer,
                                      List<Set> sets,
                                      Set templateSet) {
            this.inflater = inflater;
            this.context = context;
            this.parentContainer = parentContainer;
            this.sets = sets;
            this.templateSet = templateSet;
        }

        /**
         * The new set is built with Set's copy constructor from the last set, or from templateSet
         * when the list is empty, so it starts with the same measures and values.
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

        /**
         * Empties the list and clears the template. It also nulls the fragment's workoutExercise,
         * which getView needs, so rows cannot be built again until that field is reassigned.
         */
        public void clearAdapter() {
            sets.clear();
            workoutExercise = null;
            templateSet = null;
        }

        public int getCount() {
            return sets.size();
        }

        public Set getItem(int position) {
            return sets.get(position);
        }

        /**
         * The position doubles as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        public List<Set> getSets() {
            return sets;
        }

        /**
         * The row argument is ignored and a new row is always inflated. A superset gets one block
         * per exercise item, each under its name heading; any other exercise shows only its first
         * item's measures. Each value field gets the next sequential id, a HolderValue tag and the
         * shared listeners.
         */
        public View getView(int position, View row, ViewGroup parent) {
            if (workoutExercise.isSuperset()) {
                row = inflater.inflate(R.layout.multiple_exercise_set_panel, parent, false);
                Set approach = getItem(position);
                TextView nameApproachTV = (TextView) row.findViewById(R.id.approach_name);
                // Set titles are numbered from 1.
                nameApproachTV.setText(context.getString(R.string.prep_approach_title, position + 1));

                CheckBox stretchCB = (CheckBox) row.findViewById(R.id.stretch_approach);
                stretchCB.setChecked(approach.isStretch());
                stretchCB.setOnClickListener(this);
                // The tag lets onClick find the set whose stretch flag it should update.
                stretchCB.setTag(position);

                TableLayout measuresTable = (TableLayout) row.findViewById(R.id.measures_table);
                measuresTable.removeAllViews();

                // index counts from 1, so index < count holds for every item except the last.
                int index = 0;
                int count = workoutExercise.getItems().size();
                for (WorkoutExerciseItem item : workoutExercise.getItems()) {

                    ++index;
                    TextView exerciseNameTV = (TextView) inflater
                            .inflate(R.layout.exercise_name_for_multiple_gymnastic_approach, parent, false);

                    exerciseNameTV.setText(item.getExercise().getName());
                    measuresTable.addView(exerciseNameTV);

                    for (ru.solmenia.fitness.impl.domain.gym.Measure m : approach.getExerciseMeasures().get(item).keySet()) {

                        // measure with id 2 is shown only for the last exercise of the superset
                        if (m.getId().equals(2) && index < count) continue;

                        TableRow measure = (TableRow) inflater.inflate(R.layout.measure, parent, false);

                        TextView nameMeasureTV = (TextView) measure.findViewById(R.id.measure_name);
                        nameMeasureTV.setText(m.getName());

                        EditText measureValue = (EditText) measure.findViewById(R.id.measure_value);
                        // The counter is incremented before it is assigned, so after a rebuild the
                        // first field has id 1001 and ids rise in display order across all rows.
                        editTextId++;
                        measureValue.setId(editTextId);
                        measureValue.setOnEditorActionListener(nextFocusActionListener);

                        // The input mode is read again for each field, so a change of mode takes
                        // effect at the next rebuild.
                        if(lContext.getNumberInputMode() == 0) {
                            measureValue.setFocusable(false);
                            measureValue.setFocusableInTouchMode(false);
                        } else {
                            measureValue.setFocusable(true);
                            measureValue.setFocusableInTouchMode(true);
                        }

                        // The watcher writes back by set index, so the tag is correct only while
                        // the list order matches the rows.
                        HolderValue hValue = new HolderValue();
                        hValue.set = position;
                        hValue.measure = m;
                        hValue.item = item;

                        measureValue.setTag(hValue);
                        // The text is set before the watcher is attached, so the initial value is
                        // not written back into the map.
                        measureValue.setText(approach.getExerciseMeasures().get(item).get(m).toString());
                        measureValue.addTextChangedListener(hValue.textWatcher);
                        measureValue.setOnClickListener(onMeasureValueclickListener);

                        TextView shortNameTV = (TextView) measure.findViewById(R.id.measure_short_name);
                        shortNameTV.setText(m.getShortName());

                        measuresTable.addView(measure);
                    }
                }
            } else {
                row = inflater.inflate(R.layout.single_exercise_set_panel, parent, false);
                Set set = this.getItem(position);

                TextView nameApproachTV = (TextView) row.findViewById(R.id.approach_name);
                nameApproachTV.setText(this.context.getString(R.string.prep_approach_title, position + 1));

                CheckBox stretchCB = (CheckBox) row.findViewById(R.id.stretch_approach);
                stretchCB.setChecked(set.isStretch());
                stretchCB.setOnClickListener(this);
                stretchCB.setTag(position);

                TableLayout mesuresTable = (TableLayout) row.findViewById(R.id.measures_table);
                mesuresTable.removeAllViews();

                // Only the first exercise item is used here.
                WorkoutExerciseItem item = workoutExercise.getItems().get(0);

                for (ru.solmenia.fitness.impl.domain.gym.Measure m : set.getExerciseMeasures().get(item).keySet()) {
                    TableRow measure = (TableRow) this.inflater.inflate(R.layout.measure, parent, false);

                    TextView nameMeasureTV = (TextView) measure.findViewById(R.id.measure_name);
                    nameMeasureTV.setText(m.getName());

                    EditText measureValue = (EditText) measure.findViewById(R.id.measure_value);
                    editTextId++;
                    measureValue.setId(editTextId);
                    measureValue.setOnEditorActionListener(nextFocusActionListener);

                    if(lContext.getNumberInputMode() == 0) {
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
                    measureValue.setOnClickListener(onMeasureValueclickListener);

                    TextView shortNameTV = (TextView) measure.findViewById(R.id.measure_short_name);
                    shortNameTV.setText(m.getShortName());
                    mesuresTable.addView(measure);

                }
            }

            return row;
        }

        /**
         * Resets the id counter so that ids restart at 1001 and stay consecutive for
         * nextFocusActionListener.
         */
        public void notifyDataSetChanged() {
            this.parentContainer.removeAllViews();
            editTextId = 1000;
            for (int i = 0; i < getCount(); i++) {
                View row = null;
                row = getView(i, row, this.parentContainer);

                parentContainer.addView(row, i);
            }
        }

        @Override
        public void onClick(View view) {

            // Only the stretch checkboxes are matched by this layout id. The checked state is
            // copied into the set at the tagged position.
            switch (view.getId()) {
                case R.id.stretch_approach:
                    CheckBox cb = (CheckBox) view;
                    int position = (int) view.getTag();
                    Set approach = getItem(position);
                    approach.setStretch(cb.isChecked());
                    break;
                default:
                    break;

            }
        }

        /**
         * Nothing is removed when there is one set or none.
         */
        public void removeSet() {
            if (sets.size() > 1) {
                sets.remove(sets.size() - 1);
            }
        }

        public void setParentView(LinearLayout list) {
            parentContainer = list;
        }

        /**
         * Tag attached to each value field. It identifies the set index, exercise item and measure
         * the field edits, and carries the watcher that writes typed values back.
         */
        public class HolderValue {
            int set;
            Measure measure;
            WorkoutExerciseItem item;

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // getItem here resolves to HolderValue.getItem(), the exercise item, not the
                    // adapter's getItem(int).
                    Map<ru.solmenia.fitness.impl.domain.gym.Measure, Double> measures =
                            sets.get(set).getExerciseMeasures().get(getItem());
                    try {
                        // Every edit replaces the stored value. Text that does not parse,
                        // including an empty field, leaves the last parsed value in place.
                        measures.put(measure, Double.parseDouble(s.toString()));
                    } catch (NumberFormatException e) {
                        // чтобы кто-нибудь не нажал в текст "алмаз"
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

        /**
         * Moves focus to the field whose id is one higher. At the last field no view matches, so
         * returning false lets the default action run.
         */
        private TextView.OnEditorActionListener nextFocusActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    LogUtil.logDebug("CurrentId: " + v.getId(), ExerciseSetListAdapter.this);
                    EditText nextET = (EditText) parentContainer.findViewById(v.getId()+1);
                    if(nextET != null){
                        nextET.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        };
    }

}
