/*
 * Static entry points for game logging. The setters store user context (id, referrer, store,
 * level, groups, A/B info) in MapManager so later logs carry it. They close their API log directly
 * because they have no callback. setConfiguration turns values into strings and applies them as
 * environment settings. The send methods tag MetaData, wrap the callback, validate required
 * fields, build an NcJSONObject payload with snake_case keys and pass it to MapManager with a type
 * constant. The three lifecycle logs share sendLifecycleLog.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * Game log facade. The setters keep user context that goes into every later log; the send calls
 * post one log each through MapManager.
 */
public class NcLogger {
    private static final String TAG = NcLogger.class.getSimpleName();

    private NcLogger() {
    }

    public static void setUserId(String userId, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserId", NcDomain.NcLogger_SetUserId);
        // Built without a callback, since the setters return nothing. The API log is closed by the
        // explicit end call after the update.
        Validate validate = new Validate(metaData);
        validate.setLog("userId=%s", userId);
        if (!validate.isValid()) {
            return;
        }
        // The id is stored as given; no validator rejects null or empty.
        MapManager.get().setUserId(userId);
        // Reached only when validation passes; a failed check returns before the log is ended.
        ApiLogManager.get().end(metaData);
    }

    public static void setReferrer(String referrer, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setReferrer", NcDomain.NcLogger_SetReferrer);
        Validate validate = new Validate(metaData);
        validate.setLog("referrer=%s", referrer);
        if (!validate.isValid()) {
            return;
        }
        MapManager.get().setReferrer(referrer);
        ApiLogManager.get().end(metaData);
    }

    public static void setStore(String store, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setStore", NcDomain.NcLogger_SetStore);
        Validate validate = new Validate(metaData);
        validate.setLog("store=%s", store);
        if (!validate.isValid()) {
            return;
        }
        MapManager.get().setStore(store);
        ApiLogManager.get().end(metaData);
    }

    public static void setUserLevel(int userLevel, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserLevel", NcDomain.NcLogger_SetUserLevel);
        Validate validate = new Validate(metaData);
        validate.setLog("userLevel=%d", userLevel);
        if (!validate.isValid()) {
            return;
        }
        MapManager.get().setUserLevel(userLevel);
        ApiLogManager.get().end(metaData);
    }

    public static void setUserGroup(String userGroup1, String userGroup2, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserGroup", NcDomain.NcLogger_SetUserGroup);
        Validate validate = new Validate(metaData);
        validate.setLog("userGroup1=%s, userGroup2=%s", userGroup1, userGroup2);
        if (!validate.isValid()) {
            return;
        }
        MapManager.get().setUserGroup(userGroup1, userGroup2);
        ApiLogManager.get().end(metaData);
    }

    public static void setAbInfo(Map<String, String> abInfo, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setAbInfo", NcDomain.NcLogger_SetAbInfo);
        Validate validate = new Validate(metaData);
        validate.setLog("abInfo=%s", abInfo);
        if (!validate.isValid()) {
            return;
        }
        // abInfo is not checked, so a null map reaches MapManager.
        MapManager.get().setAbInfo(abInfo);
        ApiLogManager.get().end(metaData);
    }

    /**
     * The parameters are map log settings, applied as environment keys (enable_map_log,
     * enable_sdk_map_custom_log, api_gate_map_log_timeout, map_log_max_count, ...). Returns false
     * when a key is not an environment key; then nothing is applied.
     */
    public static boolean setConfiguration(Map<String, Object> parameters, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfiguration", NcDomain.NcLogger_SetConfiguration);
        Validate validate = new Validate(metaData);
        // Only null is rejected; an empty map still goes on to setEnvironment.
        validate.addValidator(new NotNullValidator("parameters", parameters));
        if (!validate.isValid()) {
            return false;
        }

        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Values become strings through toString: Boolean true gives "true" and 100 gives
            // "100". A null value stays null in the map.
            settings.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        boolean result = NcEnvironment.get().setEnvironment(settings);
        // The boolean outcome is both recorded in the API log and returned to the caller.
        ApiLogManager.get().end(result, metaData);
        return result;
    }

    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        // The lifecycle logs differ only in type, API name and domain.
        sendLifecycleLog(MapManager.TYPE_INSTALL, "sendInstallLog", NcDomain.NcLogger_SendInstallLog, userData1, userData2, callback, metaData);
    }

    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        sendLifecycleLog(MapManager.TYPE_START, "sendStartLog", NcDomain.NcLogger_SendStartLog, userData1, userData2, callback, metaData);
    }

    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        sendLifecycleLog(MapManager.TYPE_END, "sendEndLog", NcDomain.NcLogger_SendEndLog, userData1, userData2, callback, metaData);
    }

    private static void sendLifecycleLog(String type, String apiName, NcDomain domain, Map<String, String> userData1,
                                         Map<String, Long> userData2, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, apiName, domain);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("userData1=%s, userData2=%s", userData1, userData2);
        if (!validate.isValid()) {
            return;
        }
        // Sends an empty payload, so lifecycle logs carry only the user data maps.
        MapManager.get().sendLog(type, new NcJSONObject(), userData1, userData2, callback, metaData);
    }

    public static void sendPurchaseLog(String goodsName, String goodsId, double price, String currencyCode, int quantity,
                                       String campaignId, Map<String, String> userData1, Map<String, Long> userData2,
                                       NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPurchaseLog", NcDomain.NcLogger_SendPurchaseLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // goodsId and currencyCode are left out of the log line, but they are validated below.
        validate.setLog("goodsName=%s, price=%s, quantity=%d, campaignId=%s, userData1=%s, userData2=%s",
                goodsName, price, quantity, campaignId, userData1, userData2);
        // Only goodsId and currencyCode are required. price and quantity are not range-checked, so
        // 0 or negative values pass.
        validate.addValidator(new NotEmptyValidator("goodsId", goodsId));
        validate.addValidator(new NotEmptyValidator("currencyCode", currencyCode));
        if (!validate.isValid()) {
            return;
        }

        NcJSONObject data = new NcJSONObject();
        data.put("goods_name", goodsName);
        data.put("goods_id", goodsId);
        // price goes in as a double (for example 4.99) with no rounding or currency scaling.
        data.put("price", price);
        data.put("currency_code", currencyCode);
        data.put("quantity", quantity);
        data.put("campaign_id", campaignId);
        MapManager.get().sendLog(MapManager.TYPE_PURCHASE, data, userData1, userData2, callback, metaData);
    }

    /**
     * With immediately false the log waits in the map log file queue (MapManager).
     */
    public static void sendCustomLog(String name, String category, String param1, String param2, Map<String, Long> values,
                                     Map<String, String> userData1, Map<String, Long> userData2, boolean immediately,
                                     NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCustomLog", NcDomain.NcLogger_SendCustomLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // name is not in the log line; it is the one required field.
        validate.setLog("category=%s, param1=%s, param2=%s, values=%s, userData1=%s, userData2=%s, immediately=%s",
                category, param1, param2, values, userData1, userData2, immediately);
        validate.addValidator(new NotEmptyValidator("name", name));
        if (!validate.isValid()) {
            return;
        }

        NcJSONObject data = new NcJSONObject();
        data.put("name", name);
        data.put("category", category);
        data.put("param1", param1);
        data.put("param2", param2);
        // values is copied into a HashMap<String, Object> so it can build an NcJSONObject. A null
        // map leaves the "values" key out entirely.
        if (values != null) {
            data.put("values", new NcJSONObject(new HashMap<String, Object>(values)));
        }
        // Only custom logs pass the immediately flag; the other send methods use the overload
        // without it.
        MapManager.get().sendLog(MapManager.TYPE_CUSTOM, data, userData1, userData2, immediately, callback, metaData);
    }

    public static void sendAbLog(String eventName, Double value1, Double value2, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendAbLog", NcDomain.NcLogger_SendAbLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("value1=%s, value2=%s", value1, value2);
        validate.addValidator(new NotEmptyValidator("eventName", eventName));
        if (!validate.isValid()) {
            return;
        }

        NcJSONObject data = new NcJSONObject();
        data.put("event_name", eventName);
        // value1 and value2 are boxed Doubles, so either may be null.
        data.put("value1", value1);
        data.put("value2", value2);
        // A/B logs send no user data maps.
        MapManager.get().sendLog(MapManager.TYPE_AB, data, null, null, callback, metaData);
    }

    public static void sendCampaignViewLog(String campaignId, long duration, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignViewLog", NcDomain.NcLogger_SendCampaignViewLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("duration=%d", duration);
        validate.addValidator(new NotEmptyValidator("campaignId", campaignId));
        if (!validate.isValid()) {
            return;
        }

        NcJSONObject data = new NcJSONObject();
        data.put("campaign_id", campaignId);
        // duration is not checked, so 0 or a negative value passes through.
        data.put("duration", duration);
        MapManager.get().sendLog(MapManager.TYPE_CAMPAIGN_VIEW, data, null, null, callback, metaData);
    }

    public static void sendCampaignClickLog(String campaignId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignClickLog", NcDomain.NcLogger_SendCampaignClickLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("campaignId", campaignId));
        if (!validate.isValid()) {
            return;
        }

        NcJSONObject data = new NcJSONObject();
        data.put("campaign_id", campaignId);
        // Campaign logs, like A/B logs, send no user data maps.
        MapManager.get().sendLog(MapManager.TYPE_CAMPAIGN_CLICK, data, null, null, callback, metaData);
    }

    public static void sendLatencyLog(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendLatencyLog", NcDomain.NcLogger_SendLatencyLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }
        // No payload or validator here; MapManager.sendLatencyLog gets only the callback and
        // MetaData.
        MapManager.get().sendLatencyLog(callback, metaData);
    }

    public static void sendPushLog(String pushId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPushLog", NcDomain.NcLogger_SendPushLog);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("pushId", pushId));
        if (!validate.isValid()) {
            return;
        }
        // Goes through queuePushLog rather than sendLog, and the push id is the only data passed.
        MapManager.get().queuePushLog(pushId, callback, metaData);
    }
}
