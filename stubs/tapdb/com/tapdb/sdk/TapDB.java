/*
 * Stand-in for the TapDB analytics SDK, which can't be had here: it only logs what the game hands it.
 */
package com.tapdb.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Each call only logs its arguments at debug level; nothing is stored or sent.
 */
public class TapDB {

    private static final String TAG = "TapDB";

    public static void onStart(Activity activity, String appId, String channel, String version) {
        Log.d(TAG, "onStart " + appId + " " + channel + " " + version);
    }

    public static void setUser(String userId) {
        Log.d(TAG, "setUser " + userId);
    }

    public static void setLevel(int level) {
        Log.d(TAG, "setLevel " + level);
    }

    public static void setServer(String server) {
        Log.d(TAG, "setServer " + server);
    }
}
