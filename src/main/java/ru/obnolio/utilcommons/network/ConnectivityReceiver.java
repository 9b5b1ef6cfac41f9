package ru.obnolio.utilcommons.network;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Passes the connectivity state to the observer: once when created (from the running
 * application, as callers hand over no context) and on every CONNECTIVITY_ACTION.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final INetworkObserver observer;

	public ConnectivityReceiver(INetworkObserver observer) {
		this.observer = observer;
		onReceive(ActivityThread.currentApplication(), null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		observer.setNetworkAvailable(info != null && info.isConnected());
	}
}
