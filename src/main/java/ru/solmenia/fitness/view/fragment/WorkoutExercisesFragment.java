/*
 * Shows the current workout's exercises as a list of cards, highlights the one the workout helper
 * reports as current, and offers a popup menu on single-exercise cards. onCreate must run before
 * onCreateView, because the adapter reads its exercises from the management service obtained
 * there. onCreateView also stores the inflater that the adapter reuses for every row. The popup
 * click listener records the tapped row's tag in a shared field, and the menu listener later reads
 * it to open either exercise info or the hosting activity's statistics screen.
 */
package ru.solmenia.fitness.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExerciseItem;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.WorkoutManagementService;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.fitness.view.WorkoutActivity;
import ru.solmenia.fitness.view.utils.ShowExerciseInfoUtils;
import ru.obnolio.utilcommons.domain.interfaces.INameable;

public class WorkoutExercisesFragment extends Fragment {


/**
 * Kept from onCreateView so getView can inflate rows; it stays null until the view has been
 * created.
 */
private LayoutInflater inflater;
    private ListView exerciseList;



    private WorkoutManagementService workoutMS;
    private LocalContext lContext;
    private FactoryService factory;

    private WorkoutExercisesFragment.ExerciseListAdapter adapter;

    /**
     * Set by popupClickListener from the tapped view's tag and read by popupMenuClickListener when
     * a menu item is chosen; it keeps the last tapped object after the menu closes.
     */
    private INameable sourceForComtextMenu;
    
    
@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        factory            = FactoryService.getInstance(getActivity());
        lContext           = factory.getContext();
        workoutMS = WorkoutManagementService.getInstance(getContext());
    }


        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.workout_exercises_fragment_layout, container, false);

        exerciseList   = (ListView) layout.findViewById(R.id.gymnastics_list);

        // The hosting activity must be a WorkoutActivity that implements the item click listener
        // interface, otherwise this cast throws ClassCastException.
        exerciseList.setOnItemClickListener((WorkoutActivity)getActivity());
        
        // refresh only calls notifyDataSetChanged, so rows show later changes only if they are
        // made in the list the adapter holds.
        adapter = new ExerciseListAdapter(workoutMS.getWorkoutHelper().getNativeExercises());
        exerciseList.setAdapter(adapter);

        ViewUtils.setGreenBackground(layout.findViewById(R.id.timer_on_btn),getActivity());
        ViewUtils.setGreenBackground(layout.findViewById(R.id.chronometer_btn),getActivity());

        return layout;
    }

       /**
        * Does nothing before onCreateView has created the adapter. With needReselect it scrolls to
        * selectedIndex, the position last drawn as current, which is 0 until such a row has been
        * rendered.
        */
       public void refresh(boolean needReselect) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (needReselect)
                exerciseList.setSelection(adapter.getSelectedIndex());
        }
    }
        
protected PopupMenu.OnMenuItemClickListener popupMenuClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (sourceForComtextMenu != null) {
                        switch (item.getItemId()) {
                            case R.id.aboutItem:
                                showExerciseInfo((WorkoutExercise)sourceForComtextMenu);
                                break;
                            case R.id.statisticsItem:
                                showExerciseStatistics((WorkoutExercise)sourceForComtextMenu);
                                break;
                        }
                    }
            // Returning false reports the click as not consumed; a handled item has already run
            // its action by this point.
            return false;
        }
        };
        
public View.OnClickListener popupClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In getView the tag is the row's WorkoutExercise. Any other INameable is
                    // stored here but gets no menu.
                    sourceForComtextMenu = (INameable) view.getTag();
                    //show menu only for objects in list
                    if (sourceForComtextMenu instanceof WorkoutExercise) {
                        WorkoutExercise we =(WorkoutExercise)sourceForComtextMenu;
                        // Only single-item exercises get a menu, matching getView, which attaches
                        // this listener only to those rows.
                        if (we.getItems().size() == 1){
                        PopupMenu popup = new PopupMenu(getActivity(), view);
                        popup.inflate(R.menu.workout_exercise_menu);
                        popup.setOnMenuItemClickListener(popupMenuClickListener);
                        popup.show();
                        }
                    }
                    }
        };

    private void showExerciseInfo(WorkoutExercise we) {
        IExercise exercise = we.getExercise();
        ShowExerciseInfoUtils.showInfo(exercise, getActivity());
    }

    private void showExerciseStatistics(WorkoutExercise workoutExercise) {
        // getActivity returns null once the fragment is detached, so a late menu click is ignored
        // instead of throwing.
        if (getActivity()!=null)
            ((WorkoutActivity)getActivity()).showExerciseStatistics(workoutExercise);
    }

    /**
     * Builds one view per WorkoutExercise. convertView is never reused, so every call inflates new
     * views.
     */
    private class ExerciseListAdapter extends BaseAdapter {
        private List<WorkoutExercise> workoutExercises;
        int activeColor;
        /**
         * Position of the row last drawn as current; getView updates it and refresh reads it.
         */
        private int selectedIndex = 0;

        public ExerciseListAdapter(List<WorkoutExercise> workoutExercises) {
            this.workoutExercises = workoutExercises;
            activeColor = WorkoutExercisesFragment.this.getResources().getColor(R.color.green_label);
        }


        @Override
        public int getCount() {
            return workoutExercises.size();
        }

        @Override
        public WorkoutExercise getItem(int position) {
            return workoutExercises.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they follow the list order rather than the exercise.
            return position;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkoutExercise tg = getItem(position);
            View r;

            // Example: an exercise with 1 item gets a single card with a popup button, while a
            // superset with 3 items gets a container holding 3 inner cards without popups.
            if (tg.getItems().size() == 1) {
                r = WorkoutExercisesFragment.this.inflater.inflate(R.layout.exercise_list_item_for_fragment, null);
                TextView exerciseTV = (TextView) r.findViewById(R.id.name_complex);

                IExercise e = getItem(position).getExercise();
                exerciseTV.setText(e.getName());
                // getCurrentWorkoutExercise is dereferenced here, so it must not return null while
                // rows are being drawn.
                if (workoutMS.getWorkoutHelper().getCurrentWorkoutExercise().equals(tg)) {
                    ((CardView) r).setCardBackgroundColor(activeColor);
                    exerciseTV.setTextColor(WorkoutExercisesFragment.this.getResources().getColor(android.R.color.white));
                    selectedIndex = position;
                } else {
                    ((CardView) r).setCardBackgroundColor(Color.WHITE);
                    exerciseTV.setTextColor(getResources().getColor(android.R.color.black));
                }
                View popupBtn = r.findViewById(R.id.popupBtnWrapper);
                popupBtn.setTag(tg);
                popupBtn.setOnClickListener(popupClickListener);
            }
            else {
                r = WorkoutExercisesFragment.this.inflater.inflate(R.layout.superset_exercise_list_item_for_fragment, null);
               LinearLayout container = (LinearLayout) r.findViewById(R.id.supersetContainer);
                for (WorkoutExerciseItem item : tg.getItems()) {
                    View exerciseView = WorkoutExercisesFragment.this.inflater.inflate(R.layout.exercise_list_item_for_fragment_without_popup, null);
                    TextView exerciseTV = (TextView) exerciseView.findViewById(R.id.name);
                    exerciseTV.setText(item.getExercise().getName());
                    // The comparison uses the parent exercise, not the item, so all cards of the
                    // current superset are highlighted together.
                    if (workoutMS.getWorkoutHelper().getCurrentWorkoutExercise().equals(tg)) {
                        ((CardView) exerciseView).setCardBackgroundColor(activeColor);
                        exerciseTV.setTextColor(WorkoutExercisesFragment.this.getResources().getColor(android.R.color.white));
                        selectedIndex = position;
                    } else {
                        ((CardView) exerciseView).setCardBackgroundColor(Color.WHITE);
                        exerciseTV.setTextColor(getResources().getColor(android.R.color.black));
                    }
                    container.addView(exerciseView);
                }
                }

            return r;
        }
    }
}
