/*
 * Requests configuration and maintenance data through ConfigRequest and shapes the answers. The
 * legacy configuration can be narrowed to chosen custom fields, and the policy load waits on a
 * policy-key request. The maintenance check first looks up the advertising id and can show the
 * server's message in a dialog before answering. Each method answers its callback once, with the
 * server's data or its error.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.ConfigRequest;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;

import org.json.JSONObject;

/**
 * App configuration and maintenance info from the configuration server
 * (configuration_server_url).
 */
class ConfigurationManager extends BaseManager {
    private static final String TAG = ConfigurationManager.class.getSimpleName();

    /**
     * Config type of the legacy getConfiguration, which takes none from the caller.
     */
    private static final int LEGACY_APP_CONFIG_TYPE = 0;
    private static final String KEY_CUSTOM_FIELDS = "custom_fields";
    private static final String KEY_MESSAGE = "message";

    private static volatile ConfigurationManager instance;

    private ConfigurationManager() {
    }

    static ConfigurationManager get() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    instance = new ConfigurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * With customFieldKeys given, only those keys are kept in the result's custom_fields.
     */
    @SuppressWarnings("deprecation")
    void getConfiguration(String appVersion, final List<String> customFieldKeys, final NcCallback callback, final MetaData metaData) {
        // Always sends type 0; this path takes no config type from the caller.
        ConfigRequest.getConfiguration(LEGACY_APP_CONFIG_TYPE, appVersion, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                JSONObject customFields = data != null ? data.optJSONObject(KEY_CUSTOM_FIELDS) : null;
                // Filtering applies only when the server sent custom_fields and the caller named
                // keys; a null or empty key list returns all fields unchanged.
                if (customFields != null && customFieldKeys != null && !customFieldKeys.isEmpty()) {
                    NcJSONObject filtered = new NcJSONObject();
                    for (String key : customFieldKeys) {
                        // Keys the server did not send are left out rather than set to null.
                        // Example: server fields {"a":1,"b":2} with keys ["b","c"] give {"b":2}.
                        if (customFields.has(key)) {
                            filtered.put(key, customFields.opt(key));
                        }
                    }
                    // Replaces custom_fields inside the same data object that becomes the result.
                    data.put(KEY_CUSTOM_FIELDS, filtered);
                }
                callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
            }
        }).execute(metaData);
    }

    /**
     * The type's policy key first, then the policy. The key would decode an encoded policy with the
     * key the code hides (Constants.getConfigPrivateKey); nothing is decoded here, so the policy is
     * answered as the server sends it and the key only stops it with its error.
     */
    void loadConfiguration(final String appVersion, final String appConfigType, final NcCallback callback, final MetaData metaData) {
        ConfigRequest.getPolicyKey(appConfigType, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // The configuration request starts only once the key request has succeeded; the
                // key response's data is not read.
                ConfigRequest.loadConfiguration(appConfigType, appVersion, getListener(callback, metaData, false)).execute(metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                // A key failure is reported with the key request's error, and the configuration is
                // never requested.
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
            }
        }).execute(metaData);
    }

    /**
     * The advertising id goes into the request's check value, so it is read first.
     */
    void getMaintenanceInfo(final String appVersion, final String languageCode, final String appConfigType,
                            final NcCallback callback, final MetaData metaData) {
        NcUtil.getAdvertisingIdInternal(NcPlatformSdk.getApplicationContext(), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // A failed or empty lookup leaves adid null, and the maintenance request still
                // goes out.
                String adid = result.getData() != null ? result.getData().optString("adid") : null;
                ConfigRequest.getMaintenanceInfo(appConfigType, appVersion, languageCode, adid, getListener(callback, metaData, false)).execute(metaData);
            }
        });
    }

    /**
     * As getMaintenanceInfo; when the answer carries a message it is shown first, and the result
     * goes to the callback once the dialog is closed.
     */
    void showMaintenanceInfo(final Activity activity, String appVersion, String languageCode, String appConfigType,
                             final NcCallback callback, MetaData metaData) {
        getMaintenanceInfo(appVersion, languageCode, appConfigType, new NcCallback() {
            @Override
            public void onCompleted(final NcResult result) {
                // Failed results and answers without a message skip the dialog and go straight to
                // the callback.
                String message = result.isSucceed() && result.getData() != null ? result.getData().optString(KEY_MESSAGE) : null;
                // A finishing activity cannot host the dialog, so the result is answered directly.
                if (TextUtils.isEmpty(message) || activity.isFinishing()) {
                    callback.onCompleted(result);
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // Answering in onDismiss covers both the OK button, whose null listener just
                // closes the dialog, and a back-key cancel, so the callback fires once either way.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        callback.onCompleted(result);
                    }
                });
                dialog.show();
            }
        }, metaData);
    }
}
