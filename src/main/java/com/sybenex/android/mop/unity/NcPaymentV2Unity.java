package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPaymentV2;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnPurchaseRepeatedlyEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

/**
 *  NGA 결제 API Unity Wrapper 클래스<br>
 *  Unity와 연동을 위한 Wrapper 클래스 입니다.
 */
public class NcPaymentV2Unity {

    /**
     * The simple class name is passed as the tag to every JSON error report from this wrapper.
     */
    private static final String TAG = NcPaymentV2Unity.class.getSimpleName();

    /**
     * 판매 상품의 정보를 제공하는 API
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void getItems(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        // SDK calls run on the UI thread. Replies and JSON errors both return with the caller's
        // object, callback name and callbackId, so Unity can match them to the request.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);

                    // goodsKeys and goodsType are read inside the argument list, so a
                    // JSONException from either one stops the call before the SDK is reached.
                    NcPaymentV2.getItems(params.getStringList("goodsKeys"), params.getInt("goodsType"),
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcPaymentV2_GetItems, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     *  구매를 요청하는 API
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void purchase(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);
                    String goodsKey = params.getString("goodsKey");
                    // goodsType is passed as an int without any check here. It must be present in
                    // the bundle, or the JSON error reply is sent instead.
                    int goodsType = params.getInt("goodsType");
                    Map<String, Object> extraData = params.getObjectMap("extraData");

                    NcPaymentV2.purchase(
                        UnityPlayer.currentActivity, goodsKey, goodsType, extraData,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcPaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     * 반복적으로 구매를 요청하는 API
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void purchaseRepeatedly(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);
                    String goodsKey = params.getString("goodsKey");
                    // Unlike the one-store variant, there is no promotion flag here. repeatCount
                    // is passed through unchecked.
                    int repeatCount = params.getInt("repeatCount");
                    Map<String, Object> extraData = params.getObjectMap("extraData");

                    NcPaymentV2.purchaseRepeatedly(
                        UnityPlayer.currentActivity, goodsKey, repeatCount, extraData,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcPaymentV2_PurchaseRepeatedly, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     * This registers a listener that forwards every repeated-purchase event to Unity as JSON built
     * from eventCode and eventValue. No callbackId is sent, since events are not tied to one
     * request.
     */
    public static void setOnPurchaseRepeatedlyEventListener(
        final String unityObjectName, final String unityCallbackName, final String jsonParamsBundle)
    {
        // Validation runs on the calling thread, before posting. On bad JSON the error is sent
        // immediately without a callbackId, and no listener is registered.
        try {
            // 파라메터 JSON 유효성 확인
            new SdkParams(jsonParamsBundle);

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NcPlatformSdk.setOnPurchaseRepeatedlyEventListener(new OnPurchaseRepeatedlyEventListener() {
                        @Override
                        public void onCustomValueEvent(int eventCode, String eventValue) {
                            String jsonData =
                                UnityUtils.toPurchaseRepeatedlyEventJsonString(eventCode, eventValue);
                            // The event reply carries no callbackId, so Unity must route it by
                            // object and callback name alone.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, jsonData);
                        }
                    });
                }
            });
        } catch (JSONException ignored) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                NcDomain.NcPlatformSdk_SetOnPurchaseRepeatedlyEventListener, NcError.Error.INVALID_JSON_DATA,
                jsonParamsBundle);
        }
    }

    /**
     * 복원을 요청하는 API
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void restore(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);

                    // The first argument is always false here, and Unity has no way to set it.
                    // Only extraData and metadata come from the bundle.
                    NcPaymentV2.restore(false, params.getObjectMap("extraData"),
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcPaymentV2_Restore, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     * 이상결제건 환불 화면을 표시하는 API
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void showAbnormalRefund(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Only metadata is taken from the bundle. No other field is read.
                    SdkParams params = new SdkParams(jsonParamsBundle);

                    NcPaymentV2.showAbnormalRefund(
                        UnityPlayer.currentActivity,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcPaymentV2_ShowAbnormalRefund, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }
}
