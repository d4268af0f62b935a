/*
 * Reacts to phone state broadcasts. When the phone returns to idle, it queries the system call log
 * for entries to mCurrentCallNumber newer than mLastCallId and rebroadcasts each one, with its
 * number and duration, under the app's broadcast permission. mLastCallId only moves forward, so a
 * row is reported once while the same instance keeps its value. Nothing is queried until another
 * component sets mCurrentCallNumber.
 */
package com.dordarix.app.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordarix.app.VivApplication;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStateBroadcastReceiver";

    /**
     * 当前拨打电话号码
     */
    public volatile String mCurrentCallNumber;

    /**
     * 上次已触发的通话记录编号
     */
    public volatile int mLastCallId;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i(TAG, "PhoneState:" + tm.getCallState());
        // Only the idle state triggers work, so the log is read after a call ends; the ringing and
        // off-hook states are ignored.
        switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                fetchNewCallLogs(context);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
        }
    }

    public void fetchNewCallLogs(Context context) {
        // Without a target number, nothing is queried.
        if (mCurrentCallNumber != null) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = CallLog.Calls.CONTENT_URI;
            final String[] projection = null;
            // Example: a last ID of 41 and number 123 select rows with _ID 42 or higher for
            // exactly that number.
            final String selection = Calls._ID + " > ? AND " + Calls.NUMBER + " = ?";
            final String[] selectionArgs = new String[] { String.valueOf(mLastCallId), mCurrentCallNumber };
            // Ascending order leaves the highest ID in mLastCallId after the loop.
            final String sortOrder = Calls._ID + " ASC";
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    int idColumnIdx = cursor.getColumnIndex(Calls._ID);
                    int numberColumnIdx = cursor.getColumnIndex(Calls.NUMBER);
                    int durationColumnIdx = cursor.getColumnIndex(Calls.DURATION);
                    mLastCallId = cursor.getInt(idColumnIdx);
                    String number = cursor.getString(numberColumnIdx);
                    String duration = cursor.getString(durationColumnIdx);

                    Intent intent = new Intent(VivApplication.ACTION_CALL_OWNER);
                    intent.putExtra(VivApplication.KEY_PHONE_NUMBER, number);
                    intent.putExtra(VivApplication.KEY_DURATION, duration);
                    // The duration goes out as the string read from the cursor.
                    context.sendBroadcast(intent, VivApplication.PERMISSION_BROADCAST);

                    cursor.moveToNext();
                }
            }
            // Closed whether or not any row matched.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
