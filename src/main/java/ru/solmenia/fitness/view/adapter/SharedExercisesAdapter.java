/*
 * Displays a list of shared exercises, building every row from scratch on each call because its
 * layout depends on the exercise. A superset row gets one child row per item, and those child rows
 * have no menu button. A single-exercise row shows its first item and has a popup menu whose
 * "about" entry opens that item's info. The click listener and the menu listener share the
 * exerciseForPopupMenu field, so the menu always acts on the row whose button was pressed last.
 * Each displayed name starts as the base name and is swapped for the Russian or English variant
 * only when the current location matches and that variant is non-empty.
 */
package ru.solmenia.fitness.view.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.ShowExerciseInfoUtils;
import ru.obnolio.utilcommons.StringUtils;

public class SharedExercisesAdapter extends BaseAdapter {

    private List<SharedExercise> exercises;
    /**
     * Exercise whose popup button was clicked most recently; written by the button listener and
     * read by popupMenuLickListener, null until the first click.
     */
    private SharedExercise exerciseForPopupMenu;

    private LayoutInflater inflater;
    /**
     * Kept for the menu listener, which has no view at hand when it opens exercise info.
     */
    private Context context;

    public SharedExercisesAdapter(Context context, LayoutInflater inflater, List<SharedExercise> exercises) {
        this.context = context;
        this.inflater = inflater;
        this.exercises = exercises;
    }

    public int getCount() {
        return exercises.size();
    }

    public SharedExercise getItem(int position) {
        return exercises.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not tied to a
        // particular exercise.
        return position;
    }

    @SuppressWarnings("unchecked")
    public View getView(final int position, View row, final ViewGroup parent) {


        SharedExercise exercise = getItem(position);
        // The recycled row argument is ignored: a superset row and a single row use different
        // layouts, and superset rows differ in child count.
        View view = null;

        if (exercise.isSuperset()) {
            // Inflating without a parent means the root's layout parameters are not resolved
            // against the list.
            view = inflater.inflate(R.layout.superset_exercise_list_item, null);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.supersetContainer);

            // Child rows are appended to the container in the order getExercises returns them.
            for (SharedExerciseItem item : exercise.getExercises()) {
                View itemView = inflater.inflate(R.layout.exercise_list_item, null);
                TextView mGroupTV = (TextView) itemView.findViewById(R.id.nameGroup);
                String groupName = item.getMuscleGroup().getName();
                // Example: location RUSSIAN with an empty getNameRus keeps the base getName; any
                // other location keeps the base name as well.
                if (Location.getCurrentLocation(view.getContext()).equals(Location.RUSSIAN)
                        && !StringUtils.isEmpty(item.getMuscleGroup().getNameRus())) {
                    groupName = item.getMuscleGroup().getNameRus();
                } else if (Location.getCurrentLocation(view.getContext()).equals(Location.ENGLISH)
                        && !StringUtils.isEmpty(item.getMuscleGroup().getNameEng())) {
                    groupName = item.getMuscleGroup().getNameEng();
                }
                mGroupTV.setText(groupName);

                TextView gymnasticTV = (TextView) itemView.findViewById(R.id.name);
                String name = item.getName();
                if (Location.getCurrentLocation(view.getContext()).equals(Location.RUSSIAN)
                        && !StringUtils.isEmpty(item.getNameRus())) {
                    name = item.getNameRus();
                } else if (Location.getCurrentLocation(view.getContext()).equals(Location.ENGLISH)
                        && !StringUtils.isEmpty(item.getNameEng())) {
                    name = item.getNameEng();
                }
                gymnasticTV.setText(name);


                View popupBtn = itemView.findViewById(R.id.popupBtn);
                // Per-item menus are hidden inside a superset because the menu listener only knows
                // how to show info for a single exercise.
                popupBtn.setVisibility(View.GONE);

                container.addView(itemView);
            }

        } else {
            view = inflater.inflate(R.layout.exercise_list_item, null);

            // A non-superset exercise must hold at least one item; an empty list makes get(0)
            // throw IndexOutOfBoundsException.
            SharedExerciseItem exerciseItem = exercise.getExercises().get(0);
            TextView gymnasticTV = (TextView) view.findViewById(R.id.name);
            String name = exerciseItem.getName();
            if (Location.getCurrentLocation(view.getContext()).equals(Location.RUSSIAN)
                    && !StringUtils.isEmpty(exerciseItem.getNameRus())) {
                name = exerciseItem.getNameRus();
            } else if (Location.getCurrentLocation(view.getContext()).equals(Location.ENGLISH)
                    && !StringUtils.isEmpty(exerciseItem.getNameEng())) {
                name = exerciseItem.getNameEng();
            }
            gymnasticTV.setText(name);

            TextView mGroupTV = (TextView) view.findViewById(R.id.nameGroup);
            String groupName = exerciseItem.getMuscleGroup().getName();
            if (Location.getCurrentLocation(view.getContext()).equals(Location.RUSSIAN)
                    && !StringUtils.isEmpty(exerciseItem.getMuscleGroup().getNameRus())) {
                groupName = exerciseItem.getMuscleGroup().getNameRus();
            } else if (Location.getCurrentLocation(view.getContext()).equals(Location.ENGLISH)
                    && !StringUtils.isEmpty(exerciseItem.getMuscleGroup().getNameEng())) {
                groupName = exerciseItem.getMuscleGroup().getNameEng();
            }

            mGroupTV.setText(groupName);
        }

        View popupBtn = view.findViewById(R.id.popupBtn);
        // Superset rows get no menu; single rows carry their exercise in the button tag so the
        // shared listener can recover it without capturing the position.
        if (exercise.isSuperset()) {
            popupBtn.setVisibility(View.GONE);
        } else {
            popupBtn.setTag(exercise);
            popupBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reading the exercise from the tag at click time, rather than from the
                    // position, keeps it bound to the row that was actually drawn.
                    exerciseForPopupMenu = (SharedExercise) v.getTag();
                    PopupMenu menu = new PopupMenu(v.getContext(), v);
                    menu.inflate(R.menu.shared_exercise_menu);
                    menu.setOnMenuItemClickListener(popupMenuLickListener);
                    menu.show();
                }
            });
        }


        return view;
    }

    /**
     * One listener instance serves every row; it relies on exerciseForPopupMenu to know which
     * exercise was picked.
     */
    protected PopupMenu.OnMenuItemClickListener popupMenuLickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (exerciseForPopupMenu != null) {
                switch (item.getItemId()) {
                    case R.id.aboutItem:
                        // Only the first item is shown, which matches the single-exercise rows
                        // that are the only ones with a menu.
                        SharedExerciseItem exerciseItem = exerciseForPopupMenu.getExercises().get(0);
                        ShowExerciseInfoUtils.showInfo(exerciseItem, context);
                        break;
                    default:
                        break;
                }
            }
            // Returning false reports the menu click as not consumed.
            return false;
        }
    };
}
