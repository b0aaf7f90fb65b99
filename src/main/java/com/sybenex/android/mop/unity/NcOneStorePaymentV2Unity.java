/*
 * Bridges Unity script calls to the OneStore payment SDK. Each public method takes a Unity object
 * name, a callback name and a JSON parameter string. Most also take a callback id. Most methods
 * post work to the UI thread of UnityPlayer.currentActivity, parse the JSON with SdkParams, call
 * NcOneStorePaymentV2, and relay the NcResult back to Unity through UnityUtils.sendMessage
 * together with the callback id. When the JSON cannot be read, they report INVALID_JSON_DATA under
 * a per-API NcDomain instead. createOrder, purchaseManual, getUnfinishedOrders and finishOrder
 * reach their target methods through UnityUtils.invokePrivateMethod, using a method name and an
 * explicit Class[] signature rather than a direct call.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcOneStorePaymentV2;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnPurchaseRepeatedlyEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  NGA 원스토어 결제 API Unity Wrapper 클래스<br>
 *  Unity와 연동을 위한 Wrapper 클래스 입니다.
 */
public class NcOneStorePaymentV2Unity {

    /**
     * Simple class name, passed as the first argument of every sendJsonErrorMessage call in this
     * class.
     */
    private static final String TAG = NcOneStorePaymentV2Unity.class.getSimpleName();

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
        // Parsing and the SDK call both happen inside the posted Runnable, so this method returns
        // to Unity at once. Success and JSON errors alike arrive later, from the UI thread,
        // through the named Unity callback.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Parsing and every getter sit inside the try, so any JSONException from
                    // reading the bundle ends in the catch below instead of reaching the SDK.
                    SdkParams params = new SdkParams(jsonParamsBundle);
                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    // The metadata taken from the same bundle goes last, after the callback,
                    // matching the argument order of the SDK call.
                    NcOneStorePaymentV2.getItems(UnityPlayer.currentActivity, goodsKeys,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                // The callback id is sent back with the result, so the Unity side
                                // can match this response to the request that caused it.
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    // Errors use the same Unity object and callback as a normal result. The
                    // message carries the GetItems domain, the raw bundle and the callback id, so
                    // a parse failure is told apart from an SDK failure by its error code.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_GetItems, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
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
                    // Read together with goodsKey and extraData; all three come from the one
                    // bundle and are handed to the SDK as they are read.
                    boolean promotionApplicable = params.getBoolean("promotionApplicable");
                    // The extraData map is forwarded without being inspected or changed here.
                    Map<String, Object> extraData = params.getObjectMap("extraData");

                    NcOneStorePaymentV2.purchase(
                        UnityPlayer.currentActivity, goodsKey, promotionApplicable, extraData,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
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
                    boolean promotionApplicable = params.getBoolean("promotionApplicable");
                    // The repeat count is read as an int and passed straight to the SDK. No range
                    // check is made at this layer.
                    int repeatCount = params.getInt("repeatCount");
                    Map<String, Object> extraData = params.getObjectMap("extraData");

                    NcOneStorePaymentV2.purchaseRepeatedly(
                        UnityPlayer.currentActivity, goodsKey, promotionApplicable, repeatCount, extraData,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_PurchaseRepeatedly, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     * Registers a listener with NcPlatformSdk that turns each repeated-purchase event (event code
     * plus value) into a JSON string and sends it to the given Unity callback. Unlike the other
     * methods, the bundle is validated on the calling thread before anything is posted, so a JSON
     * error is reported right away and no listener is set. There is no callback id, since events
     * are not tied to one request.
     */
    public static void setOnPurchaseRepeatedlyEventListener(
        final String unityObjectName, final String unityCallbackName, final String jsonParamsBundle)
    {
        try {
            // 파라메터 JSON 유효성 확인
            new SdkParams(jsonParamsBundle);

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    NcPlatformSdk.setOnPurchaseRepeatedlyEventListener(new OnPurchaseRepeatedlyEventListener() {
                        @Override
                        public void onCustomValueEvent(int eventCode, String eventValue) {
                            String jsonData =
                                UnityUtils.toPurchaseRepeatedlyEventJsonString(eventCode, eventValue);
                            // Uses the sendMessage overload that takes a ready-made JSON string
                            // instead of an NcResult.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, jsonData);
                        }
                    });
                }
            });
        } catch (JSONException ignored) {
            // Reached synchronously on the caller's thread. It uses the error overload without a
            // callback id, matching the listener path.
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
                    // Parsed only for its metadata; restore takes no other values from the bundle.
                    SdkParams params = new SdkParams(jsonParamsBundle);

                    NcOneStorePaymentV2.restore(UnityPlayer.currentActivity,
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                UnityUtils.sendMessage(
                                    unityObjectName, unityCallbackName, ncResult, callbackId);
                            }
                        }, params.getMetaData());
                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_Restore, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     *  주문 정보 생성하는 API <br>
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void createOrder(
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

                    // recipientInfo is optional. When getJsonObject yields null, both
                    // recipientInfo and jsonReceivedRecipientInfo stay null, createOrder receives
                    // a null map, and the response later carries JSONObject.NULL.
                    JSONObject jsonObject = params.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;
                    JSONObject jsonReceivedRecipientInfo = null;
                    if (jsonObject != null) {
                        recipientInfo = new HashMap<>();

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // only fields that are present and non-null are copied into the map.
                        if (!jsonObject.isNull("game_server_id")) {
                            // The server id is read as a string and parsed to an Integer, for
                            // example "12" becomes 12. A value such as "abc" or "12.5" throws
                            // NumberFormatException, which the catch below reports as
                            // INVALID_JSON_DATA.
                            recipientInfo.put("game_server_id", Integer.parseInt(jsonObject.getString("game_server_id")));
                        }

                        if (!jsonObject.isNull("char_key")) {
                            recipientInfo.put("char_key", jsonObject.getString("char_key"));
                        }

                        if (!jsonObject.isNull("char_name")) {
                            recipientInfo.put("char_name", jsonObject.getString("char_name"));
                        }

                        // Built from the filtered map, so the copy echoed back to Unity holds
                        // exactly the keys sent to createOrder, with game_server_id as a number.
                        jsonReceivedRecipientInfo = new JSONObject(recipientInfo);
                    }

                    // The lookup signature must match the target method's declared parameter types
                    // in order. The activity is therefore described as Context and the HashMap as
                    // Map, not by their runtime classes.
                    Class[] cArg = new Class[4];
                    cArg[0] = Context.class;
                    cArg[1] = String.class;
                    cArg[2] = Map.class;
                    cArg[3] = NcCallback.class;

                    // Copied into a final local because the anonymous NcCallback below can only
                    // capture effectively final variables, and jsonReceivedRecipientInfo is
                    // assigned more than once.
                    final JSONObject receivedRecipientInfo = jsonReceivedRecipientInfo;
                    UnityUtils.invokePrivateMethod(
                        NcOneStorePaymentV2.class, "createOrder", cArg, new Object[] {
                            UnityPlayer.currentActivity, goodsKey, recipientInfo,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    // Results with null data are forwarded untouched. Otherwise a
                                    // recipient_info key is always added, holding either the
                                    // filtered recipient object or JSONObject.NULL, so Unity can
                                    // rely on the key being present.
                                    if (ncResult.getData() != null) {
                                        if (receivedRecipientInfo != null) {
                                            ncResult.getData().put("recipient_info", receivedRecipientInfo);
                                        } else {
                                            ncResult.getData().put("recipient_info", JSONObject.NULL);
                                        }
                                    }
                                    UnityUtils.sendMessage(
                                        unityObjectName, unityCallbackName, ncResult, callbackId);
                                }
                            }
                        }
                    );

                } catch (JSONException | NumberFormatException ignored) {
                    // The multi-catch also routes a bad game_server_id number here, so Unity sees
                    // it as invalid JSON under the CreateOrder domain.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_CreateOrder, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     *  구매를 요청하는 API <br>
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void purchaseManual(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);
                    // The order object is passed through as a JSONObject without checking its
                    // contents at this layer.
                    JSONObject oneStoreOrderDatum = params.getJsonObject("oneStoreOrderDatum");
                    boolean promotionApplicable = params.getBoolean("promotionApplicable");

                    // Targets a purchase overload taking (Context, JSONObject, boolean,
                    // NcCallback), not the goodsKey overload used by purchase(). boolean.class is
                    // the primitive type; Boolean.class would not match this signature.
                    Class[] cArg = new Class[4];
                    cArg[0] = Context.class;
                    cArg[1] = JSONObject.class;
                    cArg[2] = boolean.class;
                    cArg[3] = NcCallback.class;

                    // Unlike purchase(), no metadata or extraData is passed on this path; the
                    // arguments must line up one-to-one with cArg.
                    UnityUtils.invokePrivateMethod(
                        NcOneStorePaymentV2.class, "purchase", cArg, new Object[] {
                            UnityPlayer.currentActivity, oneStoreOrderDatum, promotionApplicable,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(
                                        unityObjectName, unityCallbackName, ncResult, callbackId);
                                }
                            }
                        }
                    );

                } catch (JSONException ignored) {
                    // Failures are reported under the same Purchase domain as purchase(), so the
                    // domain alone does not tell Unity which of the two calls failed.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     *  미소비된 주문 정보를 리턴 받는 API <br>
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void getUnfinishedOrders(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // 파라메터 JSON 유효성 확인
                    new SdkParams(jsonParamsBundle);

                    // Two-entry signature for getUnfinishedOrders(Context, NcCallback); the object
                    // array below supplies exactly these two arguments in the same order.
                    Class[] cArg = new Class[2];
                    cArg[0] = Context.class;
                    cArg[1] = NcCallback.class;

                    UnityUtils.invokePrivateMethod(
                            NcOneStorePaymentV2.class, "getUnfinishedOrders", cArg, new Object[] {
                                UnityPlayer.currentActivity,
                                new NcCallback() {
                                    @Override
                                    public void onCompleted(NcResult ncResult) {
                                        UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, ncResult, callbackId);
                                    }
                                }
                            }
                    );

                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_GetUnfinishedOrders, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }

    /**
     *  주문 완료 처리를 요청하는 API <br>
     *
     * @param unityObjectName    응답을 처리할 Unity Game Object 명
     * @param unityCallbackName  응답을 처리할 Unity Callback 함수 명
     * @param callbackId         응답과 함께 Unity로 돌려주는 Callback Id
     * @param jsonParamsBundle   API를 호출하기 위해 필요한 파라메터들을 Json 데이터로 전달함
     */
    public static void finishOrder(
        final String unityObjectName, final String unityCallbackName, final String callbackId,
        final String jsonParamsBundle)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    SdkParams params = new SdkParams(jsonParamsBundle);
                    // The order to finish is taken from the bundle as a JSONObject and forwarded
                    // unchanged as the second argument.
                    JSONObject oneStoreOrderDatum = params.getJsonObject("oneStoreOrderDatum");

                    // Three-entry signature (Context, JSONObject, NcCallback); adding or
                    // reordering arguments in the object array requires the same change here, or
                    // the named method is not matched.
                    Class[] cArg = new Class[3];
                    cArg[0] = Context.class;
                    cArg[1] = JSONObject.class;
                    cArg[2] = NcCallback.class;

                    UnityUtils.invokePrivateMethod(
                            NcOneStorePaymentV2.class, "finishOrder", cArg, new Object[] {
                                UnityPlayer.currentActivity,
                                oneStoreOrderDatum,
                                new NcCallback() {
                                    @Override
                                    public void onCompleted(NcResult ncResult) {
                                        UnityUtils.sendMessage(
                                            unityObjectName, unityCallbackName, ncResult, callbackId);
                                    }
                                }
                            }
                    );

                } catch (JSONException ignored) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                        NcDomain.NcOneStorePaymentV2_FinishOrder, NcError.Error.INVALID_JSON_DATA, jsonParamsBundle,
                        callbackId);
                }
            }
        });
    }
}
