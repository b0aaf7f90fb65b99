/*
 * Exposes the SDK's NcConfiguration API to Unity in two styles. The server URL getter and setter
 * run synchronously on the calling thread, and any JSON error is only printed. The other four
 * entry points hop onto the activity's UI thread, pull their named fields from the JSON
 * parameters, and call the SDK with the parsed metadata. They then relay the NcResult to the given
 * Unity object and callback along with the caller's callbackId. A JSON failure in those four is
 * relayed to the same callback as INVALID_JSON_DATA under the method's own domain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcConfiguration;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;

public class NcConfigurationUnity {
    private static final String TAG = NcConfigurationUnity.class.getSimpleName();

    /**
     * The private constructor means the class serves only as a holder of static entry points.
     */
    private NcConfigurationUnity() {}

    /**
     * Hands the URL back to Unity as a return value instead of through a callback, and reads only
     * the metadata from the parameters.
     */
    public static String getConfigurationServerUrl(final String jsonParamsString) {
        try {
            SdkParams sdkParams  = new SdkParams(jsonParamsString);
            // The SDK's value passes through returnStringToUnity before being returned.
            return UnityUtils.returnStringToUnity(
                    NcConfiguration.getConfigurationServerUrl(
                            sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcConfiguration_GetConfigurationServerUrl, e);
        }

        // This is reached only after a JSONException, so Unity receives an empty string rather
        // than an exception.
        return "";
    }

    /**
     * Stores the URL from the "configurationServerUrl" field on the calling thread and gives Unity
     * no result, so a JSON error shows up only as the printed message.
     */
    public static void setConfigurationServerUrl(final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            NcConfiguration.setConfigurationServerUrl(
                    sdkParams.getString("configurationServerUrl"),
                    sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcConfiguration_SetConfigurationServerUrl, e);
        }
    }

    public static void getConfiguration(final String unityObjectName,
                                        final String unityCallbackName,
                                        final String callbackId,
                                        final String jsonParamsString) {
        // Because of the UI-thread hop, this returns before the request is made unless it is
        // called on that thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String appVersion = sdkParams.getString("appVersion");
                    // customFieldKeys is read as a list alongside appVersion, and both go to the
                    // SDK with the callback and metadata.
                    List<String> customFieldKeys = sdkParams.getStringList("customFieldKeys");
                    NcConfiguration.getConfiguration(
                            appVersion,
                            customFieldKeys,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Any JSONException in the try skips the request. The callback still fires
                    // with INVALID_JSON_DATA, the GetConfiguration domain, the raw input and the
                    // callbackId.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcConfiguration_GetConfiguration,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    public static void getMaintenanceInfo(final String unityObjectName,
                                          final String unityCallbackName,
                                          final String callbackId,
                                          final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String appVersion = sdkParams.getString("appVersion");
                    String languageCode = sdkParams.getString("languageCode");
                    String appConfigType = sdkParams.getString("appConfigType");
                    // The SDK takes appVersion, then languageCode, then appConfigType.
                    NcConfiguration.getMaintenanceInfo(
                            appVersion,
                            languageCode,
                            appConfigType,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcConfiguration_GetMaintenanceInfo,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    public static void showMaintenanceInfo(final String unityObjectName,
                                           final String unityCallbackName,
                                           final String callbackId,
                                           final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String appVersion = sdkParams.getString("appVersion");
                    String appConfigType = sdkParams.getString("appConfigType");
                    String languageCode = sdkParams.getString("languageCode");
                    // The SDK receives languageCode before appConfigType even though the locals
                    // above are read the other way round, so keep this argument order when
                    // editing. Unlike getMaintenanceInfo, this call also gets the current
                    // activity.
                    NcConfiguration.showMaintenanceInfo(
                            UnityPlayer.currentActivity,
                            appVersion,
                            languageCode,
                            appConfigType,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcConfiguration_ShowMaintenanceInfo,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    public static void loadConfiguration(final String unityObjectName,
                                         final String unityCallbackName,
                                         final String callbackId,
                                         final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String appVersion = sdkParams.getString("appVersion");
                    String appConfigType = sdkParams.getString("appConfigType");

                    // Only appVersion and appConfigType are read here, with no language code or
                    // custom field keys.
                    NcConfiguration.loadConfiguration(
                            appVersion,
                            appConfigType,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcConfiguration_LoadConfiguration,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }
}
