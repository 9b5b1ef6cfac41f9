/*
 * A callback that ConnectivityReceiver tells whether a network connection is available.
 */
package ru.obnolio.utilcommons.network;

public interface INetworkObserver {
	void setNetworkAvailable(boolean available);
}
