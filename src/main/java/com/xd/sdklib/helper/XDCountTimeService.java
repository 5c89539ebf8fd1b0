/*
 * Reports a logged-in player's play time to the server in five-minute slices and keeps slices that
 * failed to send in local storage for a later retry. Logging in runs onResume, which asks the
 * server for its current time and starts a timer; each tick posts one [start, end] pair together
 * with any stored pairs, then moves the start forward. A failed post appends every pair it carried
 * back to storage, so the next tick sends them again. The timer, its task, the login flag, the
 * start time and the loaded backlog are static fields shared by all these methods.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XDCountTimeService {

    private static final String TAG = "XDCountTimeServer";
    private static final boolean IS_DEBUG = true;
    /**
     * Read by onResume and startTimer; neither starts counting while it is false.
     */
    private static boolean hasLogin = false; //是否已经登陆
    private static final String COUNT_TIME_KEY = "game_time_count";
    private static final String COUNT_TIME = "count_time";
    /**
     * Created lazily by startTimer and dropped by onStop, so one timer can outlive several
     * stop/start cycles of the task.
     */
    private static Timer timer;
    /**
     * Rebuilt by initTimeTask on each start, because a java.util.Timer refuses to schedule a task
     * that was already scheduled or cancelled.
     */
    private static TimerTask timerTask;
    /**
     * Keeps a repeated onResume from asking for the server time and scheduling a second task while
     * one is running.
     */
    private static boolean timerHasStarted = false;
    /**
     * Server time in seconds, set asynchronously by the server-time callback and advanced by 300
     * on each tick.
     */
    private static Integer startTimestamp;
    /**
     * Pairs loaded from storage by checkLocalLostTimes, read right after by sendGameTimeToServer
     * when it builds the request.
     */
    private static Integer[][] savedTimeArray;

    /**
     * Receives the server timestamp from getCurrentTimeFromServer; it is not called if the reply
     * cannot be parsed.
     */
    interface TimeResult {
        public void onGetTime(Integer time);
    }

    private static void initTimeTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick covers exactly 300 seconds after the previous end. For example, start
                // 1,000,000 gives the pair [1,000,000, 1,000,300], and the next tick starts at
                // 1,000,300.
                if (null == startTimestamp) {
                    return;
                }
                Integer endTime = startTimestamp + 5 * 60;
                sendGameTimeToServer(startTimestamp, endTime);
                startTimestamp = endTime;
            }
        };
    }

    /**
     * 改变登录状态
     */
    public static void changeLoginState(boolean loginState) {
        logInfo(" changeLoginState = " + loginState);
        hasLogin = loginState;
        if (loginState) {
            onResume();
        } else {
            onStop();
        }
    }

    /**
     * 游戏进入前台，获取服务器时间并重新计时
     */
    public static void onResume(){
        logInfo(" onResume");
        if (hasLogin && !timerHasStarted) {
            getCurrentTimeFromServer(new TimeResult() {
                @Override
                public void onGetTime(Integer time) {
                    startTimestamp = time;
                }
            });
            startTimer();
        }
    }

    /**
     * Cancels the task, then cancels and drops the timer so that the next startTimer builds a
     * fresh one; any exception in these steps is only logged.
     */
    public static void onStop() {
        logInfo(" onStop");
        try {
            if (timerHasStarted) {
                stopTimer();
            }
            timer.cancel();
            timer = null;
        } catch (Exception e) {
            logInfo(" onStop has exception = " + e.getMessage());
        }
    }

    /**
     * Marks the timer as started before scheduling, so onResume will not start it twice.
     */
    public static void startTimer() {
        logInfo(" start timer");
        if (hasLogin) {
            if (null == timer) {
                timer = new Timer();
            }
            initTimeTask();
            try {
                timerHasStarted = true;
                // 5L * 1000 * 60 is 300,000 ms, so the first run is five minutes after the start
                // and each later run five minutes after that.
                timer.schedule(timerTask, 5L * 1000 * 60, 5L * 1000 * 60);
            } catch (Exception e) {
                logInfo(" startTimer error = " + e.getMessage());
            }

        }
    }

    /**
     * Needs ActivityManager to have a current activity; the storage helpers use the application
     * context from it.
     */
    private static Context getContext() {
        return ActivityManager.getInstance().currentActivity().getApplicationContext();
    }

    /**
     * Cancelling the task stops its future runs, and purge drops it from the timer's queue; the
     * timer itself stays usable.
     */
    public static void stopTimer() {
        logInfo(" stop timer");
        timerHasStarted = false;
        if (null != timerTask) {
            timerTask.cancel();
            timerTask = null;
        }
        if (null != timer) {
            timer.purge();
        }
    }

    /**
     * 把无效积累时间保存到本地
     */
    private static void saveLostTimestamp(Integer start, Integer end) {
        if (null != getContext()) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(COUNT_TIME_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String saved = sharedPreferences.getString(COUNT_TIME, "");
            if (start != -1) {
                editor.putString(COUNT_TIME, saved + start + "," + end + ";");
            } else {
                editor.putString(COUNT_TIME, "");
            }
            editor.apply();
        }
    }

    /**
     * 保存无效时间数组
     */
    private static void saveLostTimestampArray(Integer[][] timesArray) {
        if (null != getContext()) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(COUNT_TIME_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String saved = sharedPreferences.getString(COUNT_TIME, "");
            if (null != timesArray) {
                StringBuilder stringBuilder = new StringBuilder(saved);
                for (Integer[] times : timesArray) {
                    stringBuilder.append(times[0]).append(",").append(times[1]).append(";");
                }
                editor.putString(COUNT_TIME, stringBuilder.toString());
            } else {
                editor.putString(COUNT_TIME, "");
            }
            editor.apply();
        }
    }

    /**
     * Parses the stored string back into pairs, e.g. "100,400;400,700;" gives
     * [[100,400],[400,700]], because String.split drops the trailing empty piece. An empty store
     * or no context gives null.
     */
    private static Integer[][] getLostTimestamp() {
        if (null != getContext()) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(COUNT_TIME_KEY, Context.MODE_PRIVATE);
            String saved = sharedPreferences.getString(COUNT_TIME, "");

            if (saved.length() == 0) {
                return null;
            }
            String[] stringArray = saved.split(";");
            Integer[][] timeArray = new Integer[stringArray.length][];
            for (int i = 0; i < stringArray.length; i++) {
                String[] pair = stringArray[i].split(",");
                // Two slots are always allocated, so a record holding one number leaves its second
                // slot null.
                timeArray[i] = new Integer[2];
                for (int j = 0; j < pair.length; j++) {
                    timeArray[i][j] = Integer.parseInt(pair[j]);
                }
            }
            return timeArray;
        }
        return null;
    }

    /**
     * 检测保存的时间戳有效期，丢弃12小时前的时间戳
     */
    private static boolean checkSavedTimeStamp(Integer[][] timeArray) {
        if (null != timeArray) {
            // Only the first stored pair is checked. If it began more than 43,200 seconds (12
            // hours) before startTimestamp, every stored pair is discarded.
            Integer firstStart = timeArray[0][0];
            // E.g. startTimestamp 100,000 and a first start of 50,000 differ by 50,000, which
            // exceeds 43,200, so the store is emptied.
            if (startTimestamp - firstStart > 60 * 60 * 12) {
                saveLostTimestamp(-1, -1);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 检测本地有无漏掉的计时时间
     */
    private static boolean checkLocalLostTimes() {

        // Cleared first so that pairs from an earlier tick are not reused when the store turns out
        // empty or too old.
        savedTimeArray = null;
        Integer[][] timeArray = getLostTimestamp();
        if (checkSavedTimeStamp(timeArray)) {
            savedTimeArray = timeArray;
            saveLostTimestamp(-1, -1);
            return true;
        }
        return false;
    }


    /**
     * 获取服务器时间
     */
    private static void getCurrentTimeFromServer(final TimeResult timeResult) {
        XDHTTPService.get(XDHTTPService.baseUrl + "/v1/fcm/get_server_time", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                logInfo(" GET CURRENT TIME = " + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // The cast works when org.json yields an Integer, which it does for whole
                    // numbers in int range.
                    timeResult.onGetTime((Integer) jsonObject.get("timestamp"));
                } catch (JSONException e) {
                    logInfo(" get current time error = " + e.getMessage());
                }
            }
        });
    }


    /**
     * 发送游戏计时时间戳给服务器
     */
    private static void sendGameTimeToServer(final Integer startTime, final Integer endTime) {
        logInfo(" start sendGameTimeToServer startTime = " + startTime + " endTime = " + endTime );
        Integer[][] sendTimes;
        if (checkLocalLostTimes()) {
            Log.d(TAG, " localLostTime array = " + Arrays.deepToString(savedTimeArray));
            // One slot more than the backlog, kept for the current pair set just below.
            sendTimes = new Integer[savedTimeArray.length + 1][];
            System.arraycopy(savedTimeArray,0, sendTimes,0, savedTimeArray.length);
        } else {
            sendTimes = new Integer[1][];
        }
        sendTimes[sendTimes.length - 1] = new Integer[]{startTime, endTime};
        JSONArray jsonArray = new JSONArray();

        for (Integer[] time : sendTimes) {
            JSONArray pair = new JSONArray();
            pair.put(time[0]);
            pair.put(time[1]);
            jsonArray.put(pair);
        }

        XDUser user = XDUser.getUser();
        boolean isGuester = user.isGuester();
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            // The body is {"is_tmp": guest flag, "access_token": token, "play_logs": [[start,end],
            // ...]}.
            jsonStringer.key("is_tmp").value(isGuester);
            jsonStringer.key("access_token").value(user.getToken());
            jsonStringer.key("play_logs").value(jsonArray);

            jsonStringer.endObject();
            // the access token is left out of the log
            logInfo(" SEND GAME TIME REQUEST PARAMS is_tmp = " + isGuester + " play_logs = " + jsonArray.toString());

            StringEntity se = new StringEntity(jsonStringer.toString());
            XDHTTPService.post(XDHTTPService.baseUrl + "/v1/fcm/set_play_log", se, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    logInfo("SEND GAME TIME SUCCESS ");
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    super.onFailure(e, errorResponse);
                    logInfo(" SEND GAME TIME FAIL error = " + errorResponse.toString());
                    // Both failure overloads write back every pair of this request, including the
                    // backlog that checkLocalLostTimes removed from storage.
                    saveLostTimestampArray(sendTimes);
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    super.onFailure(e, content);
                    saveLostTimestampArray(sendTimes);
                }
            });


        } catch (JSONException e) {
            logInfo(" send time to server json error = " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logInfo(" send time to server encode error = " + e.getMessage());
        }


    }

    /**
     * IS_DEBUG is a constant true, so every message goes to Log.d.
     */
    private static void logInfo(String message) {
        if (IS_DEBUG) {
            Log.d(TAG, message);
        }
    }
}
