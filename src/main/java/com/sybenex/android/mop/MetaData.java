/*
 * Carries one API call's identity and log state from the public facades into managers and
 * callbacks. A fresh instance gets a random transaction id; get(MetaData) copies API info,
 * transaction id, uuid and flag from a parent and shares its sequence counter, and fromJson
 * restores those values from a JSON object. setApiInfo returns the same instance so the facades
 * can chain it right after copying.
 */
package com.sybenex.android.mop;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-call information for API logging: which API was called (class, method, domain), the
 * transaction it belongs to, and the log state of the current call.
 */
public class MetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String KEY_TID = "logTid";
    private static final String KEY_UUID = "logUuid";
    private static final String KEY_EACH_LOG_ACTIVATED = "isEachLogActivated";

    private String mApiClass = "";
    private String mApiMethod = "";
    /**
     * Stays -1 until setApiInfo runs; error results built from this object carry that value.
     */
    private int mApiDomain = -1;

    private String mLogTid;
    private String mLogUuid;
    private boolean mEachLogActivated;
    /**
     * Shared by reference between a parent and its copies, so sequence ids keep rising across
     * them: if the parent has handed out 1 and 2, the copy's next call returns 3.
     */
    private AtomicInteger mLogSequence = new AtomicInteger(0);

    private int mNativeCallLogSid;
    private String mScvNativeParams;
    private long mNativeRequestStartTime;
    private long mNpRequestStartTime;
    private String mScvNpParams;

    /**
     * Every new instance starts with its own random transaction id, which copying or fromJson may
     * then replace.
     */
    private MetaData() {
        mLogTid = UUID.randomUUID().toString();
    }

    public static MetaData get() {
        return new MetaData();
    }

    /**
     * Native and NP timing and parameter fields are not copied and start at their defaults; a null
     * parent yields a fresh instance.
     */
    public static MetaData get(MetaData meta) {
        MetaData copy = new MetaData();
        if (meta != null) {
            copy.mApiClass = meta.mApiClass;
            copy.mApiMethod = meta.mApiMethod;
            copy.mApiDomain = meta.mApiDomain;
            copy.mLogTid = meta.mLogTid;
            copy.mLogUuid = meta.mLogUuid;
            copy.mEachLogActivated = meta.mEachLogActivated;
            copy.mLogSequence = meta.mLogSequence;
        }
        return copy;
    }

    public static MetaData fromJson(JSONObject json) {
        MetaData meta = new MetaData();
        if (json != null) {
            String tid = json.optString(KEY_TID, null);
            // A missing or empty logTid keeps the random id from the constructor; logUuid may end
            // up null and the flag defaults to false.
            if (tid != null && !tid.isEmpty()) {
                meta.mLogTid = tid;
            }
            meta.mLogUuid = json.optString(KEY_UUID, null);
            meta.mEachLogActivated = json.optBoolean(KEY_EACH_LOG_ACTIVATED, false);
        }
        return meta;
    }

    /**
     * The domain must be non-null, since its code is read here.
     */
    public MetaData setApiInfo(String apiClass, String apiMethod, NcDomain domain) {
        mApiClass = apiClass;
        mApiMethod = apiMethod;
        mApiDomain = domain.getCode();
        return this;
    }

    public int getApiDomain() {
        return mApiDomain;
    }

    public String getApiClass() {
        return mApiClass;
    }

    public String getApiMethod() {
        return mApiMethod;
    }

    public int nextLogSequenceId() {
        return mLogSequence.incrementAndGet();
    }

    public String getLogTid() {
        return mLogTid;
    }

    public String getLogUuid() {
        return mLogUuid;
    }

    public boolean isEachLogActivated() {
        return mEachLogActivated;
    }

    public int getNativeCallLogSid() {
        return mNativeCallLogSid;
    }

    public void setNativeCallLogSid(int sid) {
        mNativeCallLogSid = sid;
    }

    public String getScvNativeParams() {
        return mScvNativeParams;
    }

    public void setScvNativeParams(String params) {
        mScvNativeParams = params;
    }

    public long getNativeRequestStartTime() {
        return mNativeRequestStartTime;
    }

    public void setNativeRequestStartTime(long time) {
        mNativeRequestStartTime = time;
    }

    public long getNpRequestStartTime() {
        return mNpRequestStartTime;
    }

    public void setNpRequestStartTime(long time) {
        mNpRequestStartTime = time;
    }

    public String getScvNpParams() {
        return mScvNpParams;
    }

    public void setScvNpParams(String params) {
        mScvNpParams = params;
    }
}
