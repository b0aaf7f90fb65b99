/*
 * Bridges Unity calls into NcNlp: text translation, a region health check and character-name
 * transliteration. Each method returns at once and does its work in a Runnable posted to the
 * current Unity activity's UI thread. That Runnable parses the JSON string into SdkParams, reads
 * the fields and calls NcNlp with a callback. The callback returns the result to the caller's
 * Unity object and method, tagged with callbackId. A JSONException is answered on that same route
 * as INVALID_JSON_DATA under the method's own NcDomain value.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcNlp;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcNlpUnity {
    private static final String TAG = NcNlpUnity.class.getSimpleName();

    public static void translateText(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    // All five text fields are read before the call. If any read throws,
                    // translateText is not called and only the JSON error reply is sent.
                    NcNlp.translateText(
                            params.getString("requestId"),
                            params.getString("targetLang"),
                            params.getString("gameCode"),
                            params.getString("sourceTitle"),
                            params.getString("sourceContent"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData());


                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcNlp_TranslateText,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    /**
     * Forwards only the region string; the health result arrives through the same callback route
     * as translation.
     */
    public static void checkHealth(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    NcNlp.checkHealth(
                            params.getString("region"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData());


                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcNlp_CheckHealth,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    public static void transliterateCharacterName(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    // characterNames is read as a list of strings and extraData as a map of
                    // arbitrary objects, and both are passed through unchanged with targetLang.
                    NcNlp.transliterateCharacterName(
                            params.getStringList("characterNames"),
                            params.getString("targetLang"),
                            params.getObjectMap("extraData"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            },
                            params.getMetaData());


                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcNlp_TransliterateCharacterName,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

}
