/*
 * Bridges the SDK's YouTube reward flow to Unity. showYoutubeReward posts to the activity's UI
 * thread, reads an "extraData" map and the metadata from the JSON parameters, and hands both to
 * NcGoogleReward with the current activity. The resulting NcResult, or an INVALID_JSON_DATA error
 * when the JSON cannot be read, goes back to the named Unity object and callback with the caller's
 * callbackId.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleReward;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcGoogleRewardUnity {
    private static final String TAG = NcGoogleRewardUnity.class.getSimpleName();

    public static void showYoutubeReward(final String unityObjectName,
                                         final String unityCallbackName,
                                         final String callbackId,
                                         final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // extraData is the only named field read; it is taken as a map of string keys
                    // to object values and passed straight to the SDK.
                    Map<String, Object> extraData = sdkParams.getObjectMap("extraData");
                    NcGoogleReward.showYoutubeReward(
                            UnityPlayer.currentActivity,
                            extraData,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // If reading the map or metadata throws, the reward is never shown, but the
                    // callback still gets a reply carrying the raw input.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcGoogleReward_ShowYoutubeReward,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }
}
