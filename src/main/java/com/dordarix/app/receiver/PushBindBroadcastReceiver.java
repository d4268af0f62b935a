/*
 * Turns the push service's bind result into an app-wide broadcast: it reads the push user id from
 * the intent, sets the stored bind flag, then resends the id under the application's bind action.
 * The resent broadcast carries the app's broadcast permission, so only receivers holding that
 * permission get it.
 */
package com.dordarix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.dordarix.app.VivApplication;
import com.dordarix.app.VivUtils;

/**
 * Receives the push service's bind result, records the bind and hands the push user id on to the app.
 */
public class PushBindBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PushBindBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String userId = intent.getStringExtra(PushManager.EXTRA_USER_ID);
        Log.i(TAG, "onReceive:" + userId);
        // Set on every result before the resend, whatever the user id extra holds, null included.
        VivUtils.setBaiduPushBind(context, true);
        Intent bind = new Intent(VivApplication.ACTION_BAIDU_PUSH_BIND);
        bind.putExtra(VivApplication.KEY_BAIDU_USER_ID, userId);
        context.sendBroadcast(bind, VivApplication.PERMISSION_BROADCAST);
    }
}
