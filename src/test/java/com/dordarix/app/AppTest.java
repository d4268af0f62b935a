/*
 * Base for the app tests: before each test it starts a new ShipDataServer and takes Robolectric's
 * application as VivApplication. Its helpers drive screens, run or hold background work, and pump
 * the main looper. Screens talk to the server on real threads and deliver their results through
 * the main looper, so checks go through waitFor, or through holdBackgroundWork and runHeld when a
 * screen must be left first.
 */
package com.dordarix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordarix.stub.ShipDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

/** The app as Android starts it, beside the ship-data stand-in on 127.0.0.1:8001. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The account the server already holds; login asserts that these credentials succeed.
	 */
	protected static final String PHONE = "13800000000";
	protected static final String PASSWORD = "123456";

	/**
	 * A new instance for each test, so accounts changed by one test do not reach the next; a test
	 * may replace it.
	 */
	protected ShipDataServer server;
	protected VivApplication app;

	@Before
	public void startServer() throws Exception {
		server = new ShipDataServer();
		server.start();
		app = (VivApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The server's record for PHONE, which tests read and change directly.
	 */
	protected ShipDataServer.Account account() {
		return server.account(PHONE);
	}

	protected void login() throws Exception {
		assertTrue(app.login(PHONE, PASSWORD));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume to visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Holds the AsyncTask work started from here on until runHeld, so that a test can leave a screen first. */
	protected static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService background = new PausedExecutorService();
		// Covers only tasks started after this call, so it must come before the screen whose work
		// is to be held.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	protected static void runHeld(PausedExecutorService background) {
		// The held tasks finish off the main thread; idling the looper then delivers their results
		// to the main thread.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves the screen: it pauses, stops and is destroyed. */
	protected static void leave(ActivityController<?> screen) {
		screen.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds: AsyncTask work runs on real threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 2000 rounds with a 5 ms sleep each, about ten seconds plus looper time; the
		// final assert evaluates the condition once more and fails with its message if it still
		// does not hold.
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("condition not met in time", condition.call());
	}

	/** Presses the dialog's positive button; the dialog hands the click on through the main looper. */
	protected static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static TextView textView(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	protected static String text(Activity activity, int id) {
		return textView(activity, id).getText().toString();
	}

	protected static void type(Activity activity, int id, String value) {
		// setText stands in for typing; no key events are sent.
		textView(activity, id).setText(value);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Throws a NullPointerException if the id is not in the current layout.
		view.performClick();
	}
}
