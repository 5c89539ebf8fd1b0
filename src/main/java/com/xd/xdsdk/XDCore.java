/*
 * Keeps all SDK state in static fields (app id, callback, login entry list, web-login flags, TapDB
 * switch) and reports outcomes as integer codes through send. Sign-in starts from a dialog built
 * from loginEntries. It may pass through an external activity whose result comes back by
 * onActivityResultData, then posts to the service and stores the token in XDUser. Every service
 * call goes through post, which adds the token when signed in. The answer arrives in a
 * ServiceAnswer, which turns any failure into null. initSDK must run first, because it sets the
 * app id that login checks and the Activity that every dialog is built on.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tapdb.sdk.TapDB;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.XDCountTimeService;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Does the work of every XDSDK call and hands each outcome to the game's XDCallback.
 */
public class XDCore {

    private static final String SDK_VERSION = "1.0.0";
    /**
     * Must equal the requestCode that comes back into onActivityResultData; any other code is
     * ignored there.
     */
    private static final int LOGIN_REQUEST_CODE = 1024;
    /**
     * Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the hide, show
     * and set methods add and remove entries. The list order is the order of the login dialog's
     * items.
     */
    private static final List<String> loginEntries = new ArrayList<>(Arrays.asList("XD", "TAPTAP", "QQ", "WX", "GUEST"));
    /**
     * Null until setCallback is called; until then send drops every result.
     */
    private static XDCallback callback;
    /**
     * initSDK sets this even when the id is empty, so a failed init clears an earlier id and login
     * then fails.
     */
    private static String appId;
    private static boolean useTapDB;
    /**
     * Once setQQWeb or setWXWeb sets a flag true, nothing here sets it back.
     */
    private static boolean qqWeb;
    private static boolean wxWeb;

    // Hands on the service's answer, or null for none or an error.
    private abstract static class ServiceAnswer extends JsonHttpResponseHandler {
        abstract void onAnswer(JSONObject response);

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            onAnswer(response);
        }

        /**
         * Both failure overloads give null, so a 401 or 400 from the service and an unreachable
         * host all reach onAnswer the same way.
         */
        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            onAnswer(null);
        }

        @Override
        public void onFailure(Throwable e, String content) {
            onAnswer(null);
        }
    }

    public static void setCallback(XDCallback aCallback) {
        callback = aCallback;
    }

    /**
     * Negative codes are dropped; that is how openReport's -1 reaches no callback.
     */
    private static void send(int code, String msg) {
        if (null != callback && code >= 0) {
            callback.onResult(code, msg);
        }
    }

    /**
     * Returns whatever initSDK or the latest onResume stored; every dialog and login activity
     * below uses it.
     */
    private static Activity activity() {
        return ActivityManager.getInstance().currentActivity();
    }

    public static void initSDK(Activity aContext, String aAppId, String aChannel, String aVersion, boolean aUseTapDB, int aOrientation) {
        appId = aAppId;
        if (TextUtils.isEmpty(aAppId)) {
            send(Constants.XD_ACTION_RET_INIT_FAIL, "");
            return;
        }
        useTapDB = aUseTapDB;
        // The Activity is stored before TapDB starts and before the success code is sent, so a
        // callback that opens login at once finds it.
        ActivityManager.getInstance().setCurrentActivity(aContext);
        aContext.setRequestedOrientation(aOrientation);
        if (useTapDB) {
            TapDB.onStart(aContext, aAppId, aChannel, aVersion);
        }
        send(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
    }

    /**
     * Checks run in order: no app id gives LOGIN_FAIL, an existing user gives LOGIN_NO_NEED, and
     * only then is the dialog shown. The choice or cancel is reported later, from the dialog.
     */
    public static void login() {
        if (TextUtils.isEmpty(appId)) {
            send(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
            return;
        }
        if (isLoggedIn()) {
            send(Constants.XD_ACTION_RET_LOGIN_NO_NEED, "");
            return;
        }
        // A snapshot taken when the dialog is built. onClick's which indexes this array, so
        // entries changed later cannot shift the choice.
        final String[] entries = loginEntries.toArray(new String[0]);
        new AlertDialog.Builder(activity()).setTitle("Login")
                .setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String entry = entries[which];
                        // QQ and WX go through an external activity unless their web flag is set.
                        // For example, QQ with qqWeb false starts action com.xd.sdk.LOGIN_QQ, and
                        // the result comes back via onActivityResultData. Every other entry signs
                        // in at once with an empty code.
                        if (("QQ".equals(entry) && !qqWeb) || ("WX".equals(entry) && !wxWeb)) {
                            activity().startActivityForResult(new Intent("com.xd.sdk.LOGIN_" + entry), LOGIN_REQUEST_CODE);
                        } else {
                            signIn(entry, "");
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        send(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
                    }
                }).show();
    }

    /**
     * Posts the entry type and code. The token comes from access_token, and org.json's optString
     * gives an empty string when that key is missing. The guest flag depends only on whether the
     * entry is GUEST.
     */
    private static void signIn(final String entry, String code) {
        Map<String, String> fields = new HashMap<>();
        fields.put("type", entry);
        fields.put("code", code);
        post("/v1/user/login", fields, new ServiceAnswer() {
            @Override
            void onAnswer(JSONObject response) {
                if (null == response) {
                    send(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
                    return;
                }
                boolean guest = "GUEST".equals(entry);
                // The user is stored first because getAccessToken below reads it for TapDB.
                XDUser.setUser(new XDUser(response.optString("access_token"), guest));
                XDCountTimeService.changeLoginState(true);
                if (useTapDB) {
                    TapDB.setUser(getAccessToken());
                }
                send(guest ? Constants.XD_ACTION_RET_LOGIN_GUESTMODE : Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
            }
        });
    }

    /**
     * Adds access_token to the caller's map only when signed in, so callers must pass a map they
     * own. The map becomes the JSON body in HashMap order; for example, type=GUEST and code=""
     * give {"type":"GUEST","code":""}.
     */
    private static void post(String path, Map<String, String> fields, ServiceAnswer answer) {
        if (isLoggedIn()) {
            fields.put("access_token", getAccessToken());
        }
        StringEntity entity = new StringEntity(new JSONObject(fields).toString(), ContentType.APPLICATION_JSON);
        XDHTTPService.post(XDHTTPService.baseUrl + path, entity, "application/json;charset=utf-8", answer);
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every activity result here.
        if (requestCode != LOGIN_REQUEST_CODE) {
            return;
        }
        // A missing Intent counts as a cancel even with RESULT_OK. The entry and code extras go
        // straight to signIn.
        if (resultCode == Activity.RESULT_OK && null != data) {
            signIn(data.getStringExtra("entry"), data.getStringExtra("code"));
        } else {
            send(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
        }
    }

    public static String getAccessToken() {
        return isLoggedIn() ? XDUser.getUser().getToken() : null;
    }

    public static boolean isLoggedIn() {
        return null != XDUser.getUser();
    }

    public static boolean openUserCenter() {
        if (!isLoggedIn()) {
            return false;
        }
        // Both items log out first. Switch account then calls login, which passes its signed-in
        // check only because logout has just cleared the user.
        new AlertDialog.Builder(activity())
                .setItems(new String[]{"Switch account", "Logout"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        if (which == 0) {
                            login();
                        }
                    }
                }).show();
        return true;
    }

    /**
     * Returns false with no callback when signed out. Returns false and sends
     * PRODUCTIONINFOR_INCOMPLETE when product_id or price is missing or empty. Returns true once
     * the request is sent, which says nothing about payment.
     */
    public static boolean pay(Map<String, String> payInfo) {
        if (!isLoggedIn()) {
            return false;
        }
        if (TextUtils.isEmpty(payInfo.get("product_id")) || TextUtils.isEmpty(payInfo.get("price"))) {
            send(Constants.XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE, "");
            return false;
        }
        // Copied so the access_token that post adds does not land in the caller's map.
        post("/v1/pay", new HashMap<>(payInfo), new ServiceAnswer() {
            @Override
            void onAnswer(JSONObject response) {
                if (null == response) {
                    send(Constants.XD_PAYRESULT_NETWORK_ERROR, "");
                } else {
                    // An answer without paid reads as false and so gives PAYRESULT_FAIL.
                    send(response.optBoolean("paid") ? Constants.XD_PAYRESULT_SUCCESS : Constants.XD_PAYRESULT_FAIL, "");
                }
            }
        });
        return true;
    }

    public static void logout() {
        if (!isLoggedIn()) {
            send(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
            return;
        }
        // The user is cleared before the time service and the callback run, so a callback that
        // calls isLoggedIn sees false.
        XDUser.setUser(null);
        XDCountTimeService.changeLoginState(false);
        send(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
    }

    public static void exit(final ExitCallback aCallback) {
        // This sends no result codes. A back press dismisses the dialog without calling either
        // method of aCallback.
        new AlertDialog.Builder(activity())
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aCallback.onConfirm();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aCallback.onCancel();
                    }
                }).show();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void hideGuest() {
        // ArrayList.remove drops only the first match, so an entry listed twice by setLoginEntries
        // still appears once.
        loginEntries.remove("GUEST");
    }

    public static void hideWX() {
        loginEntries.remove("WX");
    }

    public static void hideQQ() {
        loginEntries.remove("QQ");
    }

    public static void showVC() {
        // Appended at the end, and never twice.
        if (!loginEntries.contains("VC")) {
            loginEntries.add("VC");
        }
    }

    public static void setQQWeb() {
        qqWeb = true;
    }

    public static void setWXWeb() {
        wxWeb = true;
    }

    public static void hideTapTap() {
        loginEntries.remove("TAPTAP");
    }

    /**
     * Replaces the whole list in the given order, keeping duplicates; it also undoes earlier hide
     * and show calls.
     */
    public static void setLoginEntries(String[] aStrings) {
        loginEntries.clear();
        loginEntries.addAll(Arrays.asList(aStrings));
    }

    // Feedback has no result code: -1 sends none.
    public static void openReport() {
        openForm("/v1/feedback", new String[]{"content"}, -1, -1);
    }

    public static void setLevel(int aLevel) {
        // useTapDB stays false until an initSDK with a non-empty app id sets it, so these calls
        // are dropped before that.
        if (useTapDB) {
            TapDB.setLevel(aLevel);
        }
    }

    public static void setServer(String aServer) {
        if (useTapDB) {
            TapDB.setServer(aServer);
        }
    }

    public static void onResume(Activity activity) {
        ActivityManager.getInstance().setCurrentActivity(activity);
        XDCountTimeService.onResume();
    }

    public static void onStop(Activity activity) {
        XDCountTimeService.onStop();
    }

    public static void openRealName() {
        openForm("/v1/user/realname", new String[]{"name", "id_card"},
                Constants.XD_ACTION_RET_REALNAME_SUCCESS, Constants.XD_ACTION_RET_REALNAME_FAILED);
    }

    public static void openBindMobile() {
        openForm("/v1/user/bind_mobile", new String[]{"mobile"},
                Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS, Constants.XD_ACTION_RET_BINDMOBILE_FAILED);
    }

    public static void openUserBindView() {
        openForm("/v1/user/bind", new String[]{"mobile"},
                Constants.XD_ACTION_GUEST_BIND_SUCCESS, Constants.XD_ACTION_GUEST_BIND_FAILED);
    }

    // An EditText per field; OK posts them, or gives failCode when one is empty.
    private static void openForm(final String path, final String[] fields, final int successCode, final int failCode) {
        // Fields become EditTexts added in array order, so child i of the layout holds fields[i].
        LinearLayout layout = new LinearLayout(activity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText[] editTexts = new EditText[fields.length];
        for (int i = 0; i < fields.length; i++) {
            editTexts[i] = new EditText(activity());
            editTexts[i].setHint(fields[i]);
            layout.addView(editTexts[i]);
        }
        new AlertDialog.Builder(activity()).setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> values = new HashMap<>();
                        // Stops at the first empty field and posts nothing. For example, an empty
                        // id_card sends failCode with the message "id_card is empty".
                        for (int i = 0; i < fields.length; i++) {
                            String value = editTexts[i].getText().toString();
                            if (value.isEmpty()) {
                                send(failCode, fields[i] + " is empty");
                                return;
                            }
                            values.put(fields[i], value);
                        }
                        // When signed out, post adds no token and the service decides; a refusal
                        // arrives as null and gives failCode.
                        post(path, values, new ServiceAnswer() {
                            @Override
                            void onAnswer(JSONObject response) {
                                if (null == response) {
                                    send(failCode, "");
                                    return;
                                }
                                // A successful guest bind is recognized by its success code. The
                                // user is replaced with one that has the same token but guest set
                                // to false.
                                if (successCode == Constants.XD_ACTION_GUEST_BIND_SUCCESS) {
                                    XDUser.setUser(new XDUser(getAccessToken(), false));
                                }
                                send(successCode, "");
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }
}
