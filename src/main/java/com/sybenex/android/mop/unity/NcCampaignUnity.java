/*
 * Bridges campaign calls from Unity to the SDK's NcCampaign API. Each entry point hops onto the
 * activity's UI thread, parses the JSON parameter string into SdkParams, and forwards the fields
 * it needs plus the metadata to the SDK. Results go back through UnityUtils.sendMessage to the
 * named Unity object and callback, with the caller's callbackId passed back unchanged. A JSON
 * failure in showCampaigns or prefetchCampaigns is reported to that same callback, while the
 * listener setup only prints it.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcCampaign;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnCampaignEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;

public class NcCampaignUnity {
    private static final String TAG = NcCampaignUnity.class.getSimpleName();

    public static void showCampaigns(final String unityObjectName,
                                     final String unityCallbackName,
                                     final String callbackId,
                                     final String jsonParamsString) {
        // runOnUiThread runs the block inline when already on the UI thread and posts it
        // otherwise, so from any other thread this method returns before parsing or the SDK call
        // happen.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // A single placement comes from the "placement" field, whereas
                    // prefetchCampaigns reads a list under "placements".
                    String placement = sdkParams.getString("placement");
                    NcCampaign.showCampaigns(
                            UnityPlayer.currentActivity,
                            placement,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    // The SDK's result is forwarded as is, tagged with the
                                    // callbackId captured from the outer call.
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // A JSONException anywhere in the try skips the SDK call. The caller still
                    // hears back on its callback with INVALID_JSON_DATA, the ShowCampaigns domain,
                    // the raw input and its callbackId.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcCampaign_ShowCampaigns,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * No callbackId is taken because the listener sends a message for each event it receives
     * rather than answering one request.
     */
    public static void setOnCampaignEventListener(final String unityObjectName,
                                                                  final String unityCallbackName,
                                                                  final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcCampaign.setOnCampaignEventListener(
                            new OnCampaignEventListener() {
                                @Override
                                public void onCustomValueEvent(String customValue) {
                                    // Each custom value is wrapped as a "custom_value" event JSON
                                    // string and sent with the three-argument sendMessage, which
                                    // carries no callbackId.
                                    String json = UnityUtils.toWebViewEventJsonString("custom_value", customValue);
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, json);
                                } },
                            sdkParams.getMetaData());
                } catch (JSONException e) {
                    // On bad JSON no listener is registered and Unity is not told; the error is
                    // only printed.
                    UnityUtils.printJsonErrorMessage(NcDomain.NcCampaign_SetOnCampaignEventListener, e);
                }
            }
        });
    }

    public static void prefetchCampaigns(final String unityObjectName,
                                         final String unityCallbackName,
                                         final String callbackId,
                                         final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // All placements go to the SDK in one call with a single completion callback.
                    List<String> placements = sdkParams.getStringList("placements");
                    NcCampaign.prefetchCampaigns(
                            placements,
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
                            NcDomain.NcCampaign_PrefetchCampaigns,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }
}
