/*
 * Answers connectivity questions from the system ConnectivityManager's active network; both checks
 * share one lookup and return false when no network is active.
 */
package com.meldavik.aya.utily;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isOnline(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected mobile data network.
	 */
	public static boolean isConnectedMobile(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A connected Wi-Fi network gives false here even though isOnline gives true.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network, which both callers read as offline.
		return cm.getActiveNetworkInfo();
	}
}
