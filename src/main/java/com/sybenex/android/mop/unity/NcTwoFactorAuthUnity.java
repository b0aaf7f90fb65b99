/*
 * Forwards two-factor authentication requests from Unity to NcTwoFactorAuth and routes each result
 * back to a named Unity object and callback method. Every entry point posts its work to the
 * current Unity activity's UI thread, parses the JSON parameters with SdkParams, and calls
 * NcTwoFactorAuth with a callback. That callback passes the NcResult and the caller's callbackId
 * to UnityUtils.sendMessage. If the JSON cannot be read, the same Unity callback receives an
 * INVALID_JSON_DATA error tagged with the operation's domain. The two screen-showing calls hand
 * UnityPlayer.currentActivity to the SDK, which is another reason they run on the UI thread.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcTwoFactorAuth;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcTwoFactorAuthUnity {
    /**
     * Class name used as the tag in JSON error reports sent back to Unity.
     */
    private static final String TAG = NcTwoFactorAuthUnity.class.getSimpleName();

    /**
     * Private constructor keeps this static utility from being instantiated.
     */
    private NcTwoFactorAuthUnity() {}

    /**
     * Takes no operation-specific keys. The JSON is still parsed, because the SDK metadata comes
     * from it and a malformed string takes the error path.
     */
    public static void getActiveStatus(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcTwoFactorAuth.getActiveStatus(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // The callbackId lets the Unity side pair this asynchronous answer
                            // with its earlier request.
                            UnityUtils.sendMessage( unityObjectName, unityCallbackName, result, callbackId );
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwoFactorAuth_GetActiveStatus, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Passes the Unity player's current activity to the SDK, so that activity must still be alive
     * when the posted Runnable runs.
     */
    public static void showRegister(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcTwoFactorAuth.showRegister(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwoFactorAuth_ShowRegister, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Requires "targetAppId" in the JSON. Without it, getString throws and Unity receives the
     * NcTwoFactorAuth_Authenticate error instead of a result.
     */
    public static void authenticate(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcTwoFactorAuth.authenticate(params.getString("targetAppId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwoFactorAuth_Authenticate, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as showRegister. It depends on UnityPlayer.currentActivity both for posting the
     * work and as the context handed to the SDK.
     */
    public static void showDeviceManager(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcTwoFactorAuth.showDeviceManager(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwoFactorAuth_ShowDeviceManager, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
