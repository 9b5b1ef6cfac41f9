/*
 * Shows the sets of one shared exercise as a single-column list, the deepest level reached from
 * the workouts and exercises lists. getInstance puts the program, workout and exercise into the
 * arguments, and onCreateView reads them back and passes them to a SharedSetsLoader.
 * sharedSetsLoadSuccess builds the adapter on the UI thread and passes it the exercise's superset
 * flag. No item click listener is attached.
 */
package ru.solmenia.fitness.view.fragment.shared;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedSet;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.executor.SharedSetsLoader;
import ru.solmenia.fitness.view.adapter.SharedSetAdapter;
import ru.solmenia.fitness.view.fragment.AbstractSharedSourceFragment;

public class SharedSetsFragment extends AbstractSharedSourceFragment implements SharedSetsLoader.SharedSetsLoadListener {
    private SharedProgram program;
    private SharedWorkout workout;
    private SharedExercise exercise;
    private SharedSetAdapter adapter;
    private SharedSetsLoader loader;

    /**
     * All three objects are stored as Serializable arguments under the keys onCreateView reads
     * back.
     */
    public static SharedSetsFragment getInstance(SharedProgram program, SharedWorkout workout, SharedExercise exercise) {
        SharedSetsFragment result = new SharedSetsFragment();
        Bundle args = new Bundle();
        args.putSerializable("workout", workout);
        args.putSerializable("program", program);
        args.putSerializable("exercise", exercise);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shared_sources_layout, container, false);
        workout = (SharedWorkout) getArguments().getSerializable("workout");
        program = (SharedProgram) getArguments().getSerializable("program");
        exercise = (SharedExercise) getArguments().getSerializable("exercise");
        errorBlock = result.findViewById(R.id.errorBlock);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.refreshBlock);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The previous loader's listener is detached first, so its late result cannot
                // overwrite the new one.
                if (loader != null) {
                    loader.setListener(null);
                    loader = null;
                }
                loader = new SharedSetsLoader(program, workout, exercise, networkMS, SharedSetsFragment.this);
                loader.start();
            }
        });
        listView = (GridView) result.findViewById(R.id.list);
        listView.setNumColumns(1);

        // An existing adapter is reattached without fetching. A running load just gets this
        // fragment back as its listener. Otherwise a new load starts.
        if (adapter == null) {
            if (loader == null) {
                loader = new SharedSetsLoader(program, workout, exercise, networkMS, this);
                loader.start();
            } else {
                loader.setListener(this);
            }
        } else {
            listView.setAdapter(adapter);
        }
        return result;
    }

    @Override
    public void sharedSetsLoadSuccess(final List<SharedSet> sets) {
        // A null list is treated as a failure and handed to the inherited error handler.
        if (sets == null) {
            sharedSourceLoadError();
        } else {
            // If the fragment is detached, the result is dropped. Otherwise the view work is
            // posted to the main thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorBlock.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        // exercise is read in onCreateView, before any loader is started here, so
                        // it is set by the time this runs.
                        adapter = new SharedSetAdapter(getActivity().getLayoutInflater(), sets, exercise.isSuperset());
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
