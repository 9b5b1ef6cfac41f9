/*
 * Shows the workouts of one shared program as a single-column list, and opens the exercises of a
 * workout when it is tapped. getInstance puts the program into the arguments, a
 * SharedWorkoutsLoader fetches its workouts through the inherited network service, and
 * sharedWorkoutsLoadSuccess installs the adapter on the UI thread. On a tap, both the program and
 * the workout are passed on, so the exercises level and the sets level below it can load with the
 * full path.
 */
package ru.solmenia.fitness.view.fragment.shared;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.executor.SharedWorkoutsLoader;
import ru.solmenia.fitness.view.adapter.SharedWorkoutAdapter;
import ru.solmenia.fitness.view.fragment.AbstractSharedSourceFragment;

public class SharedWorkoutsFragment extends AbstractSharedSourceFragment implements SharedWorkoutsLoader.SharedWorkoutsLoadListener {
    private SharedProgram program;
    private SharedWorkoutAdapter adapter;
    private SharedWorkoutsLoader loader;

    /**
     * The program is stored as a Serializable argument under the key onCreateView reads.
     */
    public static SharedWorkoutsFragment getInstance(SharedProgram program) {
        SharedWorkoutsFragment result = new SharedWorkoutsFragment();
        Bundle args = new Bundle();
        args.putSerializable("program", program);
        result.setArguments(args);
        return result;
    }

    /**
     * A tapped workout opens a SharedExercisesFragment, added over this list with a back-stack
     * entry so Back returns here. A null item is ignored.
     */
    private AdapterView.OnItemClickListener workoutClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SharedWorkout workout = (SharedWorkout) parent.getItemAtPosition(position);
            if (workout != null) {
                SharedExercisesFragment fragment = SharedExercisesFragment.getInstance(program, workout);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment, fragment);
                ft.addToBackStack("exercises_fragment");
                ft.commit();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shared_sources_layout, container, false);
        // The argument is read unconditionally, so the fragment must come from getInstance.
        program = (SharedProgram) getArguments().getSerializable("program");
        errorBlock = result.findViewById(R.id.errorBlock);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.refreshBlock);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old loader is detached and dropped before the new one starts, so only the
                // newest request can update this fragment.
                if (loader != null) {
                    loader.setListener(null);
                    loader = null;
                }
                loader = new SharedWorkoutsLoader(program, networkMS, SharedWorkoutsFragment.this);
                loader.start();
            }
        });
        listView = (GridView) result.findViewById(R.id.list);
        listView.setNumColumns(1);

        // A built adapter is reattached without fetching. A running load only gets its listener
        // back. Otherwise a new load starts.
        if (adapter == null) {
            if (loader == null) {
                loader = new SharedWorkoutsLoader(program, networkMS, this);
                loader.start();
            } else {
                loader.setListener(this);
            }
        } else {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(workoutClickListener);
        return result;
    }

    @Override
    public void sharedWorkoutsLoadSuccess(final List<SharedWorkout> workouts) {
        // A null list goes to the inherited error handler instead of being shown as empty.
        if (workouts == null) {
            sharedSourceLoadError();
        } else {
            // If the activity is gone, the result is dropped. Otherwise the views are updated on
            // the main thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorBlock.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        // The adapter is kept in a field, so a later onCreateView on this instance
                        // reattaches it instead of loading again.
                        adapter = new SharedWorkoutAdapter(getActivity().getLayoutInflater(), workouts);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
