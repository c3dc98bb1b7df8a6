package com.ideateca.core.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the lifecycle calls of the host activity. Extensions add themselves to the
 * ActivityNotifier that the NativeApplication was initialised with.
 */
public interface ActivityListener {
	
	public void onCreate(Bundle savedInstanceState);
	
	public void onStart();
	
	public void onRestart();
	
	public void onResume();
	
	public void onPause();
	
	public void onStop();
	
	public void onDestroy();
	
	public void onConfigurationChanged(Configuration configuration);
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public void onWindowFocusChanged(boolean hasFocus);
	
	public void onNewIntent(Intent intent);
	
	public void onLowMemory();
}
