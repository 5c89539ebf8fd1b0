/*
 * Holds one process-wide Activity reference. initSDK and onResume set it, and XDCore builds every
 * dialog and starts login activities on it.
 */
package com.xd.sdk;

import android.app.Activity;

public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();
    private Activity currentActivity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity currentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
