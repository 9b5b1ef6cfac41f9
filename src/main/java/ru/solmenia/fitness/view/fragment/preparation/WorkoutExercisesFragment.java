/*
 * Shows the exercises of one workout and lets the user add, rename, delete, reorder and inspect
 * them, or start the workout. The workout arrives serialized in the fragment arguments. onCreate
 * fetches the program and statistics services, and onCreateView reads the workout, builds the
 * toolbar and loads the list through ProgramManagementService into WorkoutExerciseAdapter. Toolbar
 * and row popup menus open dialogs that call back into this fragment through the listener
 * interfaces it implements. Each callback writes its change through the service and then refreshes
 * the adapter. Adding exercises goes through AddExerciseActivity and comes back in
 * onActivityResult, which reloads the whole list.
 */
package ru.solmenia.fitness.view.fragment.preparation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.fitness.view.AddExerciseActivity;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.fragment.commons.DeleteSourceDialog;
import ru.solmenia.fitness.view.fragment.commons.RenameDialog;
import ru.solmenia.fitness.view.fragment.commons.ReorderFragment;
import ru.solmenia.fitness.view.utils.ShowExerciseInfoUtils;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Serves as listener for whole-workout reorder, rename, delete and add-type choice. Reordering
 * inside a superset uses the separate reorderSupersetListener, because its items are
 * WorkoutExerciseItem rather than WorkoutExercise.
 */
public class WorkoutExercisesFragment extends Fragment
        implements ReorderFragment.ReorderListener<WorkoutExercise>,
        RenameDialog.RenameListener<WorkoutExercise>,
        DeleteSourceDialog.DeleteSourceListener<WorkoutExercise>,
        AddExerciseTypeChoiseFragment.ChoiseExerciseTypeListener{
    /**
     * These request codes tell the two AddExerciseActivity launches apart in onActivityResult.
     * Both refresh the list, but only the second adds the chosen exercises as one superset.
     */
    private static final int REQUEST_CODE_ADD_EXERCISES = 1001;
    private static final int REQUEST_CODE_ADD_EXERCISES_FOR_SUPERSET = 1002;

    /**
     * Arguments key under which getInstance stores the workout and onCreateView reads it back.
     */
    private static final String WORKOUT = "workout";
    private IWorkout workout;
    /**
     * Created on the first onCreateView and kept afterwards, so a view rebuilt after returning
     * from the back stack reuses the loaded list instead of querying again.
     */
    private WorkoutExerciseAdapter adapter;
    private ProgramManagementService programMS;
    private StatisticsManagementService statisticsMS;

    /**
     * Exercise whose popup button was tapped last. The row click handler sets it, and
     * popupMenuLickListener reads it so the chosen action applies to that row.
     */
    private WorkoutExercise workoutExerciseForPopupMenu;

    private PopupMenu.OnMenuItemClickListener popupMenuLickListener =new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Without a chosen exercise the click is reported as unhandled.
            if(workoutExerciseForPopupMenu == null) {
                return false;
            }
            switch (item.getItemId()) {
                // Prefills the dialog with the current name; the entered name comes back in
                // renameSource.
                case R.id.renameItem: {
                    RenameDialog<WorkoutExercise> renameDialog = new RenameDialog<>();
                    renameDialog.setName(workoutExerciseForPopupMenu.getName());
                    renameDialog.setRenameObject(workoutExerciseForPopupMenu);
                    renameDialog.setListener(WorkoutExercisesFragment.this);
                    renameDialog.show(getFragmentManager(), "rename_dialog");
                    break;
                }
                // The confirmed deletion comes back through deleteSource.
                case R.id.deleteItem: {
                    DeleteSourceDialog<WorkoutExercise> deleteDialog = new DeleteSourceDialog<>();
                    deleteDialog.setDeleteObject(workoutExerciseForPopupMenu);
                    deleteDialog.setListener(WorkoutExercisesFragment.this);
                    deleteDialog.show(getFragmentManager(), "delete_dialog");
                    break;
                }
                case R.id.aboutItem: {
                    ShowExerciseInfoUtils.showInfo(workoutExerciseForPopupMenu.getExercise(), getActivity());
                    break;
                }
                // Reorders the exercises inside one superset. The superset itself travels as the
                // dialog tag, so the listener knows which WorkoutExercise to save.
                case R.id.reorderItem: {
                    ReorderFragment<WorkoutExerciseItem> reorderFragment = new ReorderFragment<>();
                    reorderFragment.setListener(reorderSupersetListener);
                    reorderFragment.setReorderItems(workoutExerciseForPopupMenu.getItems());
                    reorderFragment.setTag(workoutExerciseForPopupMenu);
                    reorderFragment.show(getFragmentManager(), "reorder_fragment");
                    break;
                }
            }
            return true;
        }
    };

    private ReorderFragment.ReorderListener<WorkoutExerciseItem> reorderSupersetListener = new ReorderFragment.ReorderListener<WorkoutExerciseItem>() {
        @Override
        public void successReorder(List<WorkoutExerciseItem> reorderItems, Object tag) {
            // Rewrites superOrder as the position in the returned list. For example, items
            // returned as [C, A, B] get 0, 1 and 2.
            int i =0;
            for (WorkoutExerciseItem item: reorderItems) {
                item.setSuperOrder(i);
                i++;
            }
            WorkoutExercise workoutExercise = (WorkoutExercise)tag;
            // Saves the whole superset within this workout, using the WorkoutExercise carried as
            // the dialog tag.
            programMS.updateExerciseForWorkout(workout, workoutExercise);
            adapter.notifyDataSetChanged();

        }
    };

    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.addItem:{
                    // The choice dialog calls back choiseSimpleExercise or choiseSupersetExercise.
                    AddExerciseTypeChoiseFragment typeChoiseFragment = AddExerciseTypeChoiseFragment.getInstance();
                    typeChoiseFragment.setListener(WorkoutExercisesFragment.this);
                    typeChoiseFragment.show(getFragmentManager(), "type_choise_dialog");
                    break;
                }
                case R.id.reorderItem: {
                    ReorderFragment<WorkoutExercise> reorderFragment = new ReorderFragment<>();
                    reorderFragment.setListener(WorkoutExercisesFragment.this);
                    // Hands the adapter's own list to the dialog; the result is saved in
                    // successReorder.
                    reorderFragment.setReorderItems(adapter.getExercises());
                    reorderFragment.show(getFragmentManager(), "reorder_fragment");
                    break;
                }
                case R.id.showInfo:{
                    // Opens the instruction page in whichever app handles ACTION_VIEW.
                    Intent instructionsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/instruction/fitness/training_gymnastics_screen"));
                    startActivity(instructionsIntent);
                    break;
                }
                case R.id.goToMain: {
                    // Finishes the host activity, unlike the navigation arrow, which only goes
                    // back one step.
                    getActivity().finish();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Stores the workout in the arguments bundle as a Serializable, which the framework keeps when
     * it recreates the fragment.
     */
    public static WorkoutExercisesFragment getInstance(IWorkout workout){
        WorkoutExercisesFragment fragment = new WorkoutExercisesFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORKOUT, workout);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void choiseSimpleExercise() {
        Intent simpleExerciseIntent = new Intent(getActivity(), AddExerciseActivity.class);
        // Asks AddExerciseActivity for plain exercises. The result comes back under
        // REQUEST_CODE_ADD_EXERCISES.
        simpleExerciseIntent.putExtra(AddExerciseActivity.ADD_EXERCISE_TYPE_PARAM, AddExerciseActivity.ADD_EXERCISES_TYPE);
        startActivityForResult(simpleExerciseIntent, REQUEST_CODE_ADD_EXERCISES);
    }

    @Override
    public void choiseSupersetExercise() {
        Intent supersetExerciseIntent = new Intent(getActivity(), AddExerciseActivity.class);
        // Asks for exercises to form a superset. The result comes back under
        // REQUEST_CODE_ADD_EXERCISES_FOR_SUPERSET.
        supersetExerciseIntent.putExtra(AddExerciseActivity.ADD_EXERCISE_TYPE_PARAM, AddExerciseActivity.ADD_SUPER_EXERCISES_TYPE);
        startActivityForResult(supersetExerciseIntent, REQUEST_CODE_ADD_EXERCISES_FOR_SUPERSET);
    }

    /**
     * Deletes through the service first, then removes the same object from the adapter's list by
     * equals.
     */
    @Override
    public void deleteSource(WorkoutExercise workoutExercise) {
        programMS.delete(workoutExercise);
        adapter.getExercises().remove(workoutExercise);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_ADD_EXERCISES:{
                if(resultCode == Activity.RESULT_OK){
                    // Reads the picked exercises from the "exercises" extra. A null or empty list
                    // adds nothing.
                    List<IExercise> addGymnastics =data.getParcelableArrayListExtra("exercises");
                    if(addGymnastics != null && !addGymnastics.isEmpty()){
                        programMS.addExercisesToWorkout(workout, addGymnastics, false);
                    }

                }
                // Runs even when the user cancelled. The list is cleared and refilled in place, so
                // the adapter keeps the same List object it was built with.
                adapter.getExercises().clear();
                adapter.getExercises().addAll(programMS.getExercises(workout, Location.getCurrentLocation(getActivity())));
                adapter.notifyDataSetChanged();
                break;
            }
            case REQUEST_CODE_ADD_EXERCISES_FOR_SUPERSET:{
                if(resultCode == Activity.RESULT_OK){
                    List<IExercise> addGymnastics =data.getParcelableArrayListExtra("exercises");
                    if(addGymnastics != null && !addGymnastics.isEmpty()){
                        // All chosen exercises go into a single superset call rather than one call
                        // per exercise.
                        programMS.addSupersetExerciseToWorkout(workout, addGymnastics, null, false);
                    }

                }
                adapter.getExercises().clear();
                adapter.getExercises().addAll(programMS.getExercises(workout, Location.getCurrentLocation(getActivity())));
                adapter.notifyDataSetChanged();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services are obtained here because onCreate runs before onCreateView, where
        // programMS first loads the list.
        FactoryService factoryService = FactoryService.getInstance(getActivity());
        programMS = factoryService.getProgramMS();
        statisticsMS = factoryService.getStatisticsMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again from the arguments on every view creation, so a recreated view still has its
        // workout.
        workout = (IWorkout)getArguments().get(WORKOUT);
        View view = inflater.inflate(R.layout.exercises_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.exercises_menu);
        toolbar.setTitle(R.string.exercises);
        toolbar.setSubtitle(workout.getName());
        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Behaves like the system back key, popping this screen off the back stack if it
                // was added with one.
                getActivity().onBackPressed();
            }
        });
        View startBtn = view.findViewById(R.id.startBtn);
        ViewUtils.setGreenBackground(startBtn, getActivity());
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the live workout screen, passing only the workout id under
                // "workout_id_param".
                Intent workoutIntent = new Intent(getActivity(), WorkoutActivity.class);
                workoutIntent.putExtra("workout_id_param", workout.getId());
                startActivity(workoutIntent);
            }
        });
        ListView list = (ListView)view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Opening an exercise replaces this fragment in R.id.fragmentView with its
                // SetsFragment and records the step on the back stack, so back returns here.
                WorkoutExercise exercise = (WorkoutExercise) adapter.getItemAtPosition(position);
                SetsFragment setsFragment = SetsFragment.getInstance(exercise);
                getFragmentManager().beginTransaction().replace(R.id.fragmentView, setsFragment)
                        .addToBackStack("sets_fragment").commit();
            }
        });
        // Only the first view creation loads from the service. Later ones, such as after returning
        // from SetsFragment, reuse the adapter and its list.
        if(adapter == null){
            adapter = new WorkoutExerciseAdapter(programMS.getExercises(workout, Location.getCurrentLocation(getActivity())));
        }
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void renameSource(String name, WorkoutExercise workoutExercise) {
        // Ignores empty names and supersets. For a single exercise it renames the underlying
        // IExercise and saves it with updateExercise, not through the workout.
        if(!StringUtils.isEmpty(name) && !workoutExercise.isSuperset()){
            IExercise exercise = workoutExercise.getExercise();
            exercise.setName(name);
            programMS.updateExercise(exercise);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void successReorder(List<WorkoutExercise> reorderItems, Object tag) {
        // Saves the order returned by the whole-workout reorder dialog. The adapter's list is not
        // swapped for reorderItems; only the adapter is refreshed.
        programMS.updateExercisesForWorkouts(workout, reorderItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Row adapter over the fragment's list. getExercises exposes the live list that the fragment
     * clears, refills and edits directly.
     */
    private class WorkoutExerciseAdapter extends BaseAdapter{
        List<WorkoutExercise> exercises;

        public WorkoutExerciseAdapter(List<WorkoutExercise> exercises) {
            this.exercises = exercises;
        }

        @Override
        public int getCount() {
            return exercises.size();
        }

        public List<WorkoutExercise> getExercises() {
            return exercises;
        }

        @Override
        public WorkoutExercise getItem(int position) {
            return exercises.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            TextView gymnasticTV;
            TextView  mGroupTV;
            WorkoutExercise workoutExercise = getItem(position);
            // A fresh row is inflated on every call; the passed row is not reused.
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View view;
            // One item means a plain exercise row. More items mean a superset, drawn as a
            // container holding one nested exercise row per item, in getItems order.
            if(workoutExercise.getItems().size() == 1){
                view = mInflater.inflate(R.layout.exercise_list_item, null);
                gymnasticTV = (TextView) view.findViewById(R.id.name);
                mGroupTV = (TextView) view.findViewById(R.id.nameGroup);
                IExercise exercise = getItem(position).getExercise();
                mGroupTV.setText(exercise.getMuscleGroup().getName());
                gymnasticTV.setText(exercise.getName());
            }else{
                view = mInflater.inflate(R.layout.superset_exercise_list_item, null);
                LinearLayout container = (LinearLayout) view.findViewById(R.id.supersetContainer);
                for (WorkoutExerciseItem item: workoutExercise.getItems()) {
                    View gymnasticView = mInflater.inflate(R.layout.exercise_list_item, null);
                    mGroupTV = (TextView) gymnasticView.findViewById(R.id.nameGroup);
                    gymnasticTV = (TextView) gymnasticView.findViewById(R.id.name);
                    // Each nested row hides its own menu button, so a superset offers only its
                    // superset-level menu.
                    gymnasticView.findViewById(R.id.popupBtnWrapper).setVisibility(View.GONE);
                    mGroupTV.setText(item.getExercise().getMuscleGroup().getName());
                    gymnasticTV.setText(item.getExercise().getName());
                    container.addView(gymnasticView);
                }
            }
            View popupBtn = view.findViewById(R.id.popupBtnWrapper);
            // The tag ties the button to this row's exercise, and the click handler reads it back
            // from the clicked view.
            popupBtn.setTag(workoutExercise);
            popupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workoutExerciseForPopupMenu = (WorkoutExercise)v.getTag();
                    PopupMenu menu = new PopupMenu(v.getContext(), v);
                    // Supersets get the menu with the inner reorder action; single exercises get
                    // the plain exercise menu.
                    if(workoutExerciseForPopupMenu.isSuperset()){
                        menu.inflate(R.menu.superset_exercise_menu);
                    }else{
                        menu.inflate(R.menu.exercise_menu);
                    }

                    menu.setOnMenuItemClickListener(popupMenuLickListener);
                    menu.show();
                }
            });
            return view;
        }
    }
}
