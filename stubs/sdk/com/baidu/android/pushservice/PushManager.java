/*
 * Stand-in for the Baidu push SDK's PushManager: the push service is not rebuilt here. It only logs
 * what the app asks of it and binds nothing.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork: loginType=" + loginType + " apiKey=" + apiKey);
	}
}
