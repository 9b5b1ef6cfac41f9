/*
 * Shows the results of one saved workout: its duration as text and, in a WebView, an HTML table of
 * exercise values for each measure. Instances are meant to come from getInstance, because
 * onCreateView reads the statistic id from the arguments bundle. onCreate fetches the statistics
 * service. onCreateView asks that service for measure data at the current location and, when there
 * is data, builds the HTML with HtmlResultHelper. On recreation the WebView restores the state
 * that onSaveInstanceState wrote into the bundle instead of rebuilding the page.
 */
package ru.solmenia.fitness.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.gym.Measure;
import ru.solmenia.fitness.impl.domain.gym.WorkoutExercise;
import ru.solmenia.fitness.impl.domain.statistic.WorkoutStatistic;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.StatisticsManagementService;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.HtmlResultHelper;
import ru.solmenia.fitness.view.utils.WorkoutExerciseValues;
import ru.solmenia.fitness.view.utils.WorkoutMeasuresStatisticHelper;
import ru.obnolio.utilcommons.Utils;

public class WorkoutStatisticsFragment extends Fragment {
/**
 * Argument key under which getInstance stores the statistic id.
 */
private static final String STATISTIC_ID = "statistic_id";
    private WebView webView;

    public static WorkoutStatisticsFragment getInstance(int workoutStatisticId) {
        WorkoutStatisticsFragment fragment = new WorkoutStatisticsFragment();
        Bundle args = new Bundle();
        args.putInt(STATISTIC_ID, workoutStatisticId);
        fragment.setArguments(args);
        return fragment;
    }

    private StatisticsManagementService statisticsMS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statisticsMS = FactoryService.getInstance(getActivity()).getStatisticsMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_statistics_fragment_layout, container, false);

        // getArguments is null if the fragment was created without getInstance, and this call
        // would then throw.
        int workoutStatisticsId = getArguments().getInt(STATISTIC_ID);

        WorkoutMeasuresStatisticHelper mHelper=statisticsMS.getWorkoutMeasureStatistic(workoutStatisticsId,
                Location.getCurrentLocation(getActivity()));

        // With no measure data the layout is returned unfilled and webView stays null.
        if (mHelper!=null) {

            WorkoutStatistic  workoutStat=statisticsMS.getWorkoutStatisticById(workoutStatisticsId);

            // Duration in milliseconds: a start at 10:00 and an end at 11:30 give 5,400,000 ms,
            // which getDurationHoursAndMinutes formats. Both dates must be set.
            long duration=workoutStat.getEndDate().getTime()-workoutStat.getStartDate().getTime();
            TextView durationTV=(TextView)view.findViewById(R.id.training_duration);

            durationTV.setText(Utils.getDurationHoursAndMinutes(duration));

            webView = (WebView) view.findViewById(R.id.statistic_view);

            if (savedInstanceState == null) {
                HtmlResultHelper resultHelper = new HtmlResultHelper();

                Map<Measure, Map<WorkoutExercise, WorkoutExerciseValues>> measures = mHelper.getMeasures();


                for (Measure m : measures.keySet()) {
                    // Number of approach columns for this measure; unboxing throws if the map has
                    // no entry for m.
                    int columnsCount=mHelper.getMeasuresColumnCount().get(m);
                    resultHelper.addText("<h3>"+m.getName()+"</h3>");
                    resultHelper.startTable();
                    resultHelper.startRow();

                    resultHelper.startHeaderColumn();
                    resultHelper.addText(getString(R.string.name) + " / " + getString(R.string.approach_title));
                    resultHelper.endHeaderColumn();

                    for(int i=0;i<columnsCount;i++) {
                        resultHelper.startHeaderColumn();
                        // Approach headers are numbered from 1, so a columnsCount of 3 gives
                        // headers 1, 2 and 3.
                        resultHelper.addText(i+1);
                        resultHelper.endHeaderColumn();
                    }
                    resultHelper.endRow();
                    Map<WorkoutExercise, WorkoutExerciseValues> tGymnastics = measures.get(m);
                    for (WorkoutExercise tg : tGymnastics.keySet()) {

                        WorkoutExercise tGymnastic = tGymnastics.get(tg).getTrainingGymnastic();
                        resultHelper.startRow();
                        resultHelper.startColumn();
                        resultHelper.addText(tGymnastic.getName());
                        resultHelper.endColumn();
                        int c = 0;
                        // Values are written in the key set's iteration order, and c counts how
                        // many approach cells this row received.
                        Map<Integer, String> values = tGymnastics.get(tGymnastic).getValues();
                        for (int approach : values.keySet()){
                            resultHelper.startColumn();
                            resultHelper.addText(values.get(approach));
                            resultHelper.endColumn();
                            c++;
                        }
                        // Pads short rows so every row has columnsCount cells: with 4 columns and
                        // 2 values, cells 3 and 4 get "-".
                        for (int i=c;i<columnsCount;i++) {
                            resultHelper.startHeaderColumn();
                            resultHelper.addText("-");
                            resultHelper.endHeaderColumn();
                        }
                        resultHelper.endRow();
                    }
                    resultHelper.endTable();
                }


                // A null encoding tells WebView the data is not base64, and the MIME type declares
                // UTF-8.
                webView.loadData(resultHelper.getHtml(), "text/html; charset=UTF-8", null);
            }
            else {
                // Only the page is restored from the bundle; the duration text and measure data
                // above are still recomputed on every call.
                webView.restoreState(savedInstanceState);
            }
        }



        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is only set up when statistics exist
        if (webView != null)
            webView.saveState(outState);
    }
}
