/*
 * Shares one static AsyncHttpClient for every GET and POST, so all requests reuse its settings.
 * Callers pass a full URL, which XDCore builds from baseUrl; that field is public and non-final,
 * so tests can point it at their own server.
 */
package com.xd.sdklib.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

public class XDHTTPService {

    // The game service that every request goes to.
    public static String baseUrl = "https://api.gameservice.example";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
        client.post(null, url, entity, contentType, handler);
    }
}
