/*
 * Carries out the push device calls for the current session. registerDeviceToken refreshes the
 * stored device token before the shared checkSessionAndToken test, while update, unregister, info
 * and topic calls use whatever token is already stored. Ad and night push choices live in memory
 * until the next registration merges them under the caller's options. showPushAgreement stores the
 * choice both in memory and in NcPreference. Topic assignment runs as a chain of requests, each
 * started only when the previous one succeeds.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.PushDeviceRequest;
import com.sybenex.android.mop.apigate.requests.PushRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push device registration, topics, actionable buttons and the push agreement. registerDeviceToken
 * takes the device token from the push messaging service for the manifest's sender id and keeps it
 * (NcPreference.putFcmDeviceToken); without one the token calls answer
 * GOOGLE_PLAY_SERVICES_NOT_AVAILABLE, as on a device without that service.
 */
public class PushManager extends BaseManager {
    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Package-visible so other classes in the package can use the same option keys.
     */
    static final String KEY_AD_PUSH_ENABLE = "ad_push_enable";
    static final String KEY_NIGHT_PUSH_ENABLE = "night_push_enable";
    private static final String KEY_PUSH_OPTIONS = "push_options";
    private static final String KEY_ACTION_NAME = "action_name";
    private static final String KEY_TEXT = "text";
    /**
     * Push flags are kept and sent as the strings "1" and "0", not as booleans.
     */
    private static final String VALUE_ON = "1";
    private static final String VALUE_OFF = "0";

    /**
     * volatile so the double-checked locking in get() publishes a fully built instance.
     */
    private static volatile PushManager instance;

    /**
     * Ad and night push choices made in the web sign-up flows, sent with the next token
     * registration. Kept in memory only.
     */
    private volatile String adPushValue;
    /**
     * volatile makes a value set on one thread visible on others; there is no lock, so the last
     * writer wins.
     */
    private volatile String nightPushValue;

    private PushManager() {
    }

    public static PushManager get() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public void setAdPushValue(String value) {
        adPushValue = value;
    }

    public String getAdPushValue() {
        return adPushValue;
    }

    /**
     * Clearing to null removes the key from the next registration's options instead of sending an
     * empty value.
     */
    public void removeAdPushValue() {
        adPushValue = null;
    }

    public void setNightPushValue(String value) {
        nightPushValue = value;
    }

    public String getNightPushValue() {
        return nightPushValue;
    }

    public void removeNightPushValue() {
        nightPushValue = null;
    }

    /**
     * The label registered through registerActionableButtons for actionName, or null.
     */
    public String getButtonText(String actionName) {
        // The stored text is a JSON array such as [{"action_name":"reply","text":"Reply"}], for
        // which getButtonText("reply") returns "Reply".
        String buttons = NcPreference.getPushActionableButtons();
        if (TextUtils.isEmpty(actionName) || TextUtils.isEmpty(buttons)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(buttons);
            for (int i = 0; i < array.length(); i++) {
                JSONObject button = array.optJSONObject(i);
                if (button != null && TextUtils.equals(actionName, button.optString(KEY_ACTION_NAME))) {
                    // The first matching entry wins; a match without a text key gives null.
                    return button.optString(KEY_TEXT, null);
                }
            }
        } catch (JSONException e) {
            // Stored text that is not a JSON array is logged, and the method answers null.
            LogUtils.e(TAG, "getButtonText JSONException", e);
        }
        return null;
    }

    /**
     * Reports a tapped notification button. The callback gets the outcome either way.
     */
    public void sendPushActionKey(String url, String actionKey, final NcCallback callback, final MetaData metaData) {
        // No session or token check is made here; the request goes to the given url, with false as
        // getListener's third argument where the session calls pass true.
        PushRequest.sendPushActionKey(url, actionKey, getListener(callback, metaData, false)).execute(metaData);
    }

    void registerActionableButtons(JSONArray info, NcCallback callback, MetaData metaData) {
        // Replaces the whole stored list each time; earlier buttons are not merged in.
        NcPreference.putPushActionableButtons(info.toString());
        // Answers success right away, with no network request.
        callback.onCompleted(NcResultBuilder.buildSuccess());
    }

    void registerDeviceToken(Map<String, Object> options, NcCallback callback, MetaData metaData) {
        // A token is fetched on every call; only a non-empty one replaces the stored token, so an
        // empty fetch leaves any earlier token for the checks below.
        String token = PushMessaging.getToken(ResourceUtils.getFcmSenderId(NcPlatformSdk.getApplicationContext()));
        if (!TextUtils.isEmpty(token)) {
            NcPreference.putFcmDeviceToken(token);
        }
        String session = NcPreference.getSession();
        String deviceToken = checkSessionAndToken(session, callback, metaData);
        if (deviceToken == null) {
            return;
        }
        // The caller's options are merged with the remembered ad and night values before sending.
        PushDeviceRequest.registerDeviceToken(session, deviceToken, withStoredPushValues(options),
                getListener(callback, metaData, true)).execute(metaData);
    }

    void updateDeviceTokenOptions(Map<String, Object> options, NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        String deviceToken = checkSessionAndToken(session, callback, metaData);
        if (deviceToken == null) {
            return;
        }
        PushDeviceRequest.updateDeviceTokenOptions(session, deviceToken, options,
                getListener(callback, metaData, true)).execute(metaData);
    }

    void unregisterDeviceToken(NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        String deviceToken = checkSessionAndToken(session, callback, metaData);
        if (deviceToken == null) {
            return;
        }
        PushDeviceRequest.unregisterDeviceToken(session, deviceToken, getListener(callback, metaData, true)).execute(metaData);
    }

    void getDeviceTokenInfo(NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        String deviceToken = checkSessionAndToken(session, callback, metaData);
        if (deviceToken == null) {
            return;
        }
        PushDeviceRequest.getDeviceTokenInfo(session, deviceToken, getListener(callback, metaData, true)).execute(metaData);
    }

    /**
     * Each topic whose value is "true" or "1" is assigned to the device and every other one is
     * removed, one request after another. The first error ends the chain; after the last request
     * the device's topics are read back and returned.
     */
    void assignDeviceTopics(Map<String, String> topics, final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        final String deviceToken = checkSessionAndToken(session, callback, metaData);
        if (deviceToken == null) {
            return;
        }
        // Copying to a list gives the chain a fixed index order, which follows the map's entry set
        // order.
        assignNextTopic(new ArrayList<>(topics.entrySet()), 0, session, deviceToken, callback, metaData);
    }

    private void assignNextTopic(final List<Map.Entry<String, String>> topics, final int index, final String session,
                                 final String deviceToken, final NcCallback callback, final MetaData metaData) {
        // After the last topic, or immediately for an empty map, the device's current topics are
        // read, and that response answers the callback.
        if (index >= topics.size()) {
            PushRequest.getDeviceTopics(session, deviceToken, getListener(callback, metaData, true)).execute(metaData);
            return;
        }

        Map.Entry<String, String> topic = topics.get(index);
        // Each step starts the next only from onResponse, so requests never overlap and run in
        // list order.
        BaseHttpRequest.Listener next = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                assignNextTopic(topics, index + 1, session, deviceToken, callback, metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                // The error is sent through the normal session listener, so the callback gets
                // exactly one error and no later topic is tried.
                getListener(callback, metaData, true).onError(response);
            }
        };
        String value = topic.getValue();
        // "true" in any case or "1" assigns the topic; "false", "0", null or any other value
        // removes it.
        if ("true".equalsIgnoreCase(value) || VALUE_ON.equals(value)) {
            PushRequest.postDeviceTopics(session, deviceToken, topic.getKey(), next).execute(metaData);
        } else {
            PushRequest.deleteDeviceTopics(session, deviceToken, topic.getKey(), next).execute(metaData);
        }
    }

    /**
     * Asks for ad push and night push consent. Confirming stores the choice and answers
     * {"push_options":{"ad_push_enable":"1|0","night_push_enable":"1|0"}}; cancelling answers
     * USER_CANCELED.
     */
    void showPushAgreement(Activity activity, final NcCallback callback, final MetaData metaData) {
        // A one-element array lets both anonymous listeners share a flag; the OK handler sets it
        // before the dialog dismisses, so the dismiss listener can tell a confirm from a cancel.
        final boolean[] answered = new boolean[]{false};
        View view = ResourceUtils.getLayoutInflater(activity, "ncmop_view_push_agreement", null);
        final CheckBox ad = view.findViewById(ResourceUtils.getIdResId(activity, "chk_push_ad"));
        final CheckBox night = view.findViewById(ResourceUtils.getIdResId(activity, "chk_push_night"));
        // The boxes start from the in-memory choices only; a choice saved by
        // NcPreference.putPushAgreements is not read back here.
        ad.setChecked(VALUE_ON.equals(adPushValue));
        night.setChecked(VALUE_ON.equals(nightPushValue));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ResourceUtils.getString(activity, "ncmop_push_agreement_title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        NcJSONObject pushOptions = new NcJSONObject();
                        pushOptions.put(KEY_AD_PUSH_ENABLE, ad.isChecked() ? VALUE_ON : VALUE_OFF);
                        pushOptions.put(KEY_NIGHT_PUSH_ENABLE, night.isChecked() ? VALUE_ON : VALUE_OFF);
                        // The in-memory values are read from pushOptions so they always match the
                        // JSON that is stored and returned.
                        setAdPushValue(pushOptions.optString(KEY_AD_PUSH_ENABLE));
                        setNightPushValue(pushOptions.optString(KEY_NIGHT_PUSH_ENABLE));
                        NcPreference.putPushAgreements(pushOptions.toString());

                        NcJSONObject result = new NcJSONObject();
                        result.put(KEY_PUSH_OPTIONS, pushOptions);
                        callback.onCompleted(NcResultBuilder.buildSuccess(result));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal without OK reports USER_CANCELED, and OK reports success, so the
                // callback is answered once either way.
                if (!answered[0]) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the device token, or null after answering the callback: a missing session logs out
     * (INVALID_SESSION), a missing token means no push messaging service.
     */
    private String checkSessionAndToken(String session, NcCallback callback, MetaData metaData) {
        // The session is checked before the token, so a signed-out user gets the logout answer
        // even on a device with no push token.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return null;
        }
        String deviceToken = NcPreference.getFcmDeviceToken();
        if (TextUtils.isEmpty(deviceToken)) {
            // A missing stored token answers with the message below instead of sending a request.
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE,
                    "No push device token: push messaging is not available on this device."));
            return null;
        }
        return deviceToken;
    }

    /**
     * Options win; the ad and night push values from the sign-up flows fill in what they lack.
     */
    private Map<String, Object> withStoredPushValues(Map<String, Object> options) {
        // A new map is built on every call, so the caller's options are never changed.
        Map<String, Object> merged = new HashMap<>();
        if (adPushValue != null) {
            merged.put(KEY_AD_PUSH_ENABLE, adPushValue);
        }
        if (nightPushValue != null) {
            merged.put(KEY_NIGHT_PUSH_ENABLE, nightPushValue);
        }
        if (options != null) {
            // putAll runs last so that caller options override the stored values; for example, a
            // stored ad value of "1" with options {ad_push_enable:"0"} sends "0", and null options
            // send only the stored values.
            merged.putAll(options);
        }
        return merged;
    }
}
