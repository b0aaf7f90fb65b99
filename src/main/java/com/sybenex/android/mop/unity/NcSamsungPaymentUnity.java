/*
 * Bridges Unity script calls to the Samsung payment SDK. Each public static method takes a Unity
 * game object name, a callback method name, a JSON parameter string and, in most cases, a callback
 * id. Most of them parse the JSON with SdkParams and call the SDK on the UI thread with the
 * current Unity activity. Results come back through an NcCallback that hands the NcResult to
 * UnityUtils.sendMessage with the same object, method and callback id, so replies are asynchronous
 * and the id lets the Unity side match each reply to its request. Parse failures are sent on that
 * same channel as an INVALID_JSON_DATA error tagged with a per-operation domain, and the
 * order-based operations reach underscore-prefixed NcSamsungPayment methods through
 * UnityUtils.invokePrivateMethod.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSamsungPayment;
import com.sybenex.android.mop.OnPurchaseRepeatedlyEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcSamsungPaymentUnity {

    /**
     * Passed as the first argument of every sendJsonErrorMessage call in this class.
     */
    private static final String TAG = "NcSamsungPaymentUnity";

    /**
     * Requests item details for the list of keys in the "goodsKeys" field, passing the metadata
     * from the same params object as the last argument; the NcResult is forwarded to Unity
     * unchanged.
     */
    @SuppressWarnings("unused")
    public static void getItems(final String unityObjectName,
                                final String unityCallbackName,
                                final String callbackId,
                                final String jsonParamsString) {
        // Parsing happens inside the posted Runnable, so a malformed JSON string is reported
        // through the Unity callback after this method has already returned, never thrown to the
        // caller.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    NcSamsungPayment.getItems(UnityPlayer.currentActivity, goodsKeys
                            , new NcCallback() {
                                @Override
                                public void onCompleted(NcResult res) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                            res, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    // The raw parameter string and the callback id go into the error reply so the
                    // Unity side can tell which request failed.
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcSamsungPayment_GetItems,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Buys the item named by "goodsKey", optionally with a recipient described by "recipientInfo".
     * The parsed recipient map is passed to NcSamsungPayment.purchase and is also echoed back
     * inside the result data.
     */
    @SuppressWarnings("unused")
    public static void purchase(final String unityObjectName,
                                final String unityCallbackName,
                                final String callbackId,
                                final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String goodsKey = params.getString("goodsKey");

                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    // recipient info
                    Map<String, Object> map = null;
                    // Without "recipientInfo" the map stays null and null, not an empty map, is
                    // passed to the SDK.
                    if (recipientInfo != null) {
                        map = NcSamsungPaymentUnity.getExtraDataFromRecipientInfo(recipientInfo);
                    }

                    // The reply copy is taken from the converted map, so it shows the typed values
                    // that were sent: {"game_server_id":"12","char_name":"A"} comes back as
                    // {"game_server_id":12,"char_name":"A"}.
                    final JSONObject recipientInfoForReply = map != null ? new JSONObject(map) : null;
                    NcSamsungPayment.purchase(UnityPlayer.currentActivity, goodsKey, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult res) {
                            // recipient_info is added only when the result carries data; with no
                            // recipient it is set to JSONObject.NULL, so the key is present in
                            // either case.
                            if (res.getData() != null) {
                                res.getData().put("recipient_info", recipientInfoForReply != null ? recipientInfoForReply : JSONObject.NULL);
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                    res, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcSamsungPayment_Purchase,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Works like purchase but also passes "repeatCount" to NcSamsungPayment.purchaseRepeatedly.
     * The recipient map is built and sent the same way but is not echoed back; the result is
     * forwarded unchanged.
     */
    @SuppressWarnings("unused")
    public static void purchaseRepeatedly(final String unityObjectName,
                                          final String unityCallbackName,
                                          final String callbackId,
                                          final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String goodsKey = params.getString("goodsKey");

                    // A missing or non-numeric repeatCount ends in the catch below; no range check
                    // on the count is done here.
                    int repeatCount = params.getInt("repeatCount");

                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    // recipient info
                    Map<String, Object> map = null;
                    if (recipientInfo != null) {
                        map = NcSamsungPaymentUnity.getExtraDataFromRecipientInfo(recipientInfo);
                    }

                    NcSamsungPayment.purchaseRepeatedly(UnityPlayer.currentActivity, goodsKey, repeatCount, map,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult res) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                            res, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcSamsungPayment_PurchaseRepeatedly,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Installs a listener on NcPlatformSdk that turns each (event, customValue) pair into a JSON
     * string with UnityUtils.toPurchaseRepeatedlyEventJsonString and sends it to the given Unity
     * object. There is no callback id, so events go through the three-argument sendMessage.
     */
    @SuppressWarnings("unused")
    public static void setOnPurchaseRepeatedlyEventListener(final String unityObjectName,
                                                            final String unityCallbackName,
                                                            final String jsonParamsString) {
        // Unlike the other methods, this one checks the JSON on the calling thread before anything
        // is posted. Bad input is therefore reported at once and no listener is installed.
        try {
            // validates the parameter JSON
            new SdkParams(jsonParamsString);

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NcPlatformSdk.setOnPurchaseRepeatedlyEventListener(new OnPurchaseRepeatedlyEventListener() {
                        @Override
                        public void onCustomValueEvent(int event, String customValue) {
                            String msg = UnityUtils.toPurchaseRepeatedlyEventJsonString(event, customValue);

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, msg);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // This error reply also carries no callback id, which matches the event messages
            // above.
            UnityUtils.sendJsonErrorMessage(
                    TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcPlatformSdk_SetOnPurchaseRepeatedlyEventListener,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParamsString);
        }
    }

    /**
     * Calls NcSamsungPayment.restore with only the metadata taken from the parameters and forwards
     * the result unchanged.
     */
    public static void restore(final String unityObjectName,
                               final String unityCallbackName,
                               final String callbackId,
                               final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcSamsungPayment.restore(UnityPlayer.currentActivity
                            , new NcCallback() {
                                @Override
                                public void onCompleted(NcResult res) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                            res, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcSamsungPayment_Restore,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Creates an order for "goodsKey" through NcSamsungPayment._createOrder, reached via
     * invokePrivateMethod, and echoes the recipient info back as recipient_info in the same way
     * purchase does. The recipient map is built inline with the same three keys and conversions as
     * getExtraDataFromRecipientInfo, so the two have to be changed together to keep requests
     * consistent.
     */
    @SuppressWarnings("unused")
    public static void createOrder(final String unityObjectName,
                                   final String unityCallbackName,
                                   final String callbackId,
                                   final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String goodsKey = params.getString("goodsKey");

                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    // recipient info
                    Map<String, Object> map = null;
                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();

                        // Keys that are absent or JSON null are left out of the map.
                        // game_server_id is parsed to an Integer, so "7" gives 7, while "abc"
                        // throws NumberFormatException, which is caught below.
                        if (!recipientInfo.isNull("game_server_id")) {
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            map.put("char_name", recipientInfo.getString("char_name"));
                        }
                    }

                    final JSONObject recipientInfoForReply = map != null ? new JSONObject(map) : null;

                    // The Class array must match the target method's parameter list in count,
                    // order and type (Context, String, Map, NcCallback), and the argument array
                    // below must follow the same order.
                    Class[] parameterTypes = {Context.class, String.class, Map.class, NcCallback.class};
                    // The target is named by a string, so renaming _createOrder or changing its
                    // signature is not caught at compile time.
                    UnityUtils.invokePrivateMethod(
                            NcSamsungPayment.class
                            , "_createOrder"
                            , parameterTypes
                            , new Object[]{
                                    UnityPlayer.currentActivity,
                                    goodsKey,
                                    map,
                                    new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult res) {
                                            if (res.getData() != null) {
                                                if (recipientInfoForReply != null) {
                                                    res.getData().put("recipient_info", recipientInfoForReply);
                                                } else {
                                                    res.getData().put("recipient_info", JSONObject.NULL);
                                                }
                                            }

                                            UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                                    res, callbackId);
                                        }
                                    }
                            }
                    );
                } catch (JSONException | NumberFormatException e) {
                    // Errors here are tagged NcPayment_CreateOrder rather than a Samsung-specific
                    // domain.
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcPayment_CreateOrder,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Hands the "samsungOrderDatum" object to NcSamsungPayment._purchase together with the
     * activity and a forwarding callback. Unlike purchase, it sends no goods key, recipient info
     * or metadata, although its errors use the same NcSamsungPayment_Purchase domain.
     */
    @SuppressWarnings("unused")
    public static void purchaseManual(final String unityObjectName,
                                      final String unityCallbackName,
                                      final String callbackId,
                                      final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    JSONObject orderDatum = params.getJsonObject("samsungOrderDatum");

                    // Context, JSONObject and NcCallback must match _purchase exactly; finishOrder
                    // uses the same list for _finishOrder.
                    Class[] parameterTypes = {Context.class, JSONObject.class, NcCallback.class};
                    UnityUtils.invokePrivateMethod(
                            NcSamsungPayment.class
                            , "_purchase"
                            , parameterTypes
                            , new Object[]{
                                    UnityPlayer.currentActivity,
                                    orderDatum,
                                    new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult res) {
                                            UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                                    res, callbackId);
                                        }
                                    }
                            }
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcSamsungPayment_Purchase,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Fetches pending orders through _getUnfinishedOrders. The parameters are parsed only to
     * reject malformed JSON, and nothing in them, metadata included, is used.
     */
    @SuppressWarnings("unused")
    public static void getUnfinishedOrders(final String unityObjectName,
                                           final String unityCallbackName,
                                           final String callbackId,
                                           final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // validates the parameter JSON
                    new SdkParams(jsonParamsString);

                    // With two parameter types, the argument array holds just the activity and the
                    // callback, in that order.
                    Class[] parameterTypes = {Context.class, NcCallback.class};
                    UnityUtils.invokePrivateMethod(
                            NcSamsungPayment.class
                            , "_getUnfinishedOrders"
                            , parameterTypes
                            , new Object[]{
                                    UnityPlayer.currentActivity,
                                    new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult res) {
                                            UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                                    res, callbackId);
                                        }
                                    }
                            }
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcPayment_GetUnfinishedOrders,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * Passes the "samsungOrderDatum" object to _finishOrder and forwards the result unchanged;
     * errors are tagged NcPayment_FinishOrder.
     */
    @SuppressWarnings("unused")
    public static void finishOrder(final String unityObjectName,
                                   final String unityCallbackName,
                                   final String callbackId,
                                   final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    JSONObject orderDatum = params.getJsonObject("samsungOrderDatum");

                    Class[] parameterTypes = {Context.class, JSONObject.class, NcCallback.class};
                    UnityUtils.invokePrivateMethod(
                            NcSamsungPayment.class
                            , "_finishOrder"
                            , parameterTypes
                            , new Object[]{
                                    UnityPlayer.currentActivity,
                                    orderDatum,
                                    new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult res) {
                                            UnityUtils.sendMessage(unityObjectName, unityCallbackName,
                                                    res, callbackId);
                                        }
                                    }
                            }
                    );
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcPayment_FinishOrder,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString,
                            callbackId);
                }
            }
        });
    }

    /**
     * get extra data from recipient info
     *
     * @return Map\<String, Object\>
     * @throws org.json.JSONException
     */
    private static Map<String, Object> getExtraDataFromRecipientInfo(JSONObject recipientInfo) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the key out. An object with none of the three keys yields an empty map, never
        // null.
        if (!recipientInfo.isNull("game_server_id")) {
            // The value is read as a string and turned into an Integer. Both "3" and 3 become 3,
            // but "3.0" or any non-numeric value throws NumberFormatException, which is not a
            // JSONException; the callers catch both.
            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
        }
        if (!recipientInfo.isNull("char_key")) {
            map.put("char_key", recipientInfo.getString("char_key"));
        }
        if (!recipientInfo.isNull("char_name")) {
            map.put("char_name", recipientInfo.getString("char_name"));
        }

        // Both callers pass this map to the SDK; purchase also copies it into the reply.
        return map;
    }
}
