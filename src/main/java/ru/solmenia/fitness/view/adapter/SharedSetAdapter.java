/*
 * Displays the sets of one shared exercise as panels, choosing between two panel layouts with the
 * superset flag given at construction. Each panel gets a 1-based title and a stretch marker from
 * fillBasicInfo, and then its measures table is filled. In a superset each item contributes a name
 * header followed by one row per measure. A single exercise lists only the measures of the set's
 * first item. Rows are rebuilt from scratch on each call.
 */
package ru.solmenia.fitness.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExerciseItem;
import ru.solmenia.fitness.impl.domain.synchronize.SharedMeasure;
import ru.solmenia.fitness.impl.domain.synchronize.SharedSet;
import ru.solmenia.fitness.impl.utils.Location;
import ru.obnolio.utilcommons.StringUtils;

public class SharedSetAdapter extends BaseAdapter {

    private List<SharedSet> sets;
    private LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime; it decides both the panel layout and whether exercise
     * names are listed in the table.
     */
    private boolean superset;

    public SharedSetAdapter(LayoutInflater inflater, List<SharedSet> sets, boolean superset) {
        this.inflater = inflater;
        this.sets = sets;
        this.superset = superset;
    }

    public int getCount() {
        return sets.size();
    }

    public SharedSet getItem(int position) {
        return sets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View row, final ViewGroup parent) {

        SharedSet set = getItem(position);
        View view;
        // The recycled row is not reused, so each call inflates and fills a complete panel.
        if (superset) {
            view = inflater.inflate(R.layout.multiple_shared_set_panel, parent, false);
            fillBasicInfo(view, position, set);
            TableLayout measuresTable = (TableLayout) view.findViewById(R.id.measuresTable);
            // Clearing first leaves the table holding only the rows added below, whatever the
            // layout itself contains.
            measuresTable.removeAllViews();

            for (SharedExerciseItem item : set.getItems()) {

                // The name header is added straight to the table, ahead of that item's measure
                // rows, so the table reads header, measures, header, measures and so on.
                TextView exerciseNameTV = (TextView) inflater.inflate(R.layout.exercise_name_for_multiple_gymnastic_approach, parent, false);


                String name = item.getName();
                if (Location.getCurrentLocation(view.getContext()).equals(Location.RUSSIAN)
                        && !StringUtils.isEmpty(item.getNameRus())) {
                    name = item.getNameRus();
                } else if (Location.getCurrentLocation(view.getContext()).equals(Location.ENGLISH)
                        && !StringUtils.isEmpty(item.getNameEng())) {
                    name = item.getNameEng();
                }

                exerciseNameTV.setText(name);
                measuresTable.addView(exerciseNameTV);

                for (SharedMeasure m : item.getValues()) {
                    // Each measure becomes one TableRow with name, value and short name, for
                    // example a name, the value 20 and a short unit label.
                    TableRow measure = (TableRow) inflater.inflate(R.layout.shared_measure, parent, false);

                    TextView nameMeasureTV = (TextView) measure.findViewById(R.id.measureName);
                    nameMeasureTV.setText(m.getName());

                    TextView measureValue = (TextView) measure.findViewById(R.id.measureValue);
                    // Appending an empty string turns the value into text before it is set.
                    measureValue.setText(m.getValue() + "");

                    TextView shortNameTV = (TextView) measure.findViewById(R.id.measureShortName);
                    shortNameTV.setText(m.getShortName());

                    measuresTable.addView(measure);
                }

            }
        } else {
            view = inflater.inflate(R.layout.single_shared_set_panel, parent, false);
            fillBasicInfo(view, position, set);
            TableLayout measuresTable = (TableLayout) view.findViewById(R.id.measuresTable);
            measuresTable.removeAllViews();

            // A single-exercise set must contain at least one item; otherwise get(0) throws
            // IndexOutOfBoundsException.
            SharedExerciseItem item = set.getItems().get(0);
            for (SharedMeasure m : item.getValues()) {
                TableRow measure = (TableRow) inflater.inflate(R.layout.shared_measure, parent, false);

                TextView nameMeasureTV = (TextView) measure.findViewById(R.id.measureName);
                nameMeasureTV.setText(m.getName());

                TextView measureValue = (TextView) measure.findViewById(R.id.measureValue);
                measureValue.setText(m.getValue() + "");

                TextView shortNameTV = (TextView) measure.findViewById(R.id.measureShortName);
                shortNameTV.setText(m.getShortName());

                measuresTable.addView(measure);
            }
        }

        return view;
    }

    /**
     * Shared by both layouts, which must both contain the setTitle and stretchSet views.
     */
    private void fillBasicInfo(View row, int position, SharedSet set) {

        TextView nameApproachTV = (TextView) row.findViewById(R.id.setTitle);
        // Positions are 0-based, so the first set (position 0) gets the number 1 in the formatted
        // title.
        nameApproachTV.setText(row.getContext().getString(R.string.prep_approach_title, position + 1));

        View stretchCB = row.findViewById(R.id.stretchSet);

        if (set.isStretch()) {
            stretchCB.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so panels keep the same shape
            // whether or not a set is a stretch.
            stretchCB.setVisibility(View.INVISIBLE);
        }
    }
}
