package com.ideateca.core.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ideateca.core.util.Log;

/**
 * Facts about the device, and a listener that logs each change of the network state.
 */
public class SystemInfo {
	
	private Activity netListenerActivity = null;
	
	private BroadcastReceiver netListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			Log.log(Log.LogLevel.IDTK_LOG_INFO, "Network state: " + (info != null && info.isConnected() ? "connected" : "disconnected"));
		}
	};
	
	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Registers the network listener on the activity, moving it from the one it was on.
	 */
	void registerNetListener(Activity activity) {
		unregisterNetListener();
		activity.registerReceiver(netListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		netListenerActivity = activity;
	}
	
	public void unregisterNetListener() {
		if(netListenerActivity != null) {
			netListenerActivity.unregisterReceiver(netListener);
			netListenerActivity = null;
		}
	}
}
