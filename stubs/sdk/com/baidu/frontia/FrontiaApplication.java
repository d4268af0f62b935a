/*
 * Stand-in for the Baidu Frontia SDK's FrontiaApplication: the push service is not rebuilt here. It
 * only logs that it was initialised.
 */
package com.baidu.frontia;

import android.content.Context;
import android.util.Log;

public class FrontiaApplication {
	private static final String TAG = "FrontiaApplication";

	public static void initFrontiaApplication(Context context) {
		Log.i(TAG, "initFrontiaApplication: " + context.getPackageName());
	}
}
