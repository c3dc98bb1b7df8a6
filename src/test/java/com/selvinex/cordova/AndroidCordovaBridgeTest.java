/*
 * Runs Cordova plugin calls through AndroidCordovaBridge inside the example Cordova app. Each
 * call's callback id, status, message parts and keep-callback flag are checked in what the engine
 * prints. It also checks the prompt handshake that hands out the bridge secret, and that message
 * retrieval requires that secret.
 */
package com.selvinex.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selvinex.example.ExampleActivity;
import com.selvinex.example.ExampleHost;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AndroidCordovaBridgeTest extends ExampleHost {
	
	/**
	 * JUnit makes a new test instance for each test, so each test gets a new bridge.
	 */
	private AndroidCordovaBridge bridge = new AndroidCordovaBridge();
	
	private ActivityController<ExampleActivity> controller;
	
	@Before
	public void startCordovaApp() {
		controller = start();
		// The activity has to be set up before the bridge is initialised.
		bridge.init(42);
	}
	
	/**
	 * A plugin of the app's own: it reports progress, then its result in two parts, then one more
	 * result too many. It rejects every action but "run".
	 */
	private void addTestPlugin() {
		bridge.getCordovaWebView().getPluginManager().addService(new PluginEntry("Progress", new CordovaPlugin() {
			@Override
			public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
				if(!action.equals("run")) {
					return false;
				}
				// The progress result keeps the callback open, so a further result may follow for
				// the same id.
				PluginResult progress = new PluginResult(PluginResult.Status.NO_RESULT);
				progress.setKeepCallback(true);
				callbackContext.sendPluginResult(progress);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Arrays.asList(new PluginResult(PluginResult.Status.OK, "a"), new PluginResult(PluginResult.Status.OK, 2))));
				// This comes after the final result, and the test expects it never to be printed.
				callbackContext.error("late");
				return true;
			}
		}));
	}
	
	@Test
	public void execRunsThePluginAndSendsItsResult() throws Exception {
		assertTrue(bridge.exec(7, "CoreAndroid", "show", "[]"));
		// The callback id 7 comes back first, followed by the status, the message parts and a
		// closed callback.
		assertPrinted("nativePluginResult(7, 0, [\"\"], false)");
	}
	
	@Test
	public void resultsKeepTheirStatusPartsAndKeepCallbackUntilTheFinalOne() throws Exception {
		bridge.exec(1, "CoreAndroid", "show", "[]");
		addTestPlugin();
		assertTrue(bridge.exec(8, "Progress", "run", "[]"));
		String engine = engine();
		// Only the progress line carries true, and the multipart result lists each part in order.
		assertTrue(engine.contains("nativePluginResult(8, 2, [\"No result\"], true)\nnativePluginResult(8, 0, [\"a\", 2], false)\n"));
		assertFalse(engine.contains("late\"]"));
	}
	
	@Test
	public void failuresAreSentAsErrors() throws Exception {
		// An unknown service or invalid JSON makes exec return false, while an unknown action
		// still returns true. Each case sends its own error message.
		assertFalse(bridge.exec(1, "Missing", "show", "[]"));
		addTestPlugin();
		assertTrue(bridge.exec(2, "Progress", "unknownAction", "[]"));
		assertFalse(bridge.exec(3, "CoreAndroid", "show", "not json"));
		assertPrinted("nativePluginResult(1, 1, [\"Class not found\"], false)", "nativePluginResult(2, 1, [\"Invalid action\"], false)",
				"nativePluginResult(3, 1, [\"JSON error\"], false)");
	}
	
	@Test
	public void promptAnswersForTheCurrentPage() {
		assertTrue(bridge.prompt("", "gap_init:0").matches("-?\\d+"));
	}
	
	@Test
	public void retrieveJsMessagesNeedsTheBridgeSecret() throws Exception {
		// The gap_init prompt answers with the bridge secret as a decimal integer.
		int secret = Integer.parseInt(bridge.prompt("", "gap_init:0"));
		// The page opens Cordova's message channel, and the pause is queued for it.
		bridge.prompt("[]", "gap:[" + secret + ",\"CoreAndroid\",\"messageChannel\",\"cb9\"]");
		controller.pause();
		assertTrue(bridge.retrieveJsMessages(secret, true).matches(".*cb9.*pause.*"));
		// Any other secret is refused with an exception rather than an empty answer.
		assertThrows(IllegalAccessException.class, () -> bridge.retrieveJsMessages(secret + 1, false));
	}
}
