/*
 * Bridges a Unity call to NcSocial.getFacebookOAuthClientCode. On the UI thread it parses the JSON
 * parameters for metadata, passes the current Unity activity and a callback to NcSocial, and
 * forwards the result to Unity with the caller's callback id. If the parameters cannot be read, it
 * reports INVALID_JSON_DATA instead.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSocial;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * NcSocialUnity class that can be used in Unity adapter on Android
 */
public class NcSocialUnity {

    private static final String TAG = "NcSocialUnity";

    /**
     * Returns immediately; the outcome arrives later, only as a Unity message carrying callbackId
     * unchanged.
     */
    public static void getFacebookOAuthClientCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcSocial.getFacebookOAuthClientCode(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcSocial_GetFacebookOAuthClientCode, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
