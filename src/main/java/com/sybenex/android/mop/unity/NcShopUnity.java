/*
 * Bridges Unity calls to the NcShop store API: each method parses the JSON parameter string into
 * SdkParams, reads its arguments, calls the matching NcShop method and forwards the result to
 * Unity through UnityUtils.sendMessage with the caller's callback id. If the parameters cannot be
 * read, UnityUtils.sendJsonErrorMessage reports INVALID_JSON_DATA under that method's own domain
 * constant instead. Most methods run inside a Runnable posted with runOnUiThread; getLimits,
 * getMySubscriptions, getSubscriptions and getMarketGoods run on the calling thread. Methods
 * taking recipientInfo rebuild it into a map for NcShop and echo it back under recipient_info. No
 * state is shared between calls.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcShop;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcShopUnity {
    /**
     * Passed as the tag argument of each sendJsonErrorMessage call in this class.
     */
    private static final String TAG = "NcShopUnity";

    /**
     * Reads the integer displayType and asks NcShop to show the abnormal-refund alert on the
     * current Unity activity. The method returns at once; the outcome reaches Unity only later,
     * through the callback message, which carries callbackId unchanged.
     */
    public static void showAbnormalRefundAlert(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Everything, including JSON parsing, happens on the UI thread: runOnUiThread runs the
        // Runnable immediately when already on that thread and otherwise queues it. Parse errors
        // therefore surface inside run() and are reported through Unity, never thrown back to the
        // caller.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If parsing here or reading displayType throws JSONException, NcShop is never
                    // called and only the error message is sent.
                    SdkParams params = new SdkParams(jsonParamsString);
                    int displayType = params.getInt("displayType");

                    NcShop.showAbnormalRefundAlert(UnityPlayer.currentActivity, displayType, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // The NcResult is forwarded as is, with callbackId passed back
                            // alongside it.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                }  catch (JSONException e) {
                    // The domain constant names which bridge call failed, and the raw
                    // jsonParamsString is handed over as well.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_ShowAbnormalRefundAlert, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as showAbnormalRefundAlert but with no arguments beyond the activity, the callback
     * and the metadata. The JSON string is still parsed, only to extract metadata, and a parse
     * failure is reported under the ShowAbnormalRefundRestriction domain.
     */
    public static void showAbnormalRefundRestriction(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcShop.showAbnormalRefundRestriction(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                }  catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_ShowAbnormalRefundRestriction, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Requests purchase quotas for the given goods keys, optionally scoped to a recipient.
     * recipientInfo is converted into the map NcShop expects and also kept as JSON so it can be
     * attached to the result; both are null when recipientInfo is absent.
     */
    public static void getPaymentGoodsQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    List<String> goodsKeys = params.getStringList("goodsKeys");
                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    // map stays null when no recipientInfo was given, and that null is what NcShop
                    // receives. jsonInfo is final because the anonymous callback below captures
                    // it.
                    Map<String, Object> map = null;
                    final JSONObject jsonInfo;
                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case leaves the key out of the map rather than storing null.
                        if (!recipientInfo.isNull("game_server_id")) {
                            // game_server_id is read as a string and then parsed, so both the JSON
                            // number 101 and the string "101" become Integer 101. Values such as
                            // "abc" or "1.5" throw NumberFormatException, which the catch turns
                            // into an INVALID_JSON_DATA reply.
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            map.put("char_name", recipientInfo.getString("char_name"));
                        }
                        // jsonInfo holds only the keys that were copied, so a recipientInfo with
                        // none of the three keys yields an empty object {} and an empty map, not
                        // null.
                        jsonInfo = new JSONObject(map);
                    } else {
                        jsonInfo = null;
                    }

                    // The rebuilt map, not the original recipientInfo, is sent, so keys other than
                    // these three never reach NcShop.
                    NcShop.getPaymentGoodsQuotas(goodsKeys, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // recipient_info is added only when the result carries a data object;
                            // a result without data is forwarded untouched.
                            if (ncResult.getData() != null) {
                                if (jsonInfo != null) {
                                    ncResult.getData().put("recipient_info", jsonInfo);
                                } else {
                                    // JSONObject.NULL is stored instead of skipping the key, so a
                                    // present data object still contains recipient_info,
                                    // explicitly null, when no recipient was given.
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                }  catch (JSONException | NumberFormatException e) {
                    // A NumberFormatException from parsing game_server_id is reported with the
                    // same INVALID_JSON_DATA code as malformed JSON.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetPaymentGoodsQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Like getPaymentGoodsQuotas, but addressed by goods ids plus a currencyGroupId. It uses the
     * same recipientInfo conversion and the same recipient_info echo on the result.
     */
    public static void getGameGoodsQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> goodsIds = params.getStringList("goodsIds");
                    String currencyGroupId = params.getString("currencyGroupId");
                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    Map<String, Object> map = null;
                    final JSONObject jsonInfo;
                    // Same rules as above: null or missing keys are skipped, and game_server_id
                    // must parse as an integer.
                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();
                        if (!recipientInfo.isNull("game_server_id")) {
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            map.put("char_name", recipientInfo.getString("char_name"));
                        }
                        jsonInfo = new JSONObject(map);
                    } else {
                        jsonInfo = null;
                    }

                    NcShop.getGameGoodsQuotas(goodsIds, currencyGroupId, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            if (ncResult.getData() != null) {
                                if (jsonInfo != null) {
                                    ncResult.getData().put("recipient_info", jsonInfo);
                                } else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    // Both malformed JSON and a non-integer game_server_id end here under the
                    // GetGameGoodsQuotas domain.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetGameGoodsQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches refund policy information. The parameters supply only metadata, so the only failure
     * reported here is a JSON error while reading them.
     */
    public static void getAbnormalRefundPolicyInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcShop.getAbnormalRefundPolicyInfo(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                }  catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetAbnormalRefundPolicyInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads pageIndex and pageSize as integers and the parameters object, then requests that page
     * of the user's warehouse items.
     */
    public static void getMyWarehouseItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    int pageIndex = params.getInt( "pageIndex");
                    int pageSize = params.getInt("pageSize");
                    // The parameters object is passed straight through without conversion, unlike
                    // the recipientInfo handling elsewhere.
                    NcShop.getMyWareHouseItems(params.getJsonObject("parameters"), pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMyWarehouseItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Fetches the user's limit for an optional recipient. Only game_server_id and char_key are
     * copied from recipientInfo here; a char_name in the input is dropped and is therefore also
     * absent from the echoed recipient_info.
     */
    public static void getMyLimit(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");
                    Map<String, Object> map = null;
                    final JSONObject jsonInfo;

                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();
                        if (!recipientInfo.isNull("game_server_id")) {
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        jsonInfo = new JSONObject(map);
                    } else {
                        jsonInfo = null;
                    }

                    // With no recipientInfo, NcShop receives a null map and the result's
                    // recipient_info becomes JSONObject.NULL.
                    NcShop.getMyLimit(map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            if (ncResult.getData() != null) {
                                if (jsonInfo != null) {
                                    ncResult.getData().put("recipient_info", jsonInfo);
                                } else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Registers the limit identified by limitId for an optional recipient. It uses the same
     * two-key recipient conversion as getMyLimit and echoes recipient_info into the result data in
     * the same way.
     */
    public static void registerMyLimit(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // limitId is read before recipientInfo, so a JSONException on either skips the
                    // NcShop call entirely.
                    String limitId = params.getString("limitId");
                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    Map<String, Object> map = null;
                    final JSONObject jsonInfo;
                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();
                        if (!recipientInfo.isNull("game_server_id")) {
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        jsonInfo = new JSONObject(map);
                    } else {
                        jsonInfo = null;
                    }

                    NcShop.registerMyLimit(limitId, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            if (ncResult.getData() != null) {
                                if (jsonInfo != null) {
                                    ncResult.getData().put("recipient_info", jsonInfo);
                                } else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_RegisterMyLimit, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlike most methods here, this one runs directly on the calling thread without
     * runOnUiThread. NcShop.getLimits gets no activity, only the callback and the metadata.
     */
    public static void getLimits(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            NcShop.getLimits(new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, params.getMetaData());
        } catch (JSONException e) {
            // A JSONException is caught on the calling thread and reported through Unity, just as
            // in the UI-thread variants.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetLimits, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * Fetches the goods list configured for displayKey in a currency group. Recipient scoping uses
     * all three recipientInfo keys.
     */
    public static void getGameGoodsListForDisplay(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    String displayKey =params.getString("displayKey");
                    // The value under the currencyGroupId key is what NcShop receives as the
                    // currency group key.
                    String currencyGroupKey = params.getString("currencyGroupId");

                    JSONObject recipientInfo = params.getJsonObject("recipientInfo");

                    Map<String, Object> map = null;
                    final JSONObject jsonInfo;
                    if (recipientInfo != null) {
                        map = new HashMap<String, Object>();
                        if (!recipientInfo.isNull("game_server_id")) {
                            map.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            map.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            map.put("char_name", recipientInfo.getString("char_name"));
                        }
                        jsonInfo = new JSONObject(map);
                    } else {
                        jsonInfo = null;
                    }

                    NcShop.getGameGoodsListForDisplay(displayKey, currencyGroupKey, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // As in the quota calls, recipient_info is attached only when result
                            // data exists.
                            if (ncResult.getData() != null) {
                                if (jsonInfo != null) {
                                    ncResult.getData().put("recipient_info", jsonInfo);
                                } else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetGameGoodsListForDisplay, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Runs on the calling thread; the parameters contribute only metadata to the subscription
     * request.
     */
    public static void getMySubscriptions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            NcShop.getMySubscriptions(new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMySubscriptions, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * Same shape as getMySubscriptions, but calls NcShop.getSubscriptions and reports failures
     * under its own domain.
     */
    public static void getSubscriptions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            NcShop.getSubscriptions(new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetSubscriptions, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * Runs on the calling thread. goodsKeys becomes a string list and options an object map, and
     * both are handed to NcShop.getMarketGoods without further checks.
     */
    public static void getMarketGoods(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);
            List<String> keyList = params.getStringList("goodsKeys");
            Map<String, Object> optionsMap = params.getObjectMap("options");
            NcShop.getMarketGoods(keyList, optionsMap, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                }
            }, params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMarketGoods, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * Posts to the UI thread, then passes the goodsKeys list and the extraData map to
     * NcShop.getGameGoodsList unchanged.
     */
    public static void getGameGoodsList(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> keyList = params.getStringList("goodsKeys");
                    Map<String, Object> extraData = params.getObjectMap("extraData");
                    NcShop.getGameGoodsList(keyList, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetGameGoodsList, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same parameter handling as getGameGoodsList, but asks NcShop for the user's policy on those
     * goods and reports failures under GetMyGameGoodsPolicy.
     */
    public static void getMyGameGoodsPolicy(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> keyList = params.getStringList("goodsKeys");
                    Map<String, Object> extraData = params.getObjectMap("extraData");

                    NcShop.getMyGameGoodsPolicy(keyList, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcShop_GetMyGameGoodsPolicy, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
