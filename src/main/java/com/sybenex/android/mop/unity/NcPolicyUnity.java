/*
 * Exposes NcPolicy's consent operations to Unity: each method parses a JSON argument string, reads
 * the type key, and calls NcPolicy with a callback that sends the NcResult back to the named Unity
 * object and method along with the caller's callbackId. A JSONException is sent to that same
 * receiver as an INVALID_JSON_DATA error carrying the same callbackId. Only showConsent posts its
 * work to the UI thread of UnityPlayer.currentActivity; the others run on the calling thread.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPolicy;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Static-only bridge with no instance state.
 */
public class NcPolicyUnity {
    /**
     * Log tag passed to sendJsonErrorMessage when parsing fails.
     */
    private static final String TAG = NcPolicyUnity.class.getSimpleName();

    private NcPolicyUnity() {
    }

    /**
     * Reads type and reports the result asynchronously; a parse error is sent back immediately,
     * before this method returns.
     */
    public static void checkRequired(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String type = sdkParams.getString("type");

            NcPolicy.checkRequired(type, new NcCallback() {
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
                    NcDomain.NcPolicy_CheckRequired,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString,
                    callbackId);
        }
    }

    /**
     * Parsing and the dialog call both run inside the UI-thread Runnable; forced is read as a
     * boolean alongside type.
     */
    public static void showConsent(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String type = sdkParams.getString("type");
                    boolean forced = sdkParams.getBoolean("forced");

                    NcPolicy.showConsent(UnityPlayer.currentActivity, type, forced, new NcCallback() {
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
                            NcDomain.NcPolicy_ShowConsent,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Mirrors checkRequired: type is read on the calling thread and the status arrives through the
     * callback.
     */
    public static void getConsentStatus(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String type = sdkParams.getString("type");

            NcPolicy.getConsentStatus(type, new NcCallback() {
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
                    NcDomain.NcPolicy_GetConsentStatus,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString,
                    callbackId);
        }
    }
}
