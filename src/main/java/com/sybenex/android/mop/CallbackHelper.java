/*
 * Process-wide registry that maps each callback id to one caller callback, so a screen started
 * later can look up and complete the callback of the step that launched it.
 */
package com.sybenex.android.mop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds public callbacks that a later screen or step completes, one per id.
 */
public class CallbackHelper {

    public enum CallbackId {
        Login,
        ShowAgreement
    }

    private static final CallbackHelper mInstance = new CallbackHelper();

    /**
     * A concurrent map, so registration and lookup can run on different threads. It holds one
     * entry per id, and registering again replaces the previous callback.
     */
    private final Map<CallbackId, NcCallback> mCallbacks = new ConcurrentHashMap<>();

    private CallbackHelper() {
    }

    public static CallbackHelper get() {
        return mInstance;
    }

    public void registerCallback(CallbackId callbackId, NcCallback callback) {
        // A null callback is ignored, leaving any existing registration in place.
        if (callback != null) {
            mCallbacks.put(callbackId, callback);
        }
    }

    public NcCallback getCallback(CallbackId callbackId) {
        return mCallbacks.get(callbackId);
    }

    public void unregisterCallback(CallbackId callbackId) {
        mCallbacks.remove(callbackId);
    }
}
