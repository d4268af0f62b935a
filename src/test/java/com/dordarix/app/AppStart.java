/*
 * Runs the app screen by screen and prints each one. It starts MainActivity, prints its visible
 * text, then builds whatever activity that screen started from the intent's class name, and
 * repeats until a screen starts none.
 */
package com.dordarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordarix.app.activity.MainActivity;

import org.junit.Test;

/**
 * The start, not a test: launches the app as Android does (the manifest's VivApplication, then the
 * launcher MainActivity and the activity it starts) beside the ship-data stand-in, and prints what
 * each screen shows. Run by the README's start command only.
 */
public class AppStart extends AppTest {

	@Test
	public void launch() throws Exception {
		Activity activity = start(MainActivity.class, null);
		while (activity != null) {
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The next screen gets the very intent that was sent, so its extras reach it as they
			// would on a device.
			activity = next == null ? null : start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
	}

	private static void print(View view) {
		// A hidden or off-screen view is skipped together with all its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint, so blank inputs still show what they ask for.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
