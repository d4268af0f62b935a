/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig: the analytics service is not rebuilt here.
 * It only logs the settings it is given.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	private static final String TAG = "AnalyticsConfig";

	public static void setAppkey(String appkey) {
		Log.i(TAG, "setAppkey: " + appkey);
	}

	public static void setChannel(String channel) {
		Log.i(TAG, "setChannel: " + channel);
	}
}
