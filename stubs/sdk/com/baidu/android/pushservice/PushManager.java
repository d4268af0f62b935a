/*
 * Stand-in for the Baidu push SDK's PushManager: the push service is not rebuilt here, and it sends
 * no messages and uses no network. startWork binds at once: it sends the calling app's package a
 * broadcast with the action ACTION_BIND whose extra EXTRA_USER_ID holds a push user id made from
 * this device's ANDROID_ID and the API key.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class PushManager {
	private static final String TAG = "PushManager";

	public static final String ACTION_BIND = "com.baidu.android.pushservice.stub.BIND";
	public static final String EXTRA_USER_ID = "user_id";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork: loginType=" + loginType + " apiKey=" + apiKey);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String userId = UUID.nameUUIDFromBytes((androidId + ":" + apiKey).getBytes()).toString();
		context.sendBroadcast(new Intent(ACTION_BIND).setPackage(context.getPackageName())
				.putExtra(EXTRA_USER_ID, userId));
	}
}
