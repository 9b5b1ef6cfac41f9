/*
 * Lists the workouts of one program and lets the user add, rename, delete and reorder them, or
 * open one to see its exercises. The program comes serialized in the arguments. onCreate fetches
 * ProgramManagementService, and onCreateView loads the workouts once into WorkoutsAdapter. Toolbar
 * and row popup menus open dialogs whose results return through the listener methods this fragment
 * implements. Each listener method saves through the service and then refreshes the adapter.
 */
package ru.solmenia.fitness.view.fragment.preparation;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.domain.gym.IWorkout;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.ProgramManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.fragment.commons.DeleteSourceDialog;
import ru.solmenia.fitness.view.fragment.commons.GetNameDialog;
import ru.solmenia.fitness.view.fragment.commons.RenameDialog;
import ru.solmenia.fitness.view.fragment.commons.ReorderFragment;
import ru.obnolio.utilcommons.StringUtils;

public class WorkoutsFragment extends Fragment
            implements GetNameDialog.GetNameListener, ReorderFragment.ReorderListener<IWorkout>,
        RenameDialog.RenameListener<IWorkout>, DeleteSourceDialog.DeleteSourceListener<IWorkout>{
    /**
     * Arguments key shared by getInstance and onCreateView.
     */
    private static final String PROGRAM = "program";
    private IProgram program;
    private ProgramManagementService programMS;
    /**
     * Kept across view recreation, so coming back from WorkoutExercisesFragment does not reload
     * from the service.
     */
    private WorkoutsAdapter adapter;
    /**
     * Workout of the popup button tapped last. The row click handler sets it and
     * popupMenuLickListener reads it.
     */
    private IWorkout workoutForPopupMenu;


    public static WorkoutsFragment getInstance(IProgram program){
        WorkoutsFragment fragment = new WorkoutsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROGRAM, program);
        fragment.setArguments(args);
        return fragment;
    }

    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.reorderItem: {
                    ReorderFragment<IWorkout> reorderFragment = new ReorderFragment<>();
                    reorderFragment.setListener(WorkoutsFragment.this);
                    // Passes the adapter's live list to the dialog; the new order is saved in
                    // successReorder.
                    reorderFragment.setReorderItems(adapter.getWorkouts());
                    reorderFragment.show(getFragmentManager(), "reorder_fragment");
                    break;
                }
                case R.id.addItem:{
                    // Asks for a name; setNameValue then creates the workout.
                    GetNameDialog renameDialog = GetNameDialog.getInstance();
                    renameDialog.setListener(WorkoutsFragment.this);
                    renameDialog.show(getFragmentManager(), "get_name_dialog");
                    break;
                }
                case R.id.showInfo:{
                    Intent instructionsIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app.example/instruction/fitness/tranings_screen"));
                    startActivity(instructionsIntent);
                    break;
                }
                case R.id.goToMain: {
                    // Finishes the activity, unlike the back arrow, which leaves one screen.
                    getActivity().finish();
                    break;
                }
            }
            return true;
        }
    };

    private PopupMenu.OnMenuItemClickListener popupMenuLickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // With no workout chosen, the click is reported as unhandled.
            if(workoutForPopupMenu == null) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.renameItem: {
                    RenameDialog<IWorkout> renameDialog = new RenameDialog<>();
                    renameDialog.setName(workoutForPopupMenu.getName());
                    renameDialog.setRenameObject(workoutForPopupMenu);
                    renameDialog.setListener(WorkoutsFragment.this);
                    renameDialog.show(getFragmentManager(), "rename_dialog");
                    break;
                }
                case R.id.deleteItem: {
                    DeleteSourceDialog<IWorkout> deleteDialog = new DeleteSourceDialog<>();
                    deleteDialog.setDeleteObject(workoutForPopupMenu);
                    deleteDialog.setListener(WorkoutsFragment.this);
                    deleteDialog.show(getFragmentManager(), "delete_dialog");
                    break;
                }
            }
            return true;
        }
    };

    @Override
    public void deleteSource(IWorkout workout) {
        // Deletes through the service first, then drops the same object from the adapter's list by
        // equals.
        programMS.delete(workout, Location.getCurrentLocation(getActivity()));
        adapter.getWorkouts().remove(workout);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        programMS = FactoryService.getInstance(getActivity()).getProgramMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read back each time a view is built, so a recreated view still has its program.
        program = (IProgram)getArguments().getSerializable(PROGRAM);

        View view = inflater.inflate(R.layout.workouts_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.workouts_menu);
        toolbar.setTitle(R.string.workouts);
        toolbar.setSubtitle(program.getName());
        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ListView list = (ListView)view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Opening a workout swaps in its WorkoutExercisesFragment and adds the step to the
                // back stack, so back returns to this list.
                IWorkout workout = (IWorkout) adapter.getItemAtPosition(position);
                WorkoutExercisesFragment exercisesFragment = WorkoutExercisesFragment.getInstance(workout);
                getFragmentManager().beginTransaction().replace(R.id.fragmentView, exercisesFragment)
                        .addToBackStack("workout_exercises_fragment").commit();
            }
        });
        // Only the first onCreateView queries the service; later ones reuse the adapter and its
        // list.
        if(adapter == null){
            adapter = new WorkoutsAdapter(programMS.getWorkouts(program, Location.getCurrentLocation(getActivity())));
        }
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void renameSource(String name, IWorkout workout) {
        // Empty names are ignored. The workout shown in the list is changed in place before
        // saving, so the refresh displays the new name.
        if(!StringUtils.isEmpty(name)){
            workout.setName(name);
            programMS.updateWorkout(workout);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setNameValue(String name) {
        if(!StringUtils.isEmpty(name)){
            // The order argument is the current row count. With three workouts the new one gets 3
            // and is appended last.
            IWorkout workout = programMS.createWorkout(name, program, adapter.getCount());
            // A null result means creation failed; the generic error toast is shown and the list
            // stays unchanged.
            if(workout == null){
                Toast.makeText(getActivity(), R.string.abstract_error, Toast.LENGTH_LONG).show();
            }else{
                adapter.getWorkouts().add(workout);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void successReorder(List<IWorkout> reorderItems, Object tag) {
        // Saves the order from the reorder dialog for this program. The adapter list is not
        // replaced, only refreshed.
        programMS.updateOrderWorkouts(program, reorderItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Row adapter whose getWorkouts exposes the live list that the fragment adds to and removes
     * from.
     */
    private class WorkoutsAdapter extends BaseAdapter {
        private List<IWorkout> workouts;

        public WorkoutsAdapter(List<IWorkout> workouts) {
            this.workouts = workouts;
        }

        @Override
        public int getCount() {
            return workouts.size();
        }

        @Override
        public IWorkout getItem(int position) {
            return workouts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is the workout's id narrowed to int.
            return workouts.get(position).getId().intValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.abstract_simple_name_list_item, null);
            TextView nameView = (TextView)view.findViewById(R.id.name);
            IWorkout workout = getItem(position);
            nameView.setText(workout.getName());
            View popupBtn = view.findViewById(R.id.popupWrapper);
            // The tag ties the button to this row's workout, and the click handler reads it back
            // from the clicked view.
            popupBtn.setTag(workout);
            popupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workoutForPopupMenu = (IWorkout)v.getTag();
                    PopupMenu menu = new PopupMenu(v.getContext(), v);
                    menu.inflate(R.menu.workout_menu);
                    menu.setOnMenuItemClickListener(popupMenuLickListener);
                    menu.show();
                }
            });
            return view;
        }

        public List<IWorkout> getWorkouts() {
            return workouts;
        }
    }
}
