package com.xd.xdsdk;

/**
 * Receives every result of the SDK; code is one of the Constants values.
 */
public interface XDCallback {
    void onResult(int code, String msg);
}
