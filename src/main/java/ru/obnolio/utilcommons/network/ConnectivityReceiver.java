package ru.obnolio.utilcommons.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Passes the connectivity state to the observer on every CONNECTIVITY_ACTION (registering for the
 * sticky broadcast delivers the current state at once).
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final INetworkObserver observer;

	public ConnectivityReceiver(INetworkObserver observer) {
		this.observer = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		observer.setNetworkAvailable(info != null && info.isConnected());
	}
}
