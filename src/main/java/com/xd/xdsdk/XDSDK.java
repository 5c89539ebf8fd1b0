/*
 * A static entry point for the game that hands every call unchanged to the matching XDCore method
 * and returns its result. It holds no state of its own.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class XDSDK {

    /**
     * The callback is passed to XDCore.
     */
    public static void setCallback(XDCallback callback) {
        XDCore.setCallback(callback);
    }

    /**
     * The orientation comes fourth here but last in XDCore.initSDK, after useTapDB, so keep this
     * order when changing either signature.
     */
    public static void initSDK(Activity aContext, String aAppId, int aOrientation, String aChannel, String aVersion, boolean useTapDB) {
        XDCore.initSDK(aContext, aAppId, aChannel, aVersion, useTapDB, aOrientation);
    }


    public static void login() {
        XDCore.login();
    }
    public static String getAccessToken() { return XDCore.getAccessToken();}

    public static boolean isLoggedIn() {
        return XDCore.isLoggedIn();
    }

    public static boolean openUserCenter() {
        return XDCore.openUserCenter();
    }

    public static boolean pay(Map<String, String> payInfo) {
        return XDCore.pay(payInfo);
    }

    public static void logout() {
        XDCore.logout();
    }

    public static void exit(ExitCallback aCallback) {
        XDCore.exit(aCallback);
    }

    public static String getSDKVersion() {
        return XDCore.getSDKVersion();
    }

    public static void hideGuest() {
        XDCore.hideGuest();
    }

    public static void hideWX() {
        XDCore.hideWX();
    }

    public static void hideQQ() {
        XDCore.hideQQ();
    }

    public static void showVC() {
        XDCore.showVC();
    }

    public static void setQQWeb() {
        XDCore.setQQWeb();
    }

    public static void setWXWeb() {
        XDCore.setWXWeb();
    }

    public static void hideTapTap() {
        XDCore.hideTapTap();
    }

    public static void setLoginEntries(String[] aStrings) {
        XDCore.setLoginEntries(aStrings);
    }

    /**
     * Forwards to XDCore.openReport.
     */
    public static void userFeedback() {
        XDCore.openReport();
    }

    public static void setLevel(int aLevel) {
        XDCore.setLevel(aLevel);
    }

    public static void setServer(String aServer) {
        XDCore.setServer(aServer);
    }

    /**
     * Forwards the game's activity resume and stop events to XDCore, which get the activity that
     * changed state.
     */
    public static void onResume(Activity activity) {
        XDCore.onResume(activity);
    }

    public static void onStop(Activity activity) {
        XDCore.onStop(activity);
    }

    public static void openRealName() {
        XDCore.openRealName();
    }

    /**
     * Forwards to XDCore.openBindMobile.
     */
    public static void openMobileVerifyView() {
        XDCore.openBindMobile();
    }

    public static void openUserBindView() {
        XDCore.openUserBindView();
    }

    /**
     * Passes activity results on to XDCore unchanged.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDCore.onActivityResultData(requestCode, resultCode, data);
    }
}
