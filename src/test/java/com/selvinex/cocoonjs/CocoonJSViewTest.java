/*
 * Drives CocoonJSView through the example activity under Robolectric and checks what the engine
 * and the example's listener print. It covers the order in which calls reach the engine, how the
 * shared NativeApplication, its layout, GL surface and network listener pass from one view to the
 * next, and how lifecycle calls and key events reach listeners. Each test starts from a fresh
 * NativeApplication set up by ExampleHost. engine() and assertPrinted first drain the native event
 * thread and then the main looper, so any check after them also sees work that was queued or
 * posted.
 */
package com.selvinex.cocoonjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.util.ActivityListener;
import com.ideateca.core.util.ActivityNotifier;
import com.ideateca.core.util.GLSurfaceView;
import com.ideateca.core.util.Log;
import com.selvinex.example.ExampleActivity;
import com.selvinex.example.ExampleHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class CocoonJSViewTest extends ExampleHost {
	
	/**
	 * Used only to ask Robolectric whether a receiver matching the connectivity broadcast is
	 * registered; it is never sent.
	 */
	private static final Intent NETWORK_CHANGE = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
	
	/** A host activity that takes the extensions' listeners itself. */
	public static class NotifierHost extends Activity implements ActivityNotifier {
		/**
		 * The bodies do nothing, because the test only checks that this activity, being an
		 * ActivityNotifier, becomes the application's notifier.
		 */
		public void addActivityListener(ActivityListener listener) {}
		public void removeActivityListener(ActivityListener listener) {}
		public void removeAllActivityListeners() {}
	}
	
	/**
	 * Builds a one-entry map; HashMap's toString is what the engine prints, e.g.
	 * {kill_surface_view=2}.
	 */
	private static HashMap<String, Integer> settings(String key, int value) {
		HashMap<String, Integer> settings = new HashMap<String, Integer>();
		settings.put(key, value);
		return settings;
	}
	
	/**
	 * True while SystemInfo.registerNetListener has a receiver for the connectivity action
	 * registered, so it follows the listener moving between activities.
	 */
	private static boolean networkListened() {
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(NETWORK_CHANGE);
	}
	
	@Test
	public void firstViewInitialisesTheApplication() throws Exception {
		ExampleActivity activity = start().get();
		NativeApplication application = NativeApplication.getInstance();
		assertTrue(application.isInitialized());
		assertSame(activity, application.getActivity());
		// ExampleActivity is not taken as the notifier, so the application keeps a separate one;
		// compare the NotifierHost test.
		assertNotSame(activity, application.getActivityNotifier());
		assertSame(activity.cocoonJSView, application.getLayout().getParent());
		assertTrue(application.getLayout().getChildAt(0) instanceof GLSurfaceView);
		String engine = engine();
		// The engine must be initialised before the surface is regenerated, so the first
		// nativeInit line comes before the first nativeRegenerateSurface line.
		assertTrue(engine.indexOf("nativeInit(0 bytes)") < engine.indexOf("nativeRegenerateSurface()"));
		assertEquals("2.5.0", activity.cocoonJSView.getVersion());
	}
	
	@Test
	public void hostThatIsAnActivityNotifierTakesTheListeners() {
		NotifierHost host = Robolectric.buildActivity(NotifierHost.class).setup().get();
		new CocoonJSView(host);
		assertSame(host, NativeApplication.getInstance().getActivityNotifier());
	}
	
	@Test
	public void secondViewTakesOverTheLayoutAfterDestroy() throws Exception {
		ActivityController<ExampleActivity> first = start();
		ViewGroup layout = NativeApplication.getInstance().getLayout();
		View firstSurface = layout.getChildAt(0);
		first.pause().stop().destroy();
		// Destroying the first activity detaches the shared layout from its view and unregisters
		// the network listener, but the application stays initialised.
		assertNull(layout.getParent());
		assertFalse(networkListened());
		
		ActivityController<ExampleActivity> second = start();
		assertSame(second.get().cocoonJSView, layout.getParent());
		// The same layout is reused, with exactly one child: the old surface is replaced by a new
		// one, not added beside it.
		assertEquals(1, layout.getChildCount());
		assertNotSame(firstSurface, layout.getChildAt(0));
		assertTrue(layout.getChildAt(0).isFocused());
		assertTrue(networkListened());
		String engine = engine();
		assertTrue(engine.contains("nativeUpdateInstance()"));
		// indexOf equal to lastIndexOf means nativeInit was printed once across both activities;
		// the second view reports nativeUpdateInstance instead.
		assertEquals(engine.indexOf("nativeInit"), engine.lastIndexOf("nativeInit"));
		second.pause().stop().destroy();
		assertFalse(networkListened());
	}
	
	@Test
	public void loadUrlSendsEachStorageToTheEngine() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The www directory is created first; loading it is expected to give the relative path
		// www/ with a trailing slash.
		new File(files, "www").mkdirs();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		view.loadUrl("file:///sdcard/game/index.html");
		view.loadUrl(files.getAbsolutePath() + "/www");
		view.loadUrl(external + "/game/main.html");
		view.loadUrl("http://localhost/index.html");
		view.loadUrl("javascript:start()");
		assertPrinted("nativeLoadURL(APP_STORAGE, www/index.html)", "nativeLoadURL(EXTERNAL_STORAGE, game/index.html)",
				"nativeLoadURL(INTERNAL_STORAGE, www/)", "nativeLoadURL(EXTERNAL_STORAGE, game/main.html)",
				"nativeLoadURL(, http://localhost/index.html)", "nativeEvaluateJavaScript(start())",
				"listener: onLoadStarted http://localhost/index.html");
		// The javascript: load did not replace the URL, so getUrl still returns the http page.
		assertEquals("http://localhost/index.html", view.getUrl());
	}
	
	@Test
	public void scriptsReachTheEngine() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		view.evaluateJavaScript("go()");
		view.pause();
		view.resume();
		// Checked as one block, so pause and resume must come right after the script, in this
		// order, sent as makeCall scripts.
		assertPrinted("nativeEvaluateJavaScript(go())\nnativeEvaluateJavaScript(window.ext.IDTK_APP.makeCall('pause');)\nnativeEvaluateJavaScript(window.ext.IDTK_APP.makeCall('resume');)\n");
	}
	
	@Test
	public void reloadIsReportedToTheListener() throws Exception {
		start().get().cocoonJSView.reload();
		assertPrinted("nativeReload()\nlistener: onReload\n");
	}
	
	@Test
	public void stopLoadingIsReportedAsExit() throws Exception {
		start().get().cocoonJSView.stopLoading();
		assertPrinted("nativeStopJavaScriptService()\nlistener: onExit\n");
	}
	
	@Test
	public void loadResultsReachTheListenerWithTheRuntime() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		view.setSettings(settings(CocoonJSView.SETTING_LAUNCH_IN_WEBVIEW, 1));
		view.loadUrl("file:///android_asset/www/index.html");
		view.loadUrl("");
		// The onLoadFinished canvas line comes from the onCreate load, made before the webview
		// setting. After the setting, both the successful load and the failed empty path report
		// the webview runtime.
		assertPrinted("listener: onLoadFinished canvas", "listener: onLoadFinished webview", "listener: onLoadFailed Empty path webview");
	}
	
	@Test
	public void settingsReachTheEngineAndOnlyOneKillsTheSurface() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		ViewGroup layout = NativeApplication.getInstance().getLayout();
		view.setSettings(settings(CocoonJSView.SETTING_KILL_SURFACE_VIEW, 2));
		assertPrinted("nativeSetSettings({kill_surface_view=2})");
		// A kill_surface_view value of 2 reaches the engine but leaves the surface in place.
		assertEquals(1, layout.getChildCount());
		view.setSettings(settings(CocoonJSView.SETTING_KILL_SURFACE_VIEW, 1));
		// The surface is removed only after the engine and the UI thread have run, so this wait
		// must come before the count is checked.
		engine();
		assertEquals(0, layout.getChildCount());
	}
	
	@Test
	public void optionsReachTheEngineAndTheLogLevelTheJavaLog() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		view.setWebGLEnabled(true);
		view.setLogLevel(CocoonJSView.CocoonLogLevel.COCOON_LOG_WARNING);
		view.setDecipher("key");
		Log.log(Log.LogLevel.IDTK_LOG_INFO, "dropped");
		Log.log(Log.LogLevel.IDTK_LOG_WARNING, "kept");
		// The level is static in Log, so it is set back to debug here; otherwise later tests would
		// lose info and debug lines.
		view.setLogLevel(CocoonJSView.CocoonLogLevel.COCOON_LOG_DEBUG);
		assertPrinted("nativeSetWebGLEnabled(true)", "nativeSetLogLevel(2)", "nativeSetDecipher(key)");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IDTK");
		assertEquals("kept", logs.get(logs.size() - 1).msg);
		// With warning at ordinal 2, the info message (ordinal 1) is dropped. The warning is
		// printed at DEBUG + 2, which is Android's WARN priority.
		assertEquals(android.util.Log.WARN, logs.get(logs.size() - 1).type);
		assertFalse(logs.stream().anyMatch(item -> item.msg.equals("dropped")));
	}
	
	private static ActivityListener recorder(final String name, final List<String> calls) {
		return (ActivityListener)Proxy.newProxyInstance(ActivityListener.class.getClassLoader(), new Class<?>[] { ActivityListener.class },
				(proxy, method, args) -> {
					// equals is answered by identity so the notifier can match a listener that is
					// added twice or removed. Returning null from a boolean method would throw
					// when it is unboxed.
					if(method.getName().equals("equals")) {
						return proxy == args[0];
					}
					calls.add(name + " " + method.getName());
					return null;
				});
	}
	
	@Test
	public void lifecycleReachesEachListenerOnceInOrder() {
		CocoonJSView view = start().get().cocoonJSView;
		ActivityNotifier notifier = NativeApplication.getInstance().getActivityNotifier();
		List<String> calls = new ArrayList<String>();
		ActivityListener first = recorder("first", calls);
		notifier.addActivityListener(first);
		notifier.addActivityListener(recorder("second", calls));
		// Adding the same listener again must not double its calls; the expected list below holds
		// each call once per listener.
		notifier.addActivityListener(first);
		// A null listener is refused at once rather than failing later during dispatch.
		assertThrows(NullPointerException.class, () -> notifier.addActivityListener(null));
		
		view.onCreate(null);
		view.onStart();
		view.onRestart();
		view.onResume();
		view.onPause();
		view.onStop();
		view.onLowMemory();
		view.onNewIntent(new Intent());
		view.onActivityResult(1, Activity.RESULT_OK, null);
		view.onConfigurationChanged(new Configuration());
		view.onWindowFocusChanged(true);
		view.onDestroy();
		// After first is removed, only second sees onStart; after removeAll, no one sees onStop.
		// That gives 12 calls times 2 listeners plus 1, so 25 entries in all.
		notifier.removeActivityListener(first);
		view.onStart();
		notifier.removeAllActivityListeners();
		view.onStop();
		
		List<String> expected = new ArrayList<String>();
		for(String call : new String[] { "onCreate", "onStart", "onRestart", "onResume", "onPause", "onStop", "onLowMemory", "onNewIntent", "onActivityResult", "onConfigurationChanged", "onWindowFocusChanged", "onDestroy" }) {
			expected.add("first " + call);
			expected.add("second " + call);
		}
		expected.add("second onStart");
		assertEquals(expected, calls);
	}
	
	@Test
	public void fullLifecycleDestroyEndsTheApplication() throws Exception {
		ActivityController<ExampleActivity> controller = start();
		controller.get().cocoonJSView.setSettings(settings(CocoonJSView.SETTING_USE_FULL_LIFECYCLE, 1));
		// Waits so the full-lifecycle setting has been applied before destroy runs.
		engine();
		NativeApplication application = NativeApplication.getInstance();
		controller.pause().stop().destroy();
		assertFalse(application.isInitialized());
		// The singleton was released, so getInstance builds a new one.
		assertNotSame(application, NativeApplication.getInstance());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The kill is recorded by Robolectric's process shadow, so it is cleared to keep later
		// tests from seeing it.
		ShadowProcess.clearKilledProcesses();
	}
	
	@Test
	public void fullLifecycleIsTurnedOffByTheNextSettings() throws Exception {
		ActivityController<ExampleActivity> controller = start();
		CocoonJSView view = controller.get().cocoonJSView;
		view.setSettings(settings(CocoonJSView.SETTING_USE_FULL_LIFECYCLE, 1));
		view.setSettings(settings(CocoonJSView.SETTING_USE_FULL_LIFECYCLE, 0));
		engine();
		controller.pause().stop().destroy();
		assertTrue(NativeApplication.getInstance().isInitialized());
		// With the setting turned off again, destroy only detaches the layout and unregisters the
		// listener, as it does by default.
		assertNull(NativeApplication.getInstance().getLayout().getParent());
		assertFalse(networkListened());
	}
	
	@Test
	public void backIsHandledWhileAPageIsLoaded() throws Exception {
		CocoonJSView view = start().get().cocoonJSView;
		engine();
		assertTrue(view.onBackPressed());
		view.stopLoading();
		engine();
		// Once loading is stopped the view no longer handles back, so ExampleActivity falls
		// through to the activity's own back handling.
		assertFalse(view.onBackPressed());
	}
	
	@Test
	public void keyEventsGoToTheListenerFirst() {
		CocoonJSView view = start().get().cocoonJSView;
		View surface = NativeApplication.getInstance().getLayout().getChildAt(0);
		final List<String> dispatched = new ArrayList<String>();
		surface.setFocusableInTouchMode(true);
		// The surface has to be focused for the view's default dispatch to reach its
		// OnKeyListener.
		surface.requestFocus();
		surface.setOnKeyListener((v, keyCode, event) -> dispatched.add("default"));
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
		
		// The OnKeyListener returns the result of List.add, which is always true, so dispatch
		// reports the event as handled.
		assertTrue(view.dispatchKeyEvent(event));
		assertEquals(1, dispatched.size());
		view.setCocoonJSViewListener(new ExampleActivity.LoggingListener() {
			@Override
			public boolean dispatchKeyEvent(CocoonJSView view, KeyEvent event) {
				return true;
			}
		});
		// A listener returning true stops the default dispatch, so the count stays at 1.
		assertTrue(view.dispatchKeyEvent(event));
		assertEquals(1, dispatched.size());
		view.setCocoonJSViewListener(null);
		assertTrue(view.dispatchKeyEvent(event));
		// With no listener the default dispatch runs again, raising the count to 2.
		assertEquals(2, dispatched.size());
	}
}
