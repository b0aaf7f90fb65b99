/*
 * Bridges calls from Unity to the NcPlatformSdk facade: each static method takes a JSON string,
 * wraps it in SdkParams, reads named keys, and forwards them with the parsed metadata to the
 * matching NcPlatformSdk call. Most getters return a string produced by
 * UnityUtils.returnStringToUnity, or an empty string after logging a parse failure. Callback
 * methods route each NcResult back to a named Unity object and method through
 * UnityUtils.sendMessage, tagged with the caller's callbackId, and report a JSONException to that
 * same receiver as INVALID_JSON_DATA. UnityPlayer.currentActivity is the Activity handed to the
 * SDK, and several methods post their work onto its UI thread.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;
import android.util.Log;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points that Unity calls by name; there is no per-instance state.
 */
public class NcPlatformSdkUnity {
    /**
     * Log tag passed to sendJsonErrorMessage when a callback-style call cannot parse its
     * arguments.
     */
    private static final String TAG = NcPlatformSdkUnity.class.getSimpleName();

    /**
     * Private so the class is never instantiated.
     */
    private NcPlatformSdkUnity() {
    }

    /**
     * Synchronized on the class, so overlapping initialize calls run one at a time. The keys
     * targetAppId, appSignature and appVersion are read; a JSONException from parsing or from any
     * lookup is only logged and never reported back to Unity.
     */
    public static synchronized void initialize(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String targetAppId = sdkParams.getString("targetAppId");
            String appSignature = sdkParams.getString("appSignature");
            String appVersion = sdkParams.getString("appVersion");
            // The current Unity Activity is the context handed to the SDK.
            NcPlatformSdk.initialize(UnityPlayer.currentActivity, targetAppId, appSignature, appVersion, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_Initialize, e);
        }
    }

    /**
     * Takes no JSON and returns whatever context NcPlatformSdk currently holds.
     */
    public static Context getApplicationContext() {
        return NcPlatformSdk.getApplicationContext();
    }

    /**
     * Reads the boolean key isShow; a parse failure leaves the logging setting unchanged and is
     * only logged.
     */
    public static void setEnableLog(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            NcPlatformSdk.setEnableLog(sdkParams.getBoolean("isShow"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_SetEnableLog, e);
        }
    }

    /**
     * The JSON supplies only metadata; on failure the empty string is returned, so Unity cannot
     * tell a parse error from an empty version.
     */
    public static String getSdkVersion(String jsonParamsString) {
        try {
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getSdkVersion(new SdkParams(jsonParamsString).getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetSdkVersion, e);
        }

        return "";
    }

    /**
     * Reads appVersion and passes it with the metadata; errors are logged, not returned.
     */
    public static void updateAppVersion(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            NcPlatformSdk.updateAppVersion(sdkParams.getString("appVersion"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_UpdateAppVersion, e);
        }
    }

    public static String getAppVersion(String jsonParamsString) {
        try {
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getAppVersion(new SdkParams(jsonParamsString).getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetAppVersion, e);
        }

        return "";
    }

    public static String getAppId(String jsonParamsString) {
        try {
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getAppId(new SdkParams(jsonParamsString).getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetAppId, e);
        }

        return "";
    }

    public static String getAppSignature(String jsonParamsString) {
        try {
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getAppSignature(new SdkParams(jsonParamsString).getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetAppSignature, e);
        }

        return "";
    }

    /**
     * Reads url, authRequired and externalBrowser. The anonymous callback captures the final
     * receiver names and callbackId, so whenever the SDK completes, the result reaches the Unity
     * call that opened the view.
     */
    public static void openWebView(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String url = sdkParams.getString("url");
            boolean enableAuth = sdkParams.getBoolean("authRequired");
            boolean openBrowser = sdkParams.getBoolean("externalBrowser");

            NcPlatformSdk.openWebView(UnityPlayer.currentActivity, url, enableAuth, openBrowser, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException e) {
            // The callbackId is included so the Unity side waiting on this id still receives a
            // reply when the JSON is invalid.
            UnityUtils.sendJsonErrorMessage(
                    TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcPlatformSdk_OpenWebView,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString,
                    callbackId);
        }
    }

    /**
     * Parsing happens on the calling thread, so a bad JSON string is reported before anything is
     * posted; only the listener registration runs on the UI thread. sdkParams is final so the
     * Runnable can capture it.
     */
    public static void setOnWebViewEventListener(final String unityObjectName, final String unityCallbackName, String jsonParamsString) {
        try {
            final SdkParams sdkParams = new SdkParams(jsonParamsString);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NcPlatformSdk.setOnWebViewEventListener(new OnWebViewEventListener() {

                        @Override
                        public void onCustomValueEvent(String customValue) {
                            // Each event is wrapped as JSON under the type custom_value. It is
                            // sent without a callbackId, since the listener serves every event
                            // rather than one request.
                            String jsonObject = UnityUtils.toWebViewEventJsonString("custom_value", customValue);
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, jsonObject);
                        }
                    }, sdkParams.getMetaData());
                }
            });
        } catch (JSONException e) {
            // No callbackId here, matching how this listener's events are delivered.
            UnityUtils.sendJsonErrorMessage(
                    TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcPlatformSdk_SetOnWebViewEventListener,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString);
        }
    }

    /**
     * The permissions key is read as a string array and checked against the current Activity.
     */
    public static void checkRuntimePermissions(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String[] permissions = sdkParams.getStringArray("permissions");

            NcPlatformSdk.checkRuntimePermissions(UnityPlayer.currentActivity, permissions, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.sendJsonErrorMessage(
                    TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcPlatformSdk_CheckRuntimePermissions,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString,
                    callbackId);
        }
    }

    /**
     * Reads languageCode; a failure is only logged.
     */
    public static void setLanguageCode(String jsonParamsString) {

        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String languageCode = sdkParams.getString("languageCode");
            NcPlatformSdk.setLanguageCode(languageCode, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_SetLanguageCode, e);
        }
    }

    public static String getLanguageCode(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            // Binds the SDK's application context to the current Activity before the lookup, as
            // getCountryCode and getTheme also do.
            NcPlatformSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getLanguageCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetLanguageCode, e);
            return "";
        }
    }

    public static String getCountryCode(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            NcPlatformSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
            return UnityUtils.returnStringToUnity(NcPlatformSdk.getCountryCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetCountryCode, e);
            return "";
        }
    }

    /**
     * Unlike getCountryCode, this does not set the application context before calling the SDK.
     */
    public static String refreshCountryCode(String jsonParamsString) {
        try {
            return UnityUtils.returnStringToUnity(NcPlatformSdk.refreshCountryCode(new SdkParams(jsonParamsString).getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_RefreshCountryCode, e);
            return "";
        }
    }

    /**
     * Parsing and the SDK call both run inside the UI-thread Runnable, so a JSON error is reported
     * after this method has already returned. jsonParamsString is final so the Runnable can
     * capture it.
     */
    public static void showAgreement(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    // displayType is read as an int and urls as a string-to-string map.
                    int displayType = sdkParams.getInt("displayType");
                    Map<String, String> urls = sdkParams.getStringMap("urls");

                    NcPlatformSdk.showAgreement(UnityPlayer.currentActivity, displayType, urls, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcPlatformSdk_ShowAgreement,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Logs the raw argument at debug level, then returns the SDK's own boolean; a parse failure
     * yields false.
     */
    public static boolean setEnvironment(String jsonParamsString) {
        try {
            Log.d(TAG, "setEnvironment jsonParamsString : " + jsonParamsString);

            SdkParams sdkParams = new SdkParams(jsonParamsString);
            Map<String, String> environment = sdkParams.getStringMap("environment");
            return NcPlatformSdk.setEnvironment(environment, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_SetEnvironment, e);
            return false;
        }
    }

    /**
     * Unlike the other getters, the result is built here rather than through returnStringToUnity.
     */
    public static String getEnvironment(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            Map<String, String> environment = NcPlatformSdk.getEnvironment(sdkParams.getMetaData());
            // The map becomes one JSON object string; for example a map with key k and value v
            // gives {"k":"v"}.
            return new JSONObject(environment).toString();
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_GetEnvironment, e);
            return "";
        }
    }

    /**
     * The whole request, including parsing, runs on the UI thread; http_method, path and body are
     * read from the JSON and the SDK result returns through the callback.
     */
    public static void callApi(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    String httpMethod = sdkParams.getString("http_method");
                    String path = sdkParams.getString("path");
                    JSONObject body = sdkParams.getJsonObject("body");

                    NcPlatformSdk.callApi(httpMethod, path, body, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcPlatformSdk_CallApi,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Parsing runs on the calling thread; the context is bound before the SDK call, and the theme
     * arrives asynchronously through the callback.
     */
    public static void getTheme(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            NcPlatformSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
            NcPlatformSdk.getTheme(new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.sendJsonErrorMessage(
                    TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcPlatformSdk_GetTheme,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString,
                    callbackId);
        }
    }

    /**
     * themeType is required, while customValues is looked up only when the key exists; otherwise
     * null is passed.
     */
    public static void setTheme(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            NcPlatformSdk.setTheme(
                    sdkParams.getInt("themeType"),
                    sdkParams.hasKey("customValues") ? sdkParams.getJsonObject("customValues") : null,
                    sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcPlatformSdk_SetTheme, e);
        }
    }

    /**
     * Binds the SDK's application context to the current Unity Activity without any JSON argument.
     */
    public static void setApplicationContext() {
        NcPlatformSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
    }

    /**
     * Passes the boolean straight through; there is no JSON parsing and no error path.
     */
    public static void setForceErrorPayComplete(boolean forceErrorPayComplete) {
        NcPlatformSdk.setForceErrorPayComplete(forceErrorPayComplete);
    }
}
