/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: the analytics service is not rebuilt here. It
 * only logs the events and page changes it is given and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode: " + debug);
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent: " + eventId);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume: " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause: " + context.getClass().getSimpleName());
	}
}
