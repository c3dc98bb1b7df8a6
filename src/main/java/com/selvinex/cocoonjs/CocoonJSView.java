package com.selvinex.cocoonjs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.framework.SystemInfo;
import com.ideateca.core.util.ActivityListener;
import com.ideateca.core.util.ActivityNotifier;
import com.ideateca.core.util.GLSurfaceView;
import com.ideateca.core.util.Log;
import com.ideateca.core.util.TouchEventsHandlingLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A RelativeLayout that hosts the shared native application layout and its GL surface. The host
 * activity forwards its lifecycle calls to the matching methods below.
 */
public class CocoonJSView extends RelativeLayout{
	
	/** 
	 * This is the CocoonJSView version.
	 */
	public static final String COCOON_VERSION_STRING = "2.5.0";
	
	/**
	 * The url of the index page.
	 */
	private String mUrl;
	/**
	 * Runs once when the class is loaded, before any native method below can be called. The OpenAL
	 * library is loaded ahead of the view library.
	 */
	static
    {
        try
        {
            // Loading needed libraries
        	System.loadLibrary("OpenAL_android");
            System.loadLibrary("SelvinexAndroidCocoonJSView");
        }
        catch(UnsatisfiedLinkError e)
        {
        	Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Native library could not be loaded: " + e.getMessage());
        }
    }
	
	// -------- Constants definition ---------
	
	private static final String JAVASCRIPT_PREFIX = "javascript:";
	
	private static final String ASSETS_PREFIX = "file:///android_asset/";
	
	private static final String SDCARD_PREFIX = "file:///sdcard/";
	
	/**
	 * Declaration order matters, because setLogLevel passes ordinal() as the level.
	 */
	public static enum CocoonLogLevel {
		COCOON_LOG_DEBUG,
		COCOON_LOG_INFO,
		COCOON_LOG_WARNING,
		COCOON_LOG_ERROR,
	}
	
	/**
     * Setting key for Acceleration on WebView
     */
	public static final String SETTING_ACCELERATED_WEBVIEW = "accelerated_webview";
	
	/**
     * Setting key for enable/disable WebGL.
     */
	public static final String SETTING_WEBGL_ENABLED = "webgl_enabled";
	
	/**
     * Setting key for Render Path Quality
     */
	public static final String SETTING_RENDERPATH_QUALITY = "renderpath_quality";

	/**
     * Setting key for Scale mode.
     */
	public static final String SETTING_SCALE_MODE = "scale_mode";
	
	/**
     * Setting key for SuperSampling Level
     */
	public static final String SETTING_SUPERSAMPLING_LEVEL = "supersampling_level";
	
	/**
     * Setting key for Texture Reduction level
     */
	public static final String SETTING_TEXTUREREDUCER_LEVEL = "texturereducer_level";
	
	/**
     * Setting key for Screen Canvas Mode
     */
	public static final String SETTING_SCREENCANVAS_MODE = "screencanvas_mode";
	
	/**
     * Setting key for Launching in WebView
     */
	public static final String SETTING_LAUNCH_IN_WEBVIEW = "launch_in_webview";
	
	/**
     * Setting key for FPS
     */
	public static final String SETTING_FPS_TYPE = "fps_type";
	
	/**
     * Setting key for Orientation
     */
	public static final String SETTING_ORIENTATION = "orientation";
	
	/**
     * Setting key for full lifecycle
     */
	public static final String SETTING_USE_FULL_LIFECYCLE = "full_lifecycle";
	
	/**
     * Setting key for remote debug enabled
     */
	public static final String SETTING_REMOTE_DEBUG_ENABLED = "remote_debug_enabled";
	
	/**
     * Setting key for debug position
     */
	public static final String SETTING_DEBUG_POSITION = "debug_position";
	
	/**
     * Setting key for debug enabled
     */
	public static final String SETTING_DEBUG_ENABLED = "debug_enabled";
	
	/**
     * Setting key that, when set to 1, kills the GLSurfaceView.
     */
	public static final String SETTING_KILL_SURFACE_VIEW = "kill_surface_view";
	
	/**
     * Setting key for NPOT Textures
     */
	public static final String SETTING_NPOT_ALLOWED = "npot_allowed";
	
	// -------- Class Variables ---------
	
	private GLSurfaceView glSurfaceView = null;
	
	private CocoonJSViewListener mListener = null;
	
	/**
	 * Static, so every CocoonJSView in the process forwards lifecycle calls to the same listeners.
	 */
	private static CocoonJSViewActivityNotifier notifier = null;
	
	
	/**
     * This variable stores the current Activity.
     */
	private Activity mActivity = null;
	
	/**
     * Set if "full lifecycle" mode is enabled. This mode is updated when the settings are changed
     */
	private boolean mIsFullLifeCycleEnabled = false;
	
	// -------- Constructors ---------
	
	/**
	 * Default constructor with data.
	 * @param activity The activity to attach the the views.
	 */
	public CocoonJSView(Activity activity, byte[] data) {
		super(activity);
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "CocoonJSView version: " + COCOON_VERSION_STRING);
		NativeApplication application = NativeApplication.getInstance();
		System.out.println("Device Model:    "+SystemInfo.getDeviceModel());
		System.out.println("Android Version: "+SystemInfo.getAndroidVersion());
		glSurfaceView = new GLSurfaceView(activity);
		mActivity = activity;
		
		// Only the first view in a process initializes the shared NativeApplication and creates
		// the static notifier. Later views reuse both.
		if(!application.isInitialized()){
			notifier = new CocoonJSViewActivityNotifier();
			nativeInit(data);
			// A host activity that already implements ActivityNotifier receives the listeners
			// itself. Otherwise the internal notifier is used, and the host must forward its
			// lifecycle calls to the methods below.
			if(activity instanceof ActivityNotifier){
				application.init(activity, (ActivityNotifier)activity, new TouchEventsHandlingLayout(activity), glSurfaceView,  new Bundle());
			}
			else{
				application.init(activity, notifier, new TouchEventsHandlingLayout(activity), glSurfaceView,  new Bundle());	
			}
			
			application.setUsingFrameworkAsViewComponent(true);
			
			
			this.addView(application.getLayout());
			
			application.getLayout().addView(glSurfaceView);
			
			application.processEvent(new Runnable() {
				@Override
				public void run() {
					nativeRegenerateSurface();
				}
			});
		}
		else if(!mIsFullLifeCycleEnabled){
			nativeUpdateInstance();
			application.setActivity(activity);
			application.setUsingFrameworkAsViewComponent(true);
			application.setGLSurfaceView(glSurfaceView);
			
			this.removeAllViews();
			// The shared layout may have only one parent when it is added. In non-full-lifecycle
			// mode, onDestroy detaches it from the previous view for this reason.
			this.addView(application.getLayout());
			
			// Swaps the child at index 0 for this view's surface. The new surface goes back in at
			// 0, so the next view finds it there again.
			application.getLayout().removeViewAt(0);
			application.getLayout().addView(glSurfaceView, 0);
			
			application.processEvent(new Runnable() {
				@Override
				public void run() {
					nativeRegenerateSurface();
				}
			});
			
			// Focus is taken so that key events reach the new surface.
			glSurfaceView.setFocusableInTouchMode(true);
			glSurfaceView.requestFocus();
			
		}
	}
	
	public void setLogLevel(CocoonLogLevel level){
		// The ordinal is sent to both logs: DEBUG=0, INFO=1, WARNING=2, ERROR=3. Reordering the
		// enum changes these values.
		Log.setLogLevel(level.ordinal());
		nativeSetLogLevel(level.ordinal());
	}
	
	/**
	 * Returns the Cocoon Version.
	 * @return Version used for this View.
	 */
	public String getVersion(){
		return COCOON_VERSION_STRING;
	}
	
	/**
	 * Default constructor.
	 * @param activity The activity to attach the the views.
	 */
	public CocoonJSView(Activity activity) {
		this(activity, null);
	}
	
	// -------- Public Methods ---------
	
	/**
	 * This method will set load the given url into the view.
	 * @param url To be loaded.
	 */
	public void loadUrl(String url){
		// Urls starting with "javascript:" are executed, not remembered, so getUrl keeps returning
		// the last page url.
		if(!url.startsWith(JAVASCRIPT_PREFIX))
		{
			mUrl = url;
		}
		
		// A directory gets a trailing separator. If the url is exactly the files or external
		// storage root, the path computed below becomes "" instead of running past the end.
		if(new File(url).isDirectory()){
			url = url + File.separator;
		}
		if(url.startsWith(ASSETS_PREFIX))
		{
			String path = url.substring(ASSETS_PREFIX.length());
			callNativeLoadURL("APP_STORAGE", path);
		}
		else if(url.startsWith(SDCARD_PREFIX))
		{
			String path = url.substring(SDCARD_PREFIX.length());
			callNativeLoadURL("EXTERNAL_STORAGE", path);
		}
		else if(url.startsWith(JAVASCRIPT_PREFIX))
		{
			final String js = url.substring(JAVASCRIPT_PREFIX.length());
			evaluateJavaScript(js);
		}
		else if(url.contains(getContext().getFilesDir().getAbsolutePath())){
			String internal_path = getContext().getFilesDir().getAbsolutePath();
			int index = url.lastIndexOf(internal_path) + internal_path.length();
			String path = url.substring(index + 1);
			callNativeLoadURL("INTERNAL_STORAGE", path);
		}
		else if(url.contains(Environment.getExternalStorageDirectory().getAbsolutePath())){
			String external_path = Environment.getExternalStorageDirectory().getAbsolutePath();
			int index = url.lastIndexOf(external_path) + external_path.length();
			String path = url.substring(index + 1);
			callNativeLoadURL("EXTERNAL_STORAGE", path);
		}
		else
		{
			// Anything unmatched is passed whole, with an empty storage name.
			callNativeLoadURL("", url);
		}
		// The listener hears about the start once the load is queued, not when it completes.
		// Completion is reported through pageLoaded or pageFailed.
		if(mListener != null){
			mListener.onLoadStarted(this);
		}
	}
	
	/**
	 * This method will reload the current html page.
	 */
	public void reload(){
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeReload();
			}
		});
	}
	
	/**
	 * Every native load is queued through processEvent. The final parameters are captured by the
	 * runnable for when it runs.
	 */
	private void callNativeLoadURL(final String storage, final String path)
	{
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeLoadURL(storage, path);
			}
		});
	}
	
	/**
	 * This method will stop loading the current page.
	 */
	public void stopLoading(){
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeStopJavaScriptService();
			}
		});
	}
	
	/**
	 * This method will pause the app through calling JavaScript functions.
	 */
	public void pause(){
		evaluateJavaScript( "window.ext.IDTK_APP.makeCall('pause');");
	}
	
	/**
	 * This method will resume the app through calling JavaScript functions.
	 */
	public void resume(){
		evaluateJavaScript( "window.ext.IDTK_APP.makeCall('resume');");
	}	
	
	/**
	 * This method will provide the current url loaded if any.
	 * Urls starting with "javascript:" are not stored.
	 * @return the current url value.
	 */
	public String getUrl(){
		return mUrl;
	}
	
	/**
	 * Invokes the desired JavaScript in the native layer.
	 * @param js JavaScript to be invoked.
	 */
	public void evaluateJavaScript(final String js){
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeEvaluateJavaScript(js);
			}
		});
	}
	
	/**
	 * Set WebGL enabled option
	 * @param state value for the binary option selected
	 */
	public void setWebGLEnabled(final boolean state){
		NativeApplication.getInstance().processEvent(new Runnable() {			
			@Override
			public void run() {
				nativeSetWebGLEnabled(state);
				
			}
		});
	}
	
	/**
	 * Set the view listener for receiving events.
	 * @param listener to be set.
	 * @see CocoonJSViewListener
	 */
	public void setCocoonJSViewListener(CocoonJSViewListener listener){
		mListener = listener;
	}
	
	/**
	 * Set the settings using a hash map.
	 * @param settings hash map
	 */
	public void setSettings(final HashMap<String, Integer> settings){
		// The map is read only when the queued runnable runs, so changes the caller makes before
		// then are seen.
		NativeApplication.getInstance().processEvent(new Runnable() {			
			@Override
			public void run() {
				nativeSetSettings(settings);
				Integer value = settings.get(SETTING_KILL_SURFACE_VIEW);
				// Only a value of exactly 1 kills the surface. The kill is posted to the UI thread
				// because it changes views.
				if(value != null && value == 1){
					mActivity.runOnUiThread(new Runnable() {
					    public void run()
					    {
					        NativeApplication.getInstance().killGLSurfaceView();
					    }
					});
				}
				
				
				// Reset on every call, so a map without the key, or with a value of 0 or less,
				// turns full lifecycle off. onDestroy called before this runnable has run still
				// sees the previous value.
				mIsFullLifeCycleEnabled = false;
				if(settings.get(SETTING_USE_FULL_LIFECYCLE) != null && settings.get(SETTING_USE_FULL_LIFECYCLE) > 0){
					mIsFullLifeCycleEnabled = true;
				}
			}
		});
	}
	
	/**
	 * Decipher the different files using the key given
	 */
	public void setDecipher(final String key){
		NativeApplication.getInstance().processEvent(new Runnable() {
			
			@Override
			public void run() {
				nativeSetDecipher(key);
			}
		});
	}

	// ------- Integration Life Cycle---------
	
	/**
     * Called when the Activity is created.
     */
	public void onCreate(Bundle savedInstanceState) {
		notifier.notifyOnCreate(savedInstanceState);
    }
	
	/**
     * Called when the Activity is started, every time the Activity appears.
     */
	public void onStart() {
		notifier.notifyOnStart();
    }
	
	/**
     * Called when the Activity is restarted.
     */
	public void onRestart() {
        notifier.notifyOnRestart();
    }
	
	/**
     * Called when the Activity is resumed, at this point the Activity is in the foreground
     * and the user can interact with it.
     */
	public void onResume() {
        // The GL surface is resumed before the listeners are told.
        glSurfaceView.onResume();
        notifier.notifyOnResume();
    }
	
	/**
     * Called when the Activity is paused, at this point the Activity is partially visible
     * but most likely is not in the foreground and the user not interacts with it.
     */
	public void onPause() {
		// The GL surface is paused before the listeners are told.
		glSurfaceView.onPause();
        notifier.notifyOnPause();
    }
	
	/**
     * Called when the Activity is stopped, every time the Activity disappears.
     */
	public void onStop() {
        notifier.notifyOnStop();
    }
	
	/**
     * Called every time the application is destroyed. In full lifecycle mode the native application
     * is ended and the process is killed; otherwise the layout is detached.
     */
	public void onDestroy() {
		notifier.notifyOnDestroy();
		
        // The stop is queued before teardown. In full-lifecycle mode the process is killed right
        // after, so nothing after killProcess runs.
        stopLoading();
		
		if(mIsFullLifeCycleEnabled){
			NativeApplication.getInstance().end();
			NativeApplication.releaseInstance();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else{
			// Detaching the layout lets a later CocoonJSView attach it again in its constructor.
			ViewGroup layout = NativeApplication.getInstance().getLayout();
			((ViewGroup)layout.getParent()).removeView(layout);
			NativeApplication.getInstance().getSystemInfo().unregisterNetListener();
		}
    }
	
	/**
     * Called when there is low memory in the Device
     */
	public void onLowMemory() {
		notifier.notifyOnLowMemory();
    }
	
	/**
     * Called when the back button has been pressed.
     * @return true if the back button has been handled in some way, false otherwise.
     */
	public boolean onBackPressed() {
        // Called directly rather than through processEvent, because the boolean result is needed
        // here.
        return nativeBackPressed();
    }
	
	/**
     * Called when a new intent is received by the activity.
     * @param intent the new intent.
     */
	public void onNewIntent(Intent intent) {
		notifier.notifyOnNewIntent(intent);
    }
	
	/**
     * Called when an activity started for a result returns.
     * @param requestCode 
     * @param resultCode
     * @param data
     */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		notifier.notifyOnActivityResult(requestCode, resultCode, data);
	}
	
	/**
     * Called when the configuration of the activity changed.
     * @param config it is the new device configuration.
     */
	public void onConfigurationChanged(Configuration config){
		notifier.notifyOnConfigurationChanged(config);
	}
	
	/**
     * Called when the window focus has changed.
     * @param hasFocus true if the window is focused.
     */
	public void onWindowFocusChanged(boolean hasFocus) {
        notifier.notifyOnWindowFocusChanged(hasFocus);
	}
	
	// -------- Private Methods ---------
	
	private native void nativeInit(byte[] data);
	
	/**
	 * Native methods are bound by class, name and signature to symbols in the libraries loaded
	 * above, so renaming or retyping any of them breaks that binding.
	 */
	private native void nativeRegenerateSurface();

    private native void nativeEvaluateJavaScript(String js);
    
    private native void nativeLoadURL(String storage, String path);
    
    private native void nativeStopJavaScriptService();
    
    private native boolean nativeBackPressed();
    
    private native void nativeSetWebGLEnabled(boolean state);
    
    private native void nativeSetLogLevel(int level);
    
    private native void nativeSetSettings(final HashMap<String, Integer> settings);
    
    private native void nativeReload();
    
    private native void nativeSetDecipher(String key);
    
    private native void nativeUpdateInstance();
	
	/** 
     * Called from the native layer when the page has been loaded.
     * This function checks if the listener has been set and calls onLoadFinished.
     */
	private void pageLoaded(String runtimeName)
	{
		// Nothing in Java calls this, so its name and parameter types are what the native layer
		// looks up and must stay as they are. The same holds for pageFailed, pageReload and
		// pageExit.
		if(mListener != null)
		{
			mListener.onLoadFinished(this, runtimeName);
		}
	}
	
	/** 
     * Called from the native layer when the page has failed to load.
     * This function checks if the listener has been set and calls onLoadFailed.
     */
	private void pageFailed(String msg, String runtimeName)
	{
		if(mListener != null)
		{
			mListener.onLoadFailed(this, msg, runtimeName);
		}
	}
	
	/** 
     * Called from the native layer when the page has been reloaded.
     * This function checks if the listener has been set and calls onReload.
     */
	private void pageReload()
	{
		if(mListener != null)
		{
			mListener.onReload(this);
		}
	}
	
	/** 
     * Called from the native layer when the page has been exited.
     * This function checks if the listener has been set and calls onExit.
     */
	private void pageExit()
	{
		if(mListener != null)
		{
			mListener.onExit(this);
		}
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
        boolean handled = false;
        
        if (mListener != null)
        {
        	
        	// The listener gets the first chance at the event, and the default dispatch runs only
        	// if it declines. With no listener set, the default dispatch runs.
        	handled = mListener.dispatchKeyEvent(this, event);
        	
        }
        
        if(!handled)
        {
        	handled = super.dispatchKeyEvent(event);
        }
        
		return handled;
	}
		
	/**
	 * This class is not intended to be used in general cases
	 * The main objective of this class is to transform the ActivityNotifier interface into a class that is able to
	 * notify several objects (not only an object allowed by the ActivityNotifier interface).
	 *
	 * All the extensions that need to be aware in any moment of the host activity status must add themselves as
	 * listeners of this class.
	 */
	private static class CocoonJSViewActivityNotifier implements ActivityNotifier {

		/**
		 * Listeners are notified in the order they were added.
		 */
		private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

		/**
		 * Copies the list under the lock, so notify loops run without holding it. A listener may
		 * add or remove listeners during a callback without a ConcurrentModificationException; the
		 * change applies from the next notification.
		 */
		private synchronized ActivityListener[] toActivityListenerArray()
		{
			ActivityListener[] activityListenerArray = new ActivityListener[activityListeners.size()];
			return activityListeners.toArray(activityListenerArray);
		}

		public void notifyOnCreate(Bundle savedInstanceState)
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onCreate(savedInstanceState);
			}
		}

		public void notifyOnStart()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onStart();
			}
		}

		public void notifyOnRestart()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onRestart();
			}
		}

		public void notifyOnResume()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onResume();
			}
		}

		public void notifyOnPause()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onPause();
			}
		}

		public void notifyOnStop()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onStop();
			}
		}

		public void notifyOnDestroy()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onDestroy();
			}
		}

		public void notifyOnConfigurationChanged(Configuration configuration)
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onConfigurationChanged(configuration);
			}
		}

		public void notifyOnActivityResult(int requestCode, int resultCode, Intent data)
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onActivityResult(requestCode, resultCode, data);
			}
		}

		public void notifyOnWindowFocusChanged(boolean hasFocus)
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onWindowFocusChanged(hasFocus);
			}
		}

		public void notifyOnNewIntent(Intent intent)
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onNewIntent(intent);
			}
		}
		
		public void notifyOnLowMemory()
		{
			final ActivityListener[] activityListenerArray = toActivityListenerArray();
			for(ActivityListener activityListener : activityListenerArray)
			{
				activityListener.onLowMemory();
			}
		}

		@Override
		public synchronized void addActivityListener(ActivityListener listener)
		{
			if(listener == null)
			{
				// A null listener is rejected here, so the notify loops never see null.
				throw new NullPointerException("The given listener cannot be null.");
			}

			// A listener already present is not added again, so it is notified once per event.
			if(!activityListeners.contains(listener))
			{
				activityListeners.add(listener);
			}
		}

		@Override
		public synchronized void removeActivityListener(ActivityListener listener)
		{
			activityListeners.remove(listener);
		}

		@Override
		public synchronized void removeAllActivityListeners()
		{
			activityListeners.clear();
		}

	}// end-class - CocoonJSViewActivityNotifier

}
