/*
 * Displays workout statistics from a list the adapter owns, filled through rewriteStatistic and
 * shown in rows recycled through a ViewHolder. Each row shows the program name, date, workout name
 * and duration, each through a formatted string resource. Pressing a row's popup button stores
 * that row's entry in workoutForPopupMenu and opens a menu. Choosing delete passes the stored
 * entry to the registered DeleteWorkoutStatisticsListener, then removes it locally and refreshes.
 * The listener has to be set before delete is chosen.
 */
package ru.solmenia.fitness.view.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.view.utils.WorkoutStatisticHelper;
import ru.obnolio.utilcommons.Utils;

public class WorkoutsStatisticsAdapter extends BaseAdapter {

    /**
     * Must be set through setDeleteWorkoutStatisticsListener before a delete is chosen; the menu
     * handler calls it without a null check.
     */
    private DeleteWorkoutStatisticsListener deleteWorkoutStatisticsListener;

    /**
     * Owned by the adapter and starts empty; getItems returns this same live list.
     */
    private List<WorkoutStatisticHelper> statistics = new ArrayList<WorkoutStatisticHelper>();
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    private Context context;

    public WorkoutsStatisticsAdapter(Context context, LayoutInflater inflater) {
        this.inflater = inflater;
        this.context = context;
        // The pattern comes from R.string.datetime_format and is applied with the default locale.
        dateFormat = new SimpleDateFormat(context.getString(R.string.datetime_format));
    }

    public int getCount() {
        return statistics.size();
    }

    public WorkoutStatisticHelper getItem(int position) {
        return statistics.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public List<WorkoutStatisticHelper> getItems() {
        return statistics;
    }

    public View getView(final int position, View row, final ViewGroup parent) {

        ViewHolder holder;

        if (row == null) {
            row = inflater.inflate(R.layout.workout_statistic_item, parent, false);
            holder = new ViewHolder();
            holder.complexNameTV = (TextView) row.findViewById(R.id.programName);
            holder.dateTV = (TextView) row.findViewById(R.id.workoutDate);
            holder.trainingNameTV = (TextView) row.findViewById(R.id.workoutName);
            holder.trainingDurationTV = (TextView) row.findViewById(R.id.workoutDuration);
            holder.popupBtn = row.findViewById(R.id.popupBtnWrapper);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        WorkoutStatisticHelper stat = getItem(position);

        holder.complexNameTV.setText(context.getString(R.string.complex_name, stat.getProgramName()));

        if (stat.getWorkoutDate() == null) {
            // A missing date shows a dash in place of the formatted value.
            holder.dateTV.setText(context.getString(R.string.training_date, "-"));
        } else {
            holder.dateTV.setText(context.getString(R.string.training_date, dateFormat.format(stat.getWorkoutDate())));
        }

        holder.trainingNameTV.setText(context.getString(R.string.training_name, stat.getWorkoutName()));
        // The duration value is turned into text by Utils.getDurationHoursAndMinutes before it is
        // formatted.
        holder.trainingDurationTV.setText(context.getString(R.string.training_duration, Utils.getDurationHoursAndMinutes(stat.getTrainingDuration())));

        // The tag and listener are set again on every bind, so a recycled row always points at its
        // current entry.
        holder.popupBtn.setTag(stat);
        holder.popupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workoutForPopupMenu = (WorkoutStatisticHelper) v.getTag();
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.inflate(R.menu.workout_statistics_menu);
                menu.setOnMenuItemClickListener(popupMenuLickListener);
                menu.show();
            }
        });

        return row;
    }

    /**
     * Last entry whose button was pressed; it stays set after that entry is deleted.
     */
    protected WorkoutStatisticHelper workoutForPopupMenu;

    protected PopupMenu.OnMenuItemClickListener popupMenuLickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteItem:
                    if (workoutForPopupMenu != null) {
                        // The external listener is told first, then the entry leaves the local
                        // list and the view is refreshed.
                        deleteWorkoutStatisticsListener.deleteWorkoutStatistics(workoutForPopupMenu);
                        statistics.remove(workoutForPopupMenu);
                        WorkoutsStatisticsAdapter.this.notifyDataSetChanged();
                    }
                    break;
            }
            // Returning false reports the menu click as not consumed.
            return false;
        }
    };

    public interface DeleteWorkoutStatisticsListener {
        void deleteWorkoutStatistics(WorkoutStatisticHelper statistic);
    }

    /**
     * Copies the entries into the owned list; null or empty input leaves it empty. Observers are
     * not notified here, so the caller has to call notifyDataSetChanged.
     */
    public void rewriteStatistic(List<WorkoutStatisticHelper> statistic) {
        statistics.clear();
        if (statistic != null && !statistic.isEmpty()) {
            statistics.addAll(statistic);
        }
    }

    public void setDeleteWorkoutStatisticsListener(DeleteWorkoutStatisticsListener deleteWorkoutStatisticsListener) {
        this.deleteWorkoutStatisticsListener = deleteWorkoutStatisticsListener;
    }

    private class ViewHolder {
        TextView complexNameTV;
        TextView dateTV;
        TextView trainingNameTV;
        TextView trainingDurationTV;
        View popupBtn;
    }
}
