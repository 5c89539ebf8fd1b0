/*
 * Receives the exit dialog's choice: onConfirm for Exit, onCancel for Cancel.
 */
package com.xd.xdsdk;

public interface ExitCallback {
    void onConfirm();

    void onCancel();
}
