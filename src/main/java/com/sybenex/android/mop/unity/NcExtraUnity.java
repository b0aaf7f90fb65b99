/*
 * Forwards three NcExtra operations from Unity to the SDK: showing good reviews, fetching the
 * geolocation and sending the device factor. Each entry point queues work on the activity's UI
 * thread and parses the JSON parameters only for their metadata. It then makes the SDK call and
 * relays the NcResult to the given Unity object and callback together with the caller's
 * callbackId. If the JSON cannot be handled, the SDK is not called and the same callback receives
 * an INVALID_JSON_DATA error naming the operation's domain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcExtra;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcExtraUnity {
    private static final String TAG = NcExtraUnity.class.getSimpleName();

    /**
     * The private constructor leaves the class as a holder of static entry points only.
     */
    private NcExtraUnity() {}

    public static void showGoodReviews(final String unityObjectName,
                                       final String unityCallbackName,
                                       final String callbackId,
                                       final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No named fields are read, so the parameters matter only for getMetaData, yet
                    // malformed JSON still blocks the call.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Only showGoodReviews passes the current activity; the other two calls take
                    // just the callback and the metadata.
                    NcExtra.showGoodReviews(UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The error goes to the same callback name and callbackId as a normal result,
                    // so Unity listens on one channel for both success and failure.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcExtra_ShowGoodReviews,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    public static void getGeoLocation(final String unityObjectName,
                                      final String unityCallbackName,
                                      final String callbackId,
                                      final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Takes no input besides metadata, and the NcResult is passed to Unity
                    // untouched.
                    NcExtra.getGeoLocation(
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
                            NcDomain.NcExtra_GetGeoLocation,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    public static void sendDeviceFactor(final String unityObjectName,
                                        final String unityCallbackName,
                                        final String callbackId,
                                        final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Follows the same flow as getGeoLocation; only the SDK method and the error
                    // domain differ.
                    NcExtra.sendDeviceFactor(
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
                            NcDomain.NcExtra_SendDeviceFactor,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }
}
