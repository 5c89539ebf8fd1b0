/*
 * Adds nothing to loopj's handler; it only gives it a name in this package.
 */
package com.xd.sdklib.helper.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
