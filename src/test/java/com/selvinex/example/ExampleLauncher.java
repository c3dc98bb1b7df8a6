package com.selvinex.example;

import com.ideateca.core.framework.NativeApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example under Robolectric, runs it through to destroy, and waits after each step for
 * the engine to take what was queued for it. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	
	/**
	 * Waits until the native event thread has run every event queued before this call.
	 */
	public static void awaitEngine() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		NativeApplication.getInstance().processEvent(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}
	
	@Test
	public void launch() throws InterruptedException {
		System.out.println("== starting ExampleActivity");
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		awaitEngine();
		System.out.println("== " + controller.get().cocoonJSView.getClass().getSimpleName() + " " + controller.get().cocoonJSView.getVersion() + " showing " + controller.get().cocoonJSView.getUrl());
		System.out.println("== pausing, stopping and destroying ExampleActivity");
		controller.pause().stop().destroy();
		awaitEngine();
	}
}
