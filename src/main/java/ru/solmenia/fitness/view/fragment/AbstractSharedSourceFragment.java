/*
 * Base for fragments that show a shared source in a grid and react while it loads. onCreate gets
 * the network service from the factory. The two load callbacks switch the screen between a
 * refreshing state and an error state. Both post their view changes to the UI thread, so they may
 * be called from a worker thread, and they do nothing once the fragment has no activity.
 */
package ru.solmenia.fitness.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.executor.SourceLoadListener;

public abstract class AbstractSharedSourceFragment extends Fragment implements SourceLoadListener {

	protected static final String PARAM_WORKOUT = "workout";
	protected static final String PARAM_PROGRAM = "program";
	protected static final String PARAM_EXERCISE = "exercise";
	/**
	 * refreshLayout, listView and errorBlock are never assigned here, so subclasses must set them
	 * before any load callback runs, or run() throws NullPointerException.
	 */
	protected SwipeRefreshLayout refreshLayout;
	protected GridView listView;
	protected View errorBlock;
	protected NetworkManagementService networkMS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkMS = FactoryService.getInstance(getActivity()).getNetworkMS();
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
	}

	@Override
	public void sharedSourceLoadProcess() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
					listView.setVisibility(View.INVISIBLE);
					errorBlock.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

}
