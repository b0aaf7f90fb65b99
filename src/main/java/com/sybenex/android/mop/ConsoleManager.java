/*
 * Gates API-log output behind one process-wide flag: send() writes the JSON through LogUtils.force
 * only while activate is true. No method in the class sets activate, so every shown call to send()
 * returns early. It also exposes the advertising id cached by PlatformSdkManager.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONObject;

/**
 * API-log console sink. The SDK has no console transport and nothing in it activates the console,
 * so it stays inactive: ApiLogManager then builds no console logs and BaseHttpRequest adds no
 * trace headers for it. When active, logs go to the console output of LogUtils.force.
 */
public class ConsoleManager {
    private static final String TAG = ConsoleManager.class.getSimpleName();

    /**
     * volatile so that a thread reading instance outside the lock in get() sees a fully built
     * object (double-checked locking).
     */
    private static volatile ConsoleManager instance;

    private volatile boolean activate = false;

    private ConsoleManager() {
    }

    public static ConsoleManager get() {
        if (instance == null) {
            synchronized (ConsoleManager.class) {
                if (instance == null) {
                    instance = new ConsoleManager();
                }
            }
        }
        return instance;
    }

    public boolean isActivate() {
        return activate;
    }

    public void send(JSONObject json, MetaData metaData) {
        // A null json is dropped as well as any call made while inactive, so callers need not
        // check either one.
        if (!activate || json == null) {
            return;
        }
        LogUtils.force(TAG, "%s", json.toString());
    }

    /**
     * The advertising id as PlatformSdkManager caches it (null until the first lookup ends).
     */
    public String getCachedAdid() {
        return PlatformSdkManager.get().getCachedAdid();
    }
}
