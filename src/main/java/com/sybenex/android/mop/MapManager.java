/*
 * Stamps every game log with the user context held here, plus device, OS and app data, then either
 * posts it at once as a one-element batch or hands it to the LogSaveHandler file queue. The
 * setters and buildLog share the object's lock, so each log reads one consistent context. After
 * every log, sendSavedLogs walks the queue files and posts each one that has reached the
 * configured count, using sendingFiles so a file whose request is still open is not posted twice.
 * Every post goes to the app's map path with an app token on the map request queue.
 */
package com.sybenex.android.mop;

import android.os.Build;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.LatencyInfo;
import com.sybenex.android.mop.internal.LogSaveHandler;
import com.sybenex.android.mop.internal.PingRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game log (map log) pipeline behind NcLogger: keeps the user context set through NcLogger and
 * posts each log to the map log endpoint on the map request queue, or queues it in LogSaveHandler's
 * files; a queue file is posted once it holds map_log_max_count logs.
 */
public class MapManager extends BaseManager {
    private static final String TAG = MapManager.class.getSimpleName();

    /**
     * Values written to the "type" key of a log; TYPE_CUSTOM alone is switched by its own
     * environment flag in sendLog.
     */
    static final String TYPE_INSTALL = "install";
    static final String TYPE_START = "start";
    static final String TYPE_END = "end";
    static final String TYPE_PURCHASE = "purchase";
    static final String TYPE_CUSTOM = "custom";
    static final String TYPE_AB = "ab";
    static final String TYPE_CAMPAIGN_VIEW = "campaign_view";
    static final String TYPE_CAMPAIGN_CLICK = "campaign_click";
    static final String TYPE_LATENCY = "latency";
    static final String TYPE_PUSH = "push";

    /**
     * Volatile so the double-checked locking in get() never hands out a partly built instance to
     * another thread.
     */
    private static volatile MapManager instance;

    /**
     * Context fields are written by the synchronized setters and read by the synchronized
     * buildLog, which takes the same lock.
     */
    private String userId;
    private String referrer;
    private String store;
    /**
     * Boxed so it stays null until setUserLevel runs; org.json's put with a null value removes the
     * key, so a log built before then has no user_level.
     */
    private Integer userLevel;
    private String userGroup1;
    private String userGroup2;
    private Map<String, String> abInfo = new HashMap<>();
    /** Queue files posted and not yet answered. */
    private final Set<String> sendingFiles = new HashSet<>();

    private MapManager() {
    }

    public static MapManager get() {
        if (instance == null) {
            synchronized (MapManager.class) {
                if (instance == null) {
                    instance = new MapManager();
                }
            }
        }
        return instance;
    }

    /**
     * The first-party device id (NcUtil.getUniqueIdInternal); null without an application context.
     */
    public String getMapDeviceId() {
        return NcUtil.getUniqueIdInternal();
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    synchronized void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    synchronized void setStore(String store) {
        this.store = store;
    }

    synchronized void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    synchronized void setUserGroup(String userGroup1, String userGroup2) {
        this.userGroup1 = userGroup1;
        this.userGroup2 = userGroup2;
    }

    synchronized void setAbInfo(Map<String, String> abInfo) {
        // Copies the map so later changes by the caller do not alter logs; null becomes an empty
        // map, so buildLog always writes an ab_info object.
        this.abInfo = abInfo != null ? new HashMap<>(abInfo) : new HashMap<String, String>();
    }

    /**
     * Logs the opening of a push. The callback may be null (NotificationManager passes none).
     */
    public void queuePushLog(String pushId, NcCallback callback, MetaData metaData) {
        NcJSONObject data = new NcJSONObject();
        data.put("push_id", pushId);
        // Goes through the six-argument overload, so the push log is always posted immediately,
        // with push_id as its only data and no user data.
        sendLog(TYPE_PUSH, data, null, null, callback, metaData);
    }

    /**
     * Measures ping and HTTP latency to latency_server_url and logs both.
     */
    void sendLatencyLog(final NcCallback callback, final MetaData metaData) {
        final String url = NcEnvironment.get().getLatencyServerUrl();
        // Without a URL nothing is measured and no log is built; the callback gets
        // NOT_SET_SERVER_URL right away.
        if (url == null || url.isEmpty()) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SET_SERVER_URL, "latency_server_url is not set."));
            return;
        }

        // The callback is answered only after the ping finishes and the resulting latency log has
        // been sent, so its result is that of the log post, not of the ping.
        new PingRequest(url, true, true, new PingRequest.OnCompleteListener() {
            @Override
            public void onComplete(float simplePingLatency, float httpPingLatency) {
                LatencyInfo info = new LatencyInfo();
                info.setSimplePingLatency(simplePingLatency);
                info.setHttpPingLatency(httpPingLatency);
                info.setCountry(NcPlatformSdk.getCountryCodeInternal());
                // Network type is only filled when an application context exists; otherwise info's
                // network is left as LatencyInfo defaults it.
                if (NcPlatformSdk.getApplicationContext() != null) {
                    info.setNetwork(NetworkUtils.getConnectivityTypeName(NcPlatformSdk.getApplicationContext()));
                }

                NcJSONObject data = new NcJSONObject();
                data.put("url", url);
                data.put("simple_ping_latency", Float.valueOf(info.getSimplePingLatency()));
                data.put("http_ping_latency", Float.valueOf(info.getHttpPingLatency()));
                data.put("country", info.getCountry());
                data.put("network", info.getNetwork());
                sendLog(TYPE_LATENCY, data, null, null, callback, metaData);
            }
        }).start();
    }

    void sendLog(String type, JSONObject data, Map<String, String> userData1, Map<String, Long> userData2,
                 final NcCallback callback, final MetaData metaData) {
        // Defaults immediately to true, so callers of this overload never touch the file queue
        // directly.
        sendLog(type, data, userData1, userData2, true, callback, metaData);
    }

    /**
     * Sends one log, or with immediately false writes it to the file queue (refused with
     * RESOURCE_DENY when the size limit's overflow policy rejects it); then posts the full queue
     * files. With map logging switched off (enable_map_log, and enable_sdk_map_custom_log for
     * custom logs) nothing is sent or queued and the callback gets NOT_SUPPORTED_FEATURE.
     */
    void sendLog(String type, JSONObject data, Map<String, String> userData1, Map<String, Long> userData2,
                 boolean immediately, final NcCallback callback, final MetaData metaData) {
        // Custom logs depend only on enable_sdk_map_custom_log, every other type only on
        // enable_map_log.
        boolean enabled = TYPE_CUSTOM.equals(type) ? NcEnvironment.get().getEnableSdkMapCustomLog() : NcEnvironment.get().getEnableMapLog();
        if (!enabled) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SUPPORTED_FEATURE, "map log is disabled."));
            }
            return;
        }

        NcJSONObject log;
        try {
            // buildLog runs under the object's lock, so the context copied into this log cannot
            // change halfway.
            log = new NcJSONObject(buildLog(type, data, userData1, userData2));
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendLog JSONException", e);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
            }
            return;
        }

        if (!immediately) {
            LogSaveHandler handler = logSaveHandler();
            // The policy check uses the serialized length and runs first; because of the
            // short-circuit, inputLog is only called when the policy allows it, and a refusal from
            // either step reports RESOURCE_DENY.
            boolean queued = handler.checkPolicy(log.toString().length()) && handler.inputLog(log);
            if (callback != null) {
                callback.onCompleted(queued ? NcResultBuilder.buildSuccess()
                        : NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.RESOURCE_DENY, "map log queue is full."));
            }
        } else {
            // Wrapped in a one-element array so the body has the same "logs" shape as a whole
            // queue file.
            post(new JSONArray().put(log), metaData, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.w(TAG, "map log failed : %s", response.getError());
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                    }
                }
            });
        }
        // Runs after both branches, without waiting for the immediate post, so every log call is
        // also a chance to flush full queue files.
        sendSavedLogs(metaData);
    }

    /**
     * Posts each full queue file, one request per file: the file is deleted once the server took
     * it, a failure adds to its error count; a file with 5 errors or untouched for 30 days is
     * dropped unsent.
     */
    private void sendSavedLogs(MetaData metaData) {
        // Without an application context the queue files are left alone; the current log has
        // already been sent or queued by then.
        if (NcPlatformSdk.getApplicationContext() == null) {
            return;
        }
        final LogSaveHandler handler = logSaveHandler();
        List<String> names = new ArrayList<>();
        // getSavedFileName(null) gives the first file and each call with a name gives the next,
        // until null; the whole list is gathered before any file is deleted or posted.
        for (String name = handler.getSavedFileName(null); name != null; name = handler.getSavedFileName(name)) {
            names.add(name);
        }
        for (final String name : names) {
            if (handler.checkDeleteFileByErrorCount(name) || handler.checkDeleteFileByDate(name)) {
                handler.deleteSavedFile(name);
                continue;
            }
            NcJSONObject[] logs = handler.readLog(name);
            // Skips unreadable files, files below the count (with a max count of 100, a file of 60
            // logs waits for later logs) and files already in flight; add runs last, so only a
            // file about to be posted is marked.
            if (logs == null || logs.length < handler.getLogMaxCount() || !sendingFiles.add(name)) {
                continue;
            }
            post(new JSONArray(Arrays.asList(logs)), metaData, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // The mark is cleared before the file goes, so a later pass never sees a
                    // deleted name as still in flight.
                    sendingFiles.remove(name);
                    handler.deleteSavedFile(name);
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.w(TAG, "map log file %s failed : %s", name, response.getError());
                    // The file is kept for a later pass; its error count feeds the deletion check
                    // at the top of the loop.
                    sendingFiles.remove(name);
                    handler.increaseFileErrorCount(name);
                }
            });
        }
    }

    /** The file queue, set from map_log_max_count and the stored size limit and overflow policy. */
    private static LogSaveHandler logSaveHandler() {
        LogSaveHandler handler = LogSaveHandler.get();
        handler.setLogMaxCount(NcEnvironment.get().getMapLogMaxCount());
        handler.setLogLimitSize(NcPreference.getMapLogLimitSize());
        handler.setLogOverflowPolicy(NcPreference.getMapLogOverflowPolicy());
        return handler;
    }

    private static void post(JSONArray logs, MetaData metaData, BaseHttpRequest.Listener listener) {
        NcJSONObject body = new NcJSONObject();
        body.put("logs", logs);
        // The app id fills the map path; the token is of type APP with no value, and the timeout
        // is the environment's map log timeout.
        String path = String.format(Constants.ApiUri.MAP, NcPlatformSdk.getAppIdInternal());
        new BaseHttpRequest(NcHttpRequest.Method.POST, path, body, new NcAccessToken(NcAccessToken.Type.APP, null), null,
                NcEnvironment.get().getApiGateMapLogTimeout(), listener).executeMapRequest(metaData);
    }

    /**
     * logged_at is taken when the log is built, so a queued log keeps its creation time, not the
     * time it is finally posted.
     */
    private synchronized JSONObject buildLog(String type, JSONObject data, Map<String, String> userData1, Map<String, Long> userData2) throws JSONException {
        JSONObject log = new JSONObject();
        log.put("type", type);
        log.put("logged_at", System.currentTimeMillis());
        log.put("device_id", getMapDeviceId());
        log.put("game_account_id", UserManager.getGameAccountId());
        log.put("user_id", userId);
        log.put("referrer", referrer);
        log.put("store", store);
        log.put("user_level", userLevel);
        log.put("user_group1", userGroup1);
        log.put("user_group2", userGroup2);
        // abInfo is never null, because the field starts as an empty map and setAbInfo never
        // stores null.
        log.put("ab_info", new JSONObject(abInfo));
        log.put("os", "ANDROID");
        log.put("os_version", Build.VERSION.RELEASE);
        log.put("model", Build.MODEL);
        log.put("app_version", NcPlatformSdk.getAppVersionInternal());
        log.put("sdk_version", NcPlatformSdk.getSdkVersionInternal());
        log.put("data", data);
        // user_data1 and user_data2 appear only when the caller passed those maps.
        if (userData1 != null) {
            log.put("user_data1", new JSONObject(userData1));
        }
        if (userData2 != null) {
            log.put("user_data2", new JSONObject(userData2));
        }
        return log;
    }
}
