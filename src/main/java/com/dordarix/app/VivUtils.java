/*
 * Static helpers: a push-binding flag kept in the default SharedPreferences, the device label that
 * login sends, and a relative-time label for display.
 */
package com.dordarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class VivUtils {
    private static final String TAG = "VivUtils";
    
    /**
     * commit writes synchronously, so hasBaiduPushBind sees the new value right away; an unset
     * flag reads as false.
     */
    public static void setBaiduPushBind(Context context, boolean bind) {
        Log.i(TAG, "setBaiduPushBind");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(VivPrefs.PREFS_BAIDU_PUSH_BIND, bind);
        editor.commit();
    }
    
    public static boolean hasBaiduPushBind(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(VivPrefs.PREFS_BAIDU_PUSH_BIND,false);
    }
    
    public static String getDeviceType() {
        Log.i(TAG, "getDeviceType");
        // Manufacturer and model are joined by an underscore; login URL-encodes the result.
        String device = Build.MANUFACTURER + "_" + Build.MODEL;
        return device;
    }
    
    /**
     * Uses integer division to pick the largest whole unit: days (86,400,000 ms), else hours, else
     * minutes, else a fixed just-now text; e.g. 90 minutes gives 1 hour and 59 seconds gives
     * just-now, while a future date gives empty text.
     */
    public static String getFriendlyTime(Date date) {
        Date now = new Date();
        long interval = now.getTime() - date.getTime();
        String s = "";
        if (interval < 0) {
            s = "";
        } else {
            long days = interval / 86400000;
            if (days > 0) {
                s = String.valueOf(days) + "天前";
            } else {
                long hours = interval / 3600000;
                if (hours > 0) {
                    s = String.valueOf(hours) + "小时前";
                } else {
                    long mins = interval / 60000;
                    if (mins > 0) {
                        s = String.valueOf(mins) + "分钟前";
                    } else {
                        s = "刚刚";
                    }
                }
            }
        }
        return s;
    }
}
