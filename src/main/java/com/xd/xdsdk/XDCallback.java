/*
 * Gets each SDK result code; XDCore only delivers codes of zero or more.
 */
package com.xd.xdsdk;

public interface XDCallback {
    void onResult(int code, String msg);
}
