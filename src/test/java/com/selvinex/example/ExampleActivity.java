/*
 * A Cordova activity that loads its launch page and then adds a CocoonJSView as content over it.
 * It gives the view a logging listener, loads an asset page into it and forwards each lifecycle
 * call after the activity's own handling. Back presses go to the view first. The listener prints
 * to System.out, which ExampleHost captures so the tests can check the text.
 */
package com.selvinex.example;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.selvinex.cocoonjs.CocoonJSView;
import com.selvinex.cocoonjs.CocoonJSViewListener;

import org.apache.cordova.CordovaActivity;

/**
 * The example host: a Cordova app whose activity puts a CocoonJSView on top of Cordova's web view,
 * loads a page into it and forwards every lifecycle call to it.
 */
public class ExampleActivity extends CordovaActivity {
	
	/**
	 * Public so tests can reach the view straight from the activity controller.
	 */
	public CocoonJSView cocoonJSView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
		// The first view built in a process initialises NativeApplication; a later one takes over
		// its shared layout.
		cocoonJSView = new CocoonJSView(this);
		cocoonJSView.setCocoonJSViewListener(new LoggingListener());
		addContentView(cocoonJSView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Forwarded only after the view is in the content, so onCreate sees it attached.
		cocoonJSView.onCreate(savedInstanceState);
		// The tests expect this load to reach the engine as APP_STORAGE www/index.html and to
		// finish with the canvas runtime.
		cocoonJSView.loadUrl("file:///android_asset/www/index.html");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		cocoonJSView.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		cocoonJSView.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cocoonJSView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		cocoonJSView.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		cocoonJSView.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the activity's own destroy. With the full-lifecycle setting on, this ends the
		// application and kills the process.
		cocoonJSView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		cocoonJSView.onLowMemory();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		cocoonJSView.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		cocoonJSView.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		cocoonJSView.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		cocoonJSView.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onBackPressed() {
		// The activity's default back handling runs only when the view reports it did not handle
		// the press.
		if(!cocoonJSView.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Logs each call of the view, and leaves key events to the view's default dispatch.
	 */
	public static class LoggingListener implements CocoonJSViewListener {
		
		public void onLoadStarted(CocoonJSView view) {
			// Printed lines are read by the tests through the captured output, so their exact
			// wording is part of what is checked.
			System.out.println("listener: onLoadStarted " + view.getUrl());
		}
		
		public void onLoadFinished(CocoonJSView view, String runtimeName) {
			System.out.println("listener: onLoadFinished " + runtimeName);
		}
		
		public void onLoadFailed(CocoonJSView view, String msg, String runtimeName) {
			System.out.println("listener: onLoadFailed " + msg + " " + runtimeName);
		}
		
		public void onReload(CocoonJSView view) {
			System.out.println("listener: onReload");
		}
		
		public void onExit(CocoonJSView view) {
			System.out.println("listener: onExit");
		}
		
		public boolean dispatchKeyEvent(CocoonJSView view, KeyEvent event) {
			System.out.println("listener: dispatchKeyEvent " + event.getKeyCode());
			// Returning false leaves the event to the view's default dispatch.
			return false;
		}
	}
}
