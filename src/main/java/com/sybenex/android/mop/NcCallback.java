/*
 * Single-method callback that SDK calls complete through with an NcResult.
 */
package com.sybenex.android.mop;

/**
 * Receives the result of an asynchronous SDK call.
 */
public interface NcCallback {
    void onCompleted(NcResult result);
}
