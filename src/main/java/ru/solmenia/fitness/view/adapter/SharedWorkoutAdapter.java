/*
 * Displays shared workouts read-only: each recycled row shows the localized workout name and has
 * its popup button hidden. Child views are looked up once per inflated row and kept in a
 * ViewHolder in the row's tag.
 */
package ru.solmenia.fitness.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class SharedWorkoutAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SharedWorkout> workouts;

    public SharedWorkoutAdapter(LayoutInflater inflater, List<SharedWorkout> trainings) {
        this.inflater = inflater;
        this.workouts = trainings;
    }

    public int getCount() {
        return workouts.size();
    }

    public SharedWorkout getItem(int position) {
        return workouts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View row, final ViewGroup parent) {

        ViewHolder holder;

        if (row == null) {
            // Inflated without a parent, so the root's layout parameters are not resolved against
            // the list.
            row = inflater.inflate(R.layout.abstract_simple_name_list_item, null);

            holder = new ViewHolder();

            holder.nameTV = (TextView) row.findViewById(R.id.name);
            holder.popupBtn = row.findViewById(R.id.popupBtn);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        SharedWorkout workout = getItem(position);

        // The base name is replaced only when the current location is Russian or English and the
        // matching variant is non-empty.
        String name = workout.getName();
        if (Location.getCurrentLocation(row.getContext()).equals(Location.RUSSIAN)
                && !StringUtils.isEmpty(workout.getNameRus())) {
            name = workout.getNameRus();
        } else if (Location.getCurrentLocation(row.getContext()).equals(Location.ENGLISH)
                && !StringUtils.isEmpty(workout.getNameEng())) {
            name = workout.getNameEng();
        }

        holder.nameTV.setText(name);

        // Hidden on every bind, so no row of this list offers a menu.
        holder.popupBtn.setVisibility(View.GONE);

        return row;
    }

    private class ViewHolder {
        TextView nameTV;
        View popupBtn;
    }
}
