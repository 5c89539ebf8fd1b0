/*
 * Drives the SDK end to end under Robolectric against a local GameServer, checking GameActivity's
 * recorded result codes and the shadowed dialogs. SDK state is static, so setUp and tearDown reset
 * what tests change: the base URL, the login entries and the signed-in user. HTTP answers arrive
 * asynchronously, so tests poll with await and idle the main looper between polls; dialog clicks
 * settle with a single idle. Play-time reporting is tested by reaching XDCountTimeService's
 * private static fields through reflection and running its timer task directly.
 */
package com.xd.xdsdk;

import static android.os.Looper.getMainLooper;
import static com.xd.xdsdk.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.xd.example.GameActivity;
import com.xd.sdklib.helper.XDCountTimeService;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.server.GameServer;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class XDSDKTest {

    private GameServer server;
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        // Each test gets a fresh server on a new port, so the static base URL must follow it; this
        // also undoes the unreachable URL set by the pay test.
        XDHTTPService.baseUrl = server.url();
        // The entry list is static in XDCore and survives from one test to the next.
        XDSDK.setLoginEntries(new String[]{"XD", "TAPTAP", "QQ", "WX", "GUEST"});
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        // The user is static too, so a test left signed in would make the next test's login answer
        // LOGIN_NO_NEED.
        if (XDSDK.isLoggedIn()) {
            XDSDK.logout();
        }
        server.stop();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
     * each time so HTTP callbacks are delivered. The final assert fails the test on timeout.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    private int lastResult() {
        // results always holds the init code from onCreate, so this never reads an empty list.
        return game.results.get(game.results.size() - 1);
    }

    private void awaitResult(int code) throws Exception {
        await(() -> lastResult() == code);
    }

    private static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ShadowAlertDialog openLogin() {
        XDSDK.login();
        return latestDialog();
    }

    private static void choose(ShadowAlertDialog dialog, String item) {
        // Clicks by label, so a reordered entry list still picks the right item; a label that is
        // not listed gives index -1.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
    }

    private static void login(String entry) throws Exception {
        choose(openLogin(), entry);
        // Waits for the signed-in state rather than a result code, so guest and normal sign-in can
        // share it.
        await(XDSDK::isLoggedIn);
    }

    private JSONObject account() {
        // Null when signed out, since the server keys accounts by access token.
        return server.accounts.get(XDSDK.getAccessToken());
    }

    private static void submit(int button, String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Child i is the EditText that openForm built for field i, so values go in field order.
        for (int i = 0; i < values.length; i++) {
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(i)).setText(values[i]);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Reads private static fields by name; renaming one in XDCountTimeService breaks these tests
     * only at run time.
     */
    private static Field timeService(String name) throws Exception {
        Field field = XDCountTimeService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static int loginAndAwaitServerTime() throws Exception {
        // Cleared first so the await below sees the timestamp from this sign-in, not one left over
        // from an earlier test.
        timeService("startTimestamp").set(null, null);
        login("GUEST");
        await(() -> null != timeService("startTimestamp").get(null));
        return (Integer) timeService("startTimestamp").get(null);
    }

    /**
     * Runs the timer task once on the test thread instead of waiting for the timer.
     */
    private static void tick() throws Exception {
        ((TimerTask) timeService("timerTask").get(null)).run();
    }

    private String report() throws Exception {
        tick();
        // The server appends play_logs, so the returned string holds every interval sent so far.
        await(() -> account().has("play_logs"));
        return account().getJSONArray("play_logs").toString();
    }

    @Test
    public void initSDKStartsTheSDKAndAnEmptyAppIdDoesNotAndTheVersionIsKnown() {
        assertEquals(Arrays.asList(XD_ACTION_RET_INIT_SUCCESS), game.results);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // An empty app id fails init and, because XDCore stores the id first, also makes the next
        // login fail.
        XDSDK.initSDK(game, "", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "official", "1.0", false);
        assertEquals(XD_ACTION_RET_INIT_FAIL, lastResult());
        XDSDK.login();
        assertEquals(XD_ACTION_RET_LOGIN_FAIL, lastResult());
        assertEquals("1.0.0", XDSDK.getSDKVersion());
    }

    @Test
    public void loginSignsInAtTheService() throws Exception {
        ShadowAlertDialog dialog = openLogin();
        assertEquals("Login", dialog.getTitle().toString());
        // Cancelling the dialog reaches its OnCancelListener, which reports LOGIN_CANCEL.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(XD_ACTION_RET_LOGIN_CANCEL, lastResult());

        choose(openLogin(), "GUEST");
        awaitResult(XD_ACTION_RET_LOGIN_GUESTMODE);
        assertTrue(account().getBoolean("guest"));
        XDSDK.login();
        assertEquals(XD_ACTION_RET_LOGIN_NO_NEED, lastResult());

        XDSDK.logout();
        choose(openLogin(), "XD");
        awaitResult(XD_ACTION_RET_LOGIN_SUCCESS);
        assertFalse(account().getBoolean("guest"));
    }

    @Test
    public void theLoginDialogListsTheEntriesLeft() {
        XDSDK.hideGuest();
        XDSDK.hideQQ();
        XDSDK.showVC();
        // VC comes last because showVC appends; the order given to setLoginEntries is kept below.
        assertEquals(Arrays.asList("XD", "TAPTAP", "WX", "VC"), Arrays.asList(openLogin().getItems()));
        XDSDK.setLoginEntries(new String[]{"WX", "TAPTAP", "GUEST", "XD"});
        XDSDK.hideWX();
        XDSDK.hideTapTap();
        assertEquals(Arrays.asList("GUEST", "XD"), Arrays.asList(openLogin().getItems()));
    }

    @Test
    public void qqSignsInThroughItsAppUnlessSetToWeb() throws Exception {
        choose(openLogin(), "QQ");
        // With no web flag set, QQ starts an external activity. The shadow returns its result to
        // GameActivity, which forwards it to the SDK.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.xd.sdk.LOGIN_QQ", started.getAction());
        shadowOf(game).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(XD_ACTION_RET_LOGIN_CANCEL, lastResult());

        choose(openLogin(), "QQ");
        started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("entry", "QQ").putExtra("code", "c"));
        awaitResult(XD_ACTION_RET_LOGIN_SUCCESS);

        XDSDK.logout();
        XDSDK.setQQWeb();
        login("QQ");
        XDSDK.logout();
        XDSDK.setWXWeb();
        login("WX");
        // With both web flags set, QQ and WX sign in directly and start no further activity.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void logoutSignsOutAndStopsTheReport() throws Exception {
        login("GUEST");
        XDSDK.logout();
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, lastResult());
        assertFalse(XDSDK.isLoggedIn());
        // The test expects logout to leave no play-time timer.
        assertNull(timeService("timer").get(null));
        XDSDK.logout();
        assertEquals(XD_ACTION_RET_LOGOUT_FAIL, lastResult());
    }

    @Test
    public void userCenterSwitchesAccount() throws Exception {
        assertFalse(XDSDK.openUserCenter());
        login("GUEST");
        assertTrue(XDSDK.openUserCenter());
        assertEquals(Arrays.asList("Switch account", "Logout"), Arrays.asList(latestDialog().getItems()));
        // Switch account logs out and then reopens the login dialog.
        latestDialog().clickOnItem(0);
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, lastResult());
        assertEquals("Login", latestDialog().getTitle().toString());
    }

    @Test
    public void payNeedsSignInAndProductAndTheBillingAnswer() throws Exception {
        Map<String, String> payInfo = new HashMap<>();
        payInfo.put("product_id", "gems_100");
        assertFalse(XDSDK.pay(payInfo));
        login("XD");
        XDSDK.pay(payInfo);
        assertEquals(XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE, lastResult());

        payInfo.put("price", "6");
        assertTrue(XDSDK.pay(payInfo));
        // The server always answers paid false, so a sent payment ends in PAYRESULT_FAIL.
        awaitResult(XD_PAYRESULT_FAIL);
        // Port 1 on localhost is expected to refuse connections, so the answer becomes
        // NETWORK_ERROR; setUp restores the URL for the next test.
        XDHTTPService.baseUrl = "http://127.0.0.1:1";
        assertTrue(XDSDK.pay(payInfo));
        awaitResult(XD_PAYRESULT_NETWORK_ERROR);
    }

    @Test
    public void exitDialogConfirmsOrCancels() {
        StringBuilder calls = new StringBuilder();
        ExitCallback exitCallback = new ExitCallback() {
            @Override
            public void onConfirm() {
                calls.append("confirm ");
            }

            @Override
            public void onCancel() {
                calls.append("cancel");
            }
        };
        XDSDK.exit(exitCallback);
        submit(AlertDialog.BUTTON_POSITIVE);
        XDSDK.exit(exitCallback);
        submit(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("confirm cancel", calls.toString());
    }

    @Test
    public void userFeedbackSendsTheContent() throws Exception {
        login("XD");
        XDSDK.userFeedback();
        submit(AlertDialog.BUTTON_POSITIVE, "too hard");
        await(() -> account().has("content"));
        assertEquals("too hard", account().getString("content"));
    }

    @Test
    public void realNameSendsBothFieldsOrFailsOnAnEmptyOne() throws Exception {
        login("XD");
        XDSDK.openRealName();
        submit(AlertDialog.BUTTON_POSITIVE, "Li Lei", "");
        // The empty second field fails at once without a request, so no await is needed.
        assertEquals(XD_ACTION_RET_REALNAME_FAILED, lastResult());
        XDSDK.openRealName();
        submit(AlertDialog.BUTTON_POSITIVE, "Li Lei", "110101199003070000");
        awaitResult(XD_ACTION_RET_REALNAME_SUCCESS);
        assertEquals("Li Lei", account().getString("name"));
        assertEquals("110101199003070000", account().getString("id_card"));
    }

    @Test
    public void mobileVerifySendsTheMobile() throws Exception {
        login("XD");
        XDSDK.openMobileVerifyView();
        submit(AlertDialog.BUTTON_POSITIVE, "13800000000");
        awaitResult(XD_ACTION_RET_BINDMOBILE_SUCCESS);
        assertEquals("13800000000", account().getString("mobile"));
    }

    @Test
    public void userBindMakesTheGuestAnAccount() throws Exception {
        // When signed out, the bind posts no token, and the server's 401 arrives as
        // GUEST_BIND_FAILED.
        XDSDK.openUserBindView();
        submit(AlertDialog.BUTTON_POSITIVE, "13800000000");
        awaitResult(XD_ACTION_GUEST_BIND_FAILED);

        loginAndAwaitServerTime();
        XDSDK.openUserBindView();
        submit(AlertDialog.BUTTON_POSITIVE, "13800000000");
        awaitResult(XD_ACTION_GUEST_BIND_SUCCESS);
        assertFalse(account().getBoolean("guest"));
        report();
        // The test expects the first report after a bind to mark the account as no longer
        // temporary.
        assertFalse(account().getBoolean("is_tmp"));
    }

    @Test
    public void levelAndServerReachTapDBOnlyWithUseTapDB() {
        // useTapDB is still true from onCreate, so both of these calls reach TapDB. After the
        // re-init with false, level 13 does not.
        XDSDK.setLevel(12);
        XDSDK.setServer("s1");
        XDSDK.initSDK(game, "demo_app_id", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "official", "1.0", false);
        XDSDK.setLevel(13);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapDB")) {
            log.append(item.msg).append("; ");
        }
        assertEquals("onStart demo_app_id official 1.0; setLevel 12; setServer s1; ", log.toString());
    }

    @Test
    public void playTimeIsReportedInFiveMinuteIntervals() throws Exception {
        int start = loginAndAwaitServerTime();
        // The server's time endpoint uses the same clock as the test, so the start should be
        // within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - start) < 60);
        // One tick reports one five-minute interval; for example, start 1000 gives [[1000,1300]].
        assertEquals("[[" + start + "," + (start + 300) + "]]", report());
        assertTrue(account().getBoolean("is_tmp"));
        // A tick with no start timestamp must not throw.
        timeService("startTimestamp").set(null, null);
        tick();

        // Stopping the activity reaches XDSDK.onStop through GameActivity, which the test expects
        // to clear the timer.
        controller.pause().stop();
        assertNull(timeService("timer").get(null));
    }

    @Test
    public void aRefusedReportIsKeptAndSentAgain() throws Exception {
        int start = loginAndAwaitServerTime();
        String token = XDSDK.getAccessToken();
        // Without the account, the server answers 401, and the test expects the tick's interval to
        // be kept in SharedPreferences.
        JSONObject account = server.accounts.remove(token);
        tick();
        SharedPreferences kept = game.getSharedPreferences("game_time_count", Context.MODE_PRIVATE);
        await(() -> !kept.getString("count_time", "").isEmpty());
        server.accounts.put(token, account);
        // The test expects the kept interval to go out with the new one; for example, start 1000
        // gives [[1000,1300],[1300,1600]].
        assertEquals("[[" + start + "," + (start + 300) + "],[" + (start + 300) + "," + (start + 600) + "]]", report());
        server.stop();
        tick();
        await(() -> !kept.getString("count_time", "").isEmpty());
    }

    @Test
    public void keptIntervalsOlderThanTwelveHoursAreDropped() throws Exception {
        int start = loginAndAwaitServerTime();
        game.getSharedPreferences("game_time_count", Context.MODE_PRIVATE).edit()
                .putString("count_time", (start - 43201) + "," + (start - 42901) + ";").commit();
        assertEquals("[[" + start + "," + (start + 300) + "]]", report());
    }
}
