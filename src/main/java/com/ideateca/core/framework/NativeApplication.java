package com.ideateca.core.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ideateca.core.util.ActivityNotifier;
import com.ideateca.core.util.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The native application of the process. It keeps the activity, the shared layout and the GL
 * surface, and runs the native events, in order, on one thread of its own.
 */
public class NativeApplication {
	
	private static NativeApplication instance = null;
	
	private boolean initialized = false;
	
	private Activity activity = null;
	
	private ActivityNotifier activityNotifier = null;
	
	private ViewGroup layout = null;
	
	private GLSurfaceView glSurfaceView = null;
	
	private boolean usingFrameworkAsViewComponent = false;
	
	private ExecutorService eventThread = null;
	
	private SystemInfo systemInfo = new SystemInfo();
	
	public static synchronized NativeApplication getInstance() {
		if(instance == null) {
			instance = new NativeApplication();
		}
		return instance;
	}
	
	/**
	 * Drops the instance, so the next getInstance returns a new, uninitialised one.
	 */
	public static synchronized void releaseInstance() {
		instance = null;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void init(Activity activity, ActivityNotifier activityNotifier, ViewGroup layout, GLSurfaceView glSurfaceView, Bundle savedInstanceState) {
		this.activityNotifier = activityNotifier;
		this.layout = layout;
		this.glSurfaceView = glSurfaceView;
		setActivity(activity);
		eventThread = Executors.newSingleThreadExecutor();
		initialized = true;
	}
	
	/**
	 * Queues the event on the native event thread. It runs later, after the events queued before it.
	 */
	public void processEvent(Runnable event) {
		eventThread.execute(event);
	}
	
	/**
	 * Stops the native event thread, once the events already queued have run.
	 */
	public void end() {
		eventThread.shutdown();
		try {
			eventThread.awaitTermination(10, TimeUnit.SECONDS);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		initialized = false;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
		systemInfo.registerNetListener(activity);
	}
	
	/**
	 * The notifier that extensions add their ActivityListeners to.
	 */
	public ActivityNotifier getActivityNotifier() {
		return activityNotifier;
	}
	
	public ViewGroup getLayout() {
		return layout;
	}
	
	public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
	}
	
	/**
	 * Removes the current GL surface from the layout.
	 */
	public void killGLSurfaceView() {
		layout.removeView(glSurfaceView);
	}
	
	public void setUsingFrameworkAsViewComponent(boolean usingFrameworkAsViewComponent) {
		this.usingFrameworkAsViewComponent = usingFrameworkAsViewComponent;
	}
	
	public SystemInfo getSystemInfo() {
		return systemInfo;
	}
}
