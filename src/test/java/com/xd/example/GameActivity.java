/*
 * Records every SDK result code in results, which the tests read. It starts the SDK in onCreate
 * and forwards resume, stop and activity results, so the SDK tracks the current Activity and
 * receives external login results.
 */
package com.xd.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's activity, as the README shows it: it starts the SDK and hands it its lifecycle.
 */
public class GameActivity extends Activity {

    /**
     * Only ever appended to, so its last entry is the latest result.
     */
    public final List<Integer> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is set before initSDK, so the init result is the first entry in results.
        XDSDK.setCallback(new XDCallback() {
            @Override
            public void onResult(int code, String msg) {
                results.add(code);
            }
        });
        XDSDK.initSDK(this, "demo_app_id", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "official", "1.0", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XDSDK.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XDSDK.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        XDSDK.onActivityResultData(requestCode, resultCode, data);
    }
}
