package com.selvinex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ideateca.core.framework.NativeApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the example activity as the host, what the engine stand-in and the
 * example's listener print, and a fresh NativeApplication for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleHost {
	
	private final PrintStream realOut = System.out;
	
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	@Before
	public void captureOutput() {
		System.setOut(new PrintStream(out, true));
	}
	
	@After
	public void releaseApplication() {
		System.setOut(realOut);
		realOut.print(out);
		NativeApplication application = NativeApplication.getInstance();
		if(application.isInitialized()) {
			application.end();
		}
		NativeApplication.releaseInstance();
	}
	
	protected ActivityController<ExampleActivity> start() {
		return Robolectric.buildActivity(ExampleActivity.class).setup();
	}
	
	/**
	 * Everything printed so far, once the engine has run what was queued for it and the UI
	 * thread what was posted to it.
	 */
	protected String engine() throws InterruptedException {
		ExampleLauncher.awaitEngine();
		shadowOf(Looper.getMainLooper()).idle();
		return out.toString();
	}
	
	/**
	 * Asserts that each text has been printed, by the engine or the example's listener.
	 */
	protected void assertPrinted(String... texts) throws InterruptedException {
		String printed = engine();
		for(String text : texts) {
			assertTrue(text, printed.contains(text));
		}
	}
}
