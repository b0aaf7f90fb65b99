/*
 * Holds the settings of one log sink and sends JSON logs to it through ScvHttp. initialize checks
 * the API key and the server_host option and copies the other options into fields. It then starts
 * a hostname lookup on the sender thread and only after that marks the sink active. send builds
 * the target URL from the host and key, counts the log and posts it, and the getters return the
 * stored settings.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * SCV log sink. It stays inactive until NcScv.initialize hands it an API key and a server host;
 * from then on ApiLogManager sends every API log here and BaseHttpRequest adds trace headers.
 */
public class ScvManager {
    private static final String TAG = ScvManager.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in get never hands out a half-built instance.
     */
    private static volatile ScvManager instance;

    /**
     * Written last in initialize and read without a lock in send, so a thread that sees true also
     * sees the fields set before it.
     */
    private volatile boolean activate = false;
    private Context context;
    private String apiKey;
    private String serverHost;
    private String tag;
    private String branchKey;
    private long instanceId;
    private String deviceId;
    private boolean byEngine;
    /**
     * Null until the lookup on the sender thread finishes, and it stays null if the lookup fails.
     */
    private volatile String cachedHostname;
    private final AtomicInteger index = new AtomicInteger(0);

    private ScvManager() {
    }

    public static ScvManager get() {
        if (instance == null) {
            synchronized (ScvManager.class) {
                if (instance == null) {
                    instance = new ScvManager();
                }
            }
        }
        return instance;
    }

    /**
     * Option keys as NcScvUnity builds them: tag, server_host, branch, instance_id, device_id,
     * by_engine. Returns false, leaving the sink inactive, when the key or the host is missing.
     */
    synchronized boolean initialize(Context context, String apiKey, Map<String, Object> options) {
        Object host = options != null ? options.get("server_host") : null;
        // A null options map leaves host null, so this check also guarantees options is non-null
        // below.
        if (TextUtils.isEmpty(apiKey) || host == null || TextUtils.isEmpty(host.toString())) {
            LogUtils.e(TAG, "SCV needs an api key and a server host.");
            return false;
        }

        // The application context is kept rather than the one passed in, so no activity is held.
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.serverHost = host.toString();
        this.tag = optString(options, "tag");
        this.branchKey = optString(options, "branch");
        this.deviceId = optString(options, "device_id");
        Object id = options.get("instance_id");
        // Only a Number counts: a string such as "5" gives 0.
        this.instanceId = (id instanceof Number) ? ((Number) id).longValue() : 0L;
        Object engine = options.get("by_engine");
        // Only a Boolean true counts; the string "true" leaves byEngine false.
        this.byEngine = (engine instanceof Boolean) && (Boolean) engine;

        // The host name lookup may touch the network, so it runs on the sender thread.
        ScvHttp.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cachedHostname = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    LogUtils.w(TAG, "getHostName : ", e);
                }
            }
        });

        // A later successful initialize overwrites every setting and returns true again.
        activate = true;
        return true;
    }

    private static String optString(Map<String, Object> options, String key) {
        Object value = options.get(key);
        return value != null ? value.toString() : null;
    }

    public boolean isActivate() {
        return activate;
    }

    /**
     * Nothing is sent while inactive. Each log sent takes the next index.
     */
    public void send(JSONObject json, MetaData metaData, boolean isDevice, ScvHttp.ResponseHandler responseHandler) {
        if (!activate || json == null) {
            return;
        }
        // Counted before posting, so the first log sent makes getIndex return 1; logs skipped
        // above leave the count unchanged.
        index.incrementAndGet();
        // The key is formatted into the send path and appended to the host exactly as given, so
        // without a scheme in the host the URL fails to parse and the handler gets status 0.
        String url = serverHost + String.format(Constants.ApiUri.SCV_SERVER_SEND, apiKey);
        LogUtils.d(TAG, "send(isDevice=%s): %s", isDevice, json);
        ScvHttp.post(url, json.toString(), responseHandler);
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCachedHostname() {
        return cachedHostname;
    }

    public long getInstanceId() {
        return instanceId;
    }

    /**
     * "ENGINE" when the game engine feeds the logs (by_engine), otherwise "NATIVE".
     */
    public String getEffectiveDataType() {
        return byEngine ? "ENGINE" : "NATIVE";
    }

    public String getBranchKey() {
        return branchKey;
    }

    public int getIndex() {
        return index.get();
    }

    public String getTag() {
        return tag;
    }
}
