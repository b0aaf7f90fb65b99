/*
 * Bridges Unity script calls to the NcAds SDK. Each static entry point parses a JSON parameter
 * string into SdkParams and passes the extracted arguments, plus the parsed metadata, to the
 * matching NcAds method. The NcResult is then sent back to a named Unity object and callback
 * method, together with the caller's callbackId. If SdkParams throws JSONException, no SDK call is
 * made; an INVALID_JSON_DATA error tagged with that method's NcDomain goes to the same Unity
 * callback instead. showAd, openAdInspector and showConsent do their work inside runOnUiThread,
 * while the others run on the caller's thread.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcAds;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcAdsUnity {
    /**
     * Passed as the first argument of every sendJsonErrorMessage call, so error reports from this
     * bridge share one tag.
     */
    private static final String TAG = NcAdsUnity.class.getSimpleName();

    /**
     * The constructor is private, so the class is used only through its static entry points and
     * keeps no per-instance state.
     */
    private NcAdsUnity() {}

    // ncAds
    public static void initialize(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            // Parsing comes before the SDK call, so a malformed string jumps straight to the catch
            // block and NcAds.initialize is never reached.
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            NcAds.initialize(UnityPlayer.currentActivity, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    // The callbackId is passed through unchanged, so each reply carries the id of
                    // the request that produced it, even when many requests share one object and
                    // callback name.
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException ex) {
            // The raw jsonParamsString is included in the error so the Unity side can see which
            // input failed to parse.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_Initialize, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    public static void load(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // When getJsonArray returns null, getStringArray is skipped and null is passed on as
            // the placement list. Otherwise the array is converted, for example
            // {"placements":["a","b"]} becomes {"a","b"}.
            String[] placements = sdkParams.getJsonArray("placements") == null ? null : sdkParams.getStringArray("placements");

            NcAds.load(UnityPlayer.currentActivity, placements, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException ex) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_Load, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    public static void checkLoaded(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // Unlike load, checkLoaded takes one placement string and no activity.
            NcAds.checkLoaded(sdkParams.getString("placement"), new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException ex) {
            // The same error shape as the other methods is used, differing only in the
            // NcAds_CheckLoaded domain.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_CheckLoaded, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    public static void showAd(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // The parse, the SDK call and any error reply all happen later on the UI thread, so showAd
        // returns to Unity before the ad is requested.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    String placement = sdkParams.getString("placement");
                    // The extraData object from the JSON is passed to NcAds.showAd as a map
                    // alongside the placement.
                    Map<String, Object> extraData = sdkParams.getObjectMap("extraData");

                    NcAds.showAd(UnityPlayer.currentActivity, placement, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException ex) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_ShowAd, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void clear(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // clear uses nothing from the JSON but metadata, yet it still parses it, so bad input
            // is reported the same way as in the other methods.
            NcAds.clear(new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException ex) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_Clear, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    public static void openAdInspector(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Like showAd, the inspector is opened from the UI thread, and the method itself returns
        // at once.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAds.openAdInspector(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException ex) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_OpenAdInspector, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void showConsent(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    // The "forced" value is read as a boolean and passed to NcAds.showConsent as
                    // its second argument.
                    boolean isForced = sdkParams.getBoolean("forced");

                    NcAds.showConsent(UnityPlayer.currentActivity, isForced, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException ex) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_ShowConsent, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void checkConsentRequired(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // Although the activity is passed, this call runs on the caller's thread rather than
            // through runOnUiThread.
            NcAds.checkConsentRequired(UnityPlayer.currentActivity, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException ex) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAds_CheckConsentRequired, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }
}
