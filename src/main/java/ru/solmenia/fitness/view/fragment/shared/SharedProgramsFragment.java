/*
 * Lists every shared program in a grid and opens a tapped program in SharedProgramActivity. The
 * fragment manages its own view fields and error display, and it is retained across configuration
 * changes, so the adapter and any running SharedProgramsLoader survive when the view is recreated.
 * The loader field doubles as a busy flag: it is set when a load starts and cleared on success or
 * error, and pull-to-refresh starts a load only while it is null.
 */
package ru.solmenia.fitness.view.fragment.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.executor.SharedProgramsLoader;
import ru.solmenia.fitness.view.SharedProgramActivity;
import ru.solmenia.fitness.view.adapter.SharedProgramsAdapter;

public class SharedProgramsFragment extends Fragment implements SharedProgramsLoader.SharedProgramsLoadListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Taken from FactoryService in onCreate and passed to every loader this fragment starts.
     */
    protected NetworkManagementService networkMS;
    protected GridView listView;
    private SharedProgramsAdapter adapter;
    private SharedProgramsLoader loader;
    protected View errorBlock;
    private SwipeRefreshLayout refreshLayout;

    public static SharedProgramsFragment getInstance() {
        return new SharedProgramsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkMS = FactoryService.getInstance(getActivity()).getNetworkMS();
        // Retaining the instance keeps adapter and loader across rotation, so onCreateView can
        // reattach to them instead of fetching again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shared_sources_layout, container, false);
        errorBlock = result.findViewById(R.id.errorBlock);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.refreshBlock);
        refreshLayout.setOnRefreshListener(this);
        listView = (GridView) result.findViewById(R.id.list);
        // If an adapter exists, it is reused. If a load is still running, it gets this fragment
        // back as its listener. Only when neither exists does a new load start.
        if (adapter == null) {
            if (loader == null) {
                loader = new SharedProgramsLoader(networkMS, this);
                loader.start();
            } else {
                loader.setListener(this);
            }
        } else {
            listView.setAdapter(adapter);
        }
        // The listener field is set when the instance is constructed, before onCreateView, so it
        // is non-null here.
        listView.setOnItemClickListener(programClickListener);
        return result;
    }

    private AdapterView.OnItemClickListener programClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The program goes to the activity as a Serializable extra under EXTRA_SUBJECT, so the
            // activity must read it from that key. A null item is ignored.
            SharedProgram program = (SharedProgram) parent.getItemAtPosition(position);
            if (program != null) {
                Intent sharedProgramActivity = new Intent(getActivity(), SharedProgramActivity.class);
                sharedProgramActivity.putExtra(Intent.EXTRA_SUBJECT, program);
                startActivity(sharedProgramActivity);
            }
        }
    };

    @Override
    public void onRefresh() {
        // A swipe while a load is running starts nothing new.
        if (loader == null) {
            loader = new SharedProgramsLoader(networkMS, this);
            loader.start();
        }
    }

    @Override
    public void sharedProgramsLoadSuccess(final List<SharedProgram> programs) {
        // A null list goes to the error path, which also clears the loader.
        if (programs == null) {
            sharedSourceLoadError();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorBlock.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        adapter = new SharedProgramsAdapter(getActivity(), getActivity().getLayoutInflater(), programs);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        // The loader is cleared inside the posted runnable, so it counts as busy
                        // until the list is actually on screen.
                        loader = null;
                    }
                });
            } else {
                // Without an activity there is nothing to show, so the next view starts a new load.
                loader = null;
            }
        }
    }

    @Override
    public void sharedSourceLoadError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    listView.setVisibility(View.INVISIBLE);
                    errorBlock.setVisibility(View.VISIBLE);
                }
            });
        }
        // This runs on the calling thread, whether or not an activity exists, so a later refresh
        // or view creation can start over.
        loader = null;
    }

    @Override
    public void sharedSourceLoadProcess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.INVISIBLE);
                    errorBlock.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(true);
                }
            });
        }
    }
}
