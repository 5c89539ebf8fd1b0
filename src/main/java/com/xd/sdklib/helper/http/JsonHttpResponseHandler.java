/*
 * Adds nothing to loopj's JSON handler; XDCore's ServiceAnswer builds on it.
 */
package com.xd.sdklib.helper.http;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
