/*
 * Reports whether a connected active network exists by asking the system ConnectivityManager
 * through the stored Context on each call.
 */
package com.taltatro.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检测当前网络是否可用
 */
public class ConnectionDetector {
	private Context _context;

	public ConnectionDetector(Context context) {
		_context = context;
	}

	/**
	 * True when the active network is connected.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectMgr = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so it counts as not connected.
		return info != null && info.isConnected();
	}
}
