/*
 * Thin facade over PushManager and NotificationManager. Each public call tags a MetaData with its
 * API name, wraps the callback through ApiLogHelper, validates arguments and passes them on
 * unchanged. The local-notification calls obtain their NotificationManager from the activity's
 * application context but still pass the activity itself. showPushAgreement adds a per-domain busy
 * guard. sendPushMessage clears stored messages when the app was opened, then reports the push
 * through MapManager as a push log.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;

/**
 * Push facade: remote push device registration and topics, local notifications, actionable
 * buttons and the push agreement.
 */
public class NcPush {
    private static final String TAG = NcPush.class.getSimpleName();

    /**
     * Instances exist only for NcPushUnity's reflective sendPushMessage call.
     */
    private NcPush() {
    }

    public static void registerDeviceToken(Map<String, Object> options, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "registerDeviceToken", NcDomain.NcPush_RegisterDeviceToken);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // options is only logged, not validated, so a null map reaches registerDeviceToken.
        validate.setLog("options=%s", options);
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().registerDeviceToken(options, callback, metaData);
    }

    public static void unregisterDeviceToken(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "unregisterDeviceToken", NcDomain.NcPush_UnregisterDeviceToken);
        callback = ApiLogHelper.wrap(callback, metaData);

        // No arguments are checked; only the shared validation runs before PushManager is called.
        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().unregisterDeviceToken(callback, metaData);
    }

    public static void getDeviceTokenInfo(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceTokenInfo", NcDomain.NcPush_GetDeviceTokenInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().getDeviceTokenInfo(callback, metaData);
    }

    public static void updateDeviceTokenOptions(Map<String, Object> options, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "updateDeviceTokenOptions", NcDomain.NcPush_UpdateDeviceTokenOptions);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // Unlike registerDeviceToken, a null options map is rejected here.
        validate.addValidator(new NotNullValidator("options", options));
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().updateDeviceTokenOptions(options, callback, metaData);
    }

    public static void registerLocalNotificationWithInterval(Activity activity, int seconds, int notificationId, String title,
                                                             String message, String iconName, Map<String, String> options,
                                                             NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithInterval", NcDomain.NcPush_RegisterLocalNotificationWithInterval);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // seconds and notificationId have no range check in this method, while title, message and
        // iconName must each be non-empty.
        validate.setLog("seconds=%d, notificationId=%d, options=%s", seconds, notificationId, options);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("title", title));
        validate.addValidator(new NotEmptyValidator("message", message));
        validate.addValidator(new NotEmptyValidator("iconName", iconName));
        if (!validate.isValid()) {
            return;
        }
        // The application context is kept by NotificationManager, not the activity.
        NotificationManager.get(activity.getApplicationContext()).registerLocalNotificationWithInterval(
                activity, seconds, notificationId, title, message, iconName, options, callback, metaData);
    }

    public static void registerLocalNotificationWithCalendar(Activity activity, Calendar calendar, int notificationId, String title,
                                                             String message, String iconName, Map<String, String> options,
                                                             NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithCalendar", NcDomain.NcPush_RegisterLocalNotificationWithCalendar);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("notificationId=%d, options=%s", notificationId, options);
        validate.addValidator(new NotNullValidator("activity", activity));
        // The calendar must be non-null, but whether its time has already passed is not checked
        // here.
        validate.addValidator(new NotNullValidator("calendar", calendar));
        validate.addValidator(new NotEmptyValidator("title", title));
        validate.addValidator(new NotEmptyValidator("message", message));
        validate.addValidator(new NotEmptyValidator("iconName", iconName));
        if (!validate.isValid()) {
            return;
        }
        NotificationManager.get(activity.getApplicationContext()).registerLocalNotificationWithCalendar(
                activity, calendar, notificationId, title, message, iconName, options, callback, metaData);
    }

    public static void unregisterLocalNotification(Activity activity, int notificationId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "unregisterLocalNotification", NcDomain.NcPush_UnregisterLocalNotification);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("notificationId=%d", notificationId);
        // Only the activity is checked; any notificationId, including one never registered,
        // reaches unregisterLocalNotification.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        NotificationManager.get(activity.getApplicationContext()).unregisterLocalNotification(activity, notificationId, callback, metaData);
    }

    public static void showPushAgreement(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showPushAgreement", NcDomain.NcPush_ShowPushAgreement);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.NcPush_ShowPushAgreement;
        // A call made while this domain is busy returns immediately. PushManager receives the
        // callback from wrapForReleaseApiStatusBusy rather than the caller's own, the same pairing
        // showAgreement uses in NcPlatformSdk.
        if (Utils.checkApiStatusBusy(domain, callback)) return;
        PushManager.get().showPushAgreement(activity, Utils.wrapForReleaseApiStatusBusy(domain, callback), metaData);
    }

    public static void assignDeviceTopics(Map<String, String> options, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "assignDeviceTopics", NcDomain.NcPush_AssignDeviceTopics);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // Only null is rejected; an empty topic map is passed on.
        validate.addValidator(new NotNullValidator("options", options));
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().assignDeviceTopics(options, callback, metaData);
    }

    /**
     * info: [{"action_name": ..., "text": ...}, ...]; the text labels the notification button of a
     * push whose action_name matches.
     */
    public static void registerActionableButtons(JSONArray info, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "registerActionableButtons", NcDomain.NcPush_RegisterActionableButtons);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // Only null is rejected. An empty array, or entries missing action_name or text, reach
        // PushManager as given.
        validate.addValidator(new NotNullValidator("info", info));
        if (!validate.isValid()) {
            return;
        }
        PushManager.get().registerActionableButtons(info, callback, metaData);
    }

    /**
     * SDK internal, called by NcPushUnity through reflection: logs that a push was handled by the
     * game, with whether it opened the app. On Android 12 and later this is the opening of a tapped
     * notification (the tap opens the game's activity directly), so it also clears the stored FCM
     * messages that the notification count is built from.
     */
    private void sendPushMessage(String pushId, String notificationId, Boolean isAppOpened, String additionalData) {
        MetaData metaData = MetaData.get().setApiInfo(TAG, "sendPushMessage", NcDomain.NcPush_SendPushMessage);
        // Boolean.TRUE.equals treats null like false, so a null flag never clears messages and
        // never fails on unboxing.
        if (Boolean.TRUE.equals(isAppOpened)) {
            NcPreference.removeFcmMessages();
        }
        // Messages are cleared before this check, so an app-opened call with an empty push id
        // still clears them but sends no log.
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        // Only pushId is checked. notificationId, the opened flag and additionalData are placed
        // under their snake_case keys exactly as given.
        NcJSONObject data = new NcJSONObject();
        data.put("push_id", pushId);
        data.put("notification_id", notificationId);
        data.put("is_app_opened", isAppOpened);
        data.put("additional_data", additionalData);
        MapManager.get().sendLog(MapManager.TYPE_PUSH, data, null, null, null, metaData);
    }
}
