/*
 * Shows the exercises of one shared workout as a single-column list, and opens the sets of an
 * exercise when it is tapped. getInstance puts the program and workout into the argument bundle,
 * and onCreateView reads them back and passes them to a SharedExercisesLoader, which fetches
 * through the inherited network service. The loader reports to sharedExercisesLoadSuccess, which
 * builds the adapter on the UI thread. Once an adapter exists, later view creations on this
 * instance reattach it instead of loading again.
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
import ru.solmenia.fitness.impl.domain.synchronize.SharedExercise;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.domain.synchronize.SharedWorkout;
import ru.solmenia.fitness.impl.services.executor.SharedExercisesLoader;
import ru.solmenia.fitness.view.adapter.SharedExercisesAdapter;
import ru.solmenia.fitness.view.fragment.AbstractSharedSourceFragment;

public class SharedExercisesFragment extends AbstractSharedSourceFragment implements SharedExercisesLoader.SharedExercisesLoadListener{
    private SharedExercisesAdapter adapter;
    private SharedWorkout workout;
    private SharedProgram program;
    private SharedExercisesLoader loader;

    /**
     * Both objects are stored as Serializable arguments under the same keys onCreateView reads, so
     * the fragment framework can recreate the fragment with them.
     */
    public static SharedExercisesFragment getInstance(SharedProgram program, SharedWorkout workout) {
        SharedExercisesFragment result = new SharedExercisesFragment();
        Bundle args = new Bundle();
        args.putSerializable("workout", workout);
        args.putSerializable("program", program);
        result.setArguments(args);
        return result;
    }

    /**
     * A tapped exercise opens a SharedSetsFragment, added over this list in the same container.
     * The back-stack entry makes Back return here. A null item does nothing.
     */
    private AdapterView.OnItemClickListener exerciseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SharedExercise exercise = (SharedExercise) parent.getItemAtPosition(position);
            if (exercise != null) {
                SharedSetsFragment fragment = SharedSetsFragment.getInstance(program, workout, exercise);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment, fragment);
                ft.addToBackStack("sets_fragment");
                ft.commit();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shared_sources_layout, container, false);
        // The arguments are read unconditionally, so the fragment must be created through
        // getInstance.
        workout = (SharedWorkout) getArguments().getSerializable("workout");
        program = (SharedProgram) getArguments().getSerializable("program");
        errorBlock = result.findViewById(R.id.errorBlock);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.refreshBlock);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old loader's listener is detached before the loader is replaced, so a result
                // from the earlier request cannot reach this fragment.
                if (loader != null) {
                    loader.setListener(null);
                    loader = null;
                }
                loader = new SharedExercisesLoader(program, workout, networkMS, SharedExercisesFragment.this);
                loader.start();
            }
        });
        listView = (GridView) result.findViewById(R.id.list);
        listView.setNumColumns(1);
        // There are three cases. If an adapter was already built, it is reattached without a
        // network call. If a load is still running, it only gets this fragment back as its
        // listener. Otherwise a new load starts.
        if (adapter == null) {
            if (loader == null) {
                loader = new SharedExercisesLoader(program, workout, networkMS, this);
                loader.start();
            } else {
                loader.setListener(this);
            }
        } else {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(exerciseClickListener);
        return result;
    }

    @Override
    public void sharedExercisesLoadSuccess(final List<SharedExercise> exercises) {
        // A null list counts as a failed load and goes to the inherited error handler, rather than
        // being shown as an empty list.
        if (exercises == null) {
            sharedSourceLoadError();
        } else {
            // If the fragment has already left its activity, the result is dropped. Otherwise the
            // view changes are posted with runOnUiThread, because views may only be touched on the
            // main thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorBlock.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        adapter = new SharedExercisesAdapter(getActivity(), getActivity().getLayoutInflater(), exercises);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
