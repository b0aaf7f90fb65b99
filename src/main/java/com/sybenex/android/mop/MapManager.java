package com.sybenex.android.mop;

import android.os.Build;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.LatencyInfo;
import com.sybenex.android.mop.internal.PingRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game log (map log) pipeline behind NcLogger: keeps the user context set through NcLogger and
 * posts each log to the map log endpoint on the map request queue.
 */
public class MapManager extends BaseManager {
    private static final String TAG = MapManager.class.getSimpleName();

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

    private static volatile MapManager instance;

    private String userId;
    private String referrer;
    private String store;
    private Integer userLevel;
    private String userGroup1;
    private String userGroup2;
    private Map<String, String> abInfo = new HashMap<>();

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
        this.abInfo = abInfo != null ? new HashMap<>(abInfo) : new HashMap<String, String>();
    }

    /**
     * Logs the opening of a push. The callback may be null (NotificationManager passes none).
     */
    public void queuePushLog(String pushId, NcCallback callback, MetaData metaData) {
        NcJSONObject data = new NcJSONObject();
        data.put("push_id", pushId);
        sendLog(TYPE_PUSH, data, null, null, callback, metaData);
    }

    /**
     * Measures ping and HTTP latency to latency_server_url and logs both.
     */
    void sendLatencyLog(final NcCallback callback, final MetaData metaData) {
        final String url = NcEnvironment.get().getLatencyServerUrl();
        if (url == null || url.isEmpty()) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SET_SERVER_URL, "latency_server_url is not set."));
            return;
        }

        new PingRequest(url, true, true, new PingRequest.OnCompleteListener() {
            @Override
            public void onComplete(float simplePingLatency, float httpPingLatency) {
                LatencyInfo info = new LatencyInfo();
                info.setSimplePingLatency(simplePingLatency);
                info.setHttpPingLatency(httpPingLatency);
                info.setCountry(NcPlatformSdk.getCountryCodeInternal());
                if (NcPlatformSdk.getApplicationContext() != null) {
                    info.setNetwork(NetworkUtils.getConnectivityTypeName(NcPlatformSdk.getApplicationContext()));
                }

                NcJSONObject data = new NcJSONObject();
                data.put("url", url);
                data.put("simple_ping_latency", (double) info.getSimplePingLatency());
                data.put("http_ping_latency", (double) info.getHttpPingLatency());
                data.put("country", info.getCountry());
                data.put("network", info.getNetwork());
                sendLog(TYPE_LATENCY, data, null, null, callback, metaData);
            }
        }).start();
    }

    /**
     * Sends one log. With map logging switched off (enable_map_log, and enable_sdk_map_custom_log
     * for custom logs) nothing is sent and the callback gets NOT_SUPPORTED_FEATURE.
     */
    void sendLog(String type, JSONObject data, Map<String, String> userData1, Map<String, Long> userData2,
                 final NcCallback callback, final MetaData metaData) {
        boolean enabled = TYPE_CUSTOM.equals(type) ? NcEnvironment.get().getEnableSdkMapCustomLog() : NcEnvironment.get().getEnableMapLog();
        if (!enabled) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_SUPPORTED_FEATURE, "map log is disabled."));
            }
            return;
        }

        NcJSONObject body = new NcJSONObject();
        try {
            body.put("logs", new JSONArray().put(buildLog(type, data, userData1, userData2)));
        } catch (JSONException e) {
            LogUtils.e(TAG, "sendLog JSONException", e);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
            }
            return;
        }

        String path = String.format(Constants.ApiUri.MAP, NcPlatformSdk.getAppIdInternal());
        new NcHttpRequest(NcHttpRequest.Method.POST, path, body, new NcAccessToken(NcAccessToken.Type.APP, null), new BaseHttpRequest.Listener() {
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
        }).executeMapRequest(metaData);
    }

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
        log.put("ab_info", new JSONObject(abInfo));
        log.put("os", "ANDROID");
        log.put("os_version", Build.VERSION.RELEASE);
        log.put("model", Build.MODEL);
        log.put("app_version", NcPlatformSdk.getAppVersionInternal());
        log.put("sdk_version", NcPlatformSdk.getSdkVersionInternal());
        log.put("data", data);
        if (userData1 != null) {
            log.put("user_data1", new JSONObject(userData1));
        }
        if (userData2 != null) {
            log.put("user_data2", new JSONObject(userData2));
        }
        return log;
    }
}
