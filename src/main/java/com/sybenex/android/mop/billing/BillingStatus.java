/*
 * Keeps one process-wide instance with two layers of state, a global running flag and per-domain
 * flags. isRunning reports either of them, and setRunning(false) clears both. The except-domains
 * check reads only the per-domain flags and ignores the global one.
 */
package com.sybenex.android.mop.billing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Running state of the payment APIs, kept per API domain, so a payment call can be refused while
 * another one is still running.
 */
public class BillingStatus {
    private static final BillingStatus mInstance = new BillingStatus();

    /**
     * A concurrent map and a volatile flag, so that payment calls on different threads see each
     * other's updates.
     */
    private final Map<Integer, Boolean> mRunningStatus = new ConcurrentHashMap<>();
    private volatile boolean mRunning;

    private BillingStatus() {
    }

    public static BillingStatus getInstance() {
        return mInstance;
    }

    public void setRunning(boolean running) {
        mRunning = running;
        if (!running) {
            mRunningStatus.clear();
        }
    }

    public boolean isRunning() {
        return mRunning || mRunningStatus.containsValue(true);
    }

    public void putRunningStatus(int apiDomain, boolean running) {
        mRunningStatus.put(apiDomain, running);
    }

    /**
     * For flags {1:true, 2:false}, excepting 1 gives false and excepting nothing gives true; a
     * domain marked false never counts.
     */
    public boolean isRunningStatusWithoutExceptDomains(int... exceptDomains) {
        for (Map.Entry<Integer, Boolean> entry : mRunningStatus.entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            boolean excepted = false;
            for (int exceptDomain : exceptDomains) {
                if (entry.getKey() == exceptDomain) {
                    excepted = true;
                    break;
                }
            }
            if (!excepted) {
                return true;
            }
        }
        return false;
    }
}
