/*
 * Bridges Unity calls into NcLogger. Each public method takes a JSON string, wraps it in
 * SdkParams, reads the named fields plus the metadata and forwards them to the matching NcLogger
 * call. The setter-style methods (setUserId through setAbInfo, and setConfiguration) run at once
 * on the calling thread and only log a JSON failure. Every send method instead posts its work to
 * the current Unity activity's UI thread. The result is later delivered back to the Unity object
 * and method named by the caller, tagged with the caller's callbackId; parse failures are answered
 * on that same route as INVALID_JSON_DATA.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcLogger;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcLoggerUnity {
    private static final String TAG = NcLoggerUnity.class.getSimpleName();

    /**
     * Private constructor: the class only holds static entry points and is never instantiated.
     */
    private NcLoggerUnity() {
    }



    /**
     * Runs synchronously on the caller's thread. A JSONException from building or reading the
     * params is reported under the NcLogger_SetUserId domain, and NcLogger is then not called at
     * all.
     */
    public static void setUserId(String jsonParams) {
        try {
            SdkParams params = new SdkParams(jsonParams);

            // The metadata is read last, after userId, because Java evaluates arguments left to
            // right, so a failure in either read skips the NcLogger call.
            NcLogger.setUserId(params.getString("userId"), params.getMetaData());

        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserId, e);
        }
    }

    /**
     * Follows the same synchronous parse-then-forward pattern as setUserId, with the referrer
     * string and its own error domain.
     */
    public static void setReferrer(String jsonParams) {
        try {

            SdkParams params = new SdkParams(jsonParams);
            NcLogger.setReferrer(params.getString("referrer"), params.getMetaData());

        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetReferrer, e);
        }
    }

    /**
     * Follows the same synchronous pattern, forwarding the store value.
     */
    public static void setStore(String jsonParams) {
        try {
            SdkParams params = new SdkParams(jsonParams);
            NcLogger.setStore(params.getString("store"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetStore, e);
        }
    }

    public static void setUserLevel(String jsonParams) {
        try {
            SdkParams params = new SdkParams(jsonParams);
            // The level is read as an int, so a JSON value that cannot be read that way lands in
            // the catch below rather than reaching NcLogger.
            NcLogger.setUserLevel(params.getInt("userLevel"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserLevel, e);
        }
    }

    public static void setUserGroup(String jsonParams) {
        try {
            SdkParams params = new SdkParams(jsonParams);
            // Both group fields are required for one call; for example
            // {"userGroup1":"a","userGroup2":"b"} becomes setUserGroup("a", "b", metadata).
            NcLogger.setUserGroup(params.getString("userGroup1"), params.getString("userGroup2"), params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcLogger_SetUserGroup, e);
        }
    }

    /**
     * Unlike the other setters, a parse failure here is only written to the debug log, together
     * with the raw JSON, instead of going through printJsonErrorMessage.
     */
    public static void setAbInfo(String jsonParams) {
        try {
            SdkParams params = new SdkParams(jsonParams);
            // abInfo is read as a string-to-string map.
            NcLogger.setAbInfo(params.getStringMap("abInfo"), params.getMetaData());
        } catch (JSONException e) {
            LogUtils.d(TAG, "JSON Exception : " + jsonParams);
        }
    }

    /**
     * Returns immediately; the parse and the NcLogger call happen later inside the Runnable on the
     * activity's UI thread. The four parameters are final so the anonymous Runnable and callback
     * can capture them.
     */
    public static void sendInstallLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    // userData1 is read as a string map and userData2 as a long map. The same pair
                    // of fields is used by the start, end, purchase and custom logs.
                    NcLogger.sendInstallLog(params.getStringMap("userData1"), params.getLongMap("userData2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    // Completion result goes back to Unity addressed by object
                                    // name and callback method, with callbackId so the caller can
                                    // match this reply to its request.
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    // A JSON failure is answered through the same object, callback and callbackId
                    // as a success, so the Unity side still gets a reply under its callbackId.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendInstallLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    /**
     * Same UI-thread flow as sendInstallLog, forwarding to NcLogger.sendStartLog.
     */
    public static void sendStartLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    NcLogger.sendStartLog(params.getStringMap("userData1"), params.getLongMap("userData2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendStartLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    /**
     * Same UI-thread flow as sendInstallLog, forwarding to NcLogger.sendEndLog.
     */
    public static void sendEndLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    NcLogger.sendEndLog(params.getStringMap("userData1"), params.getLongMap("userData2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendEndLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    /**
     * Reads every purchase field into locals before calling NcLogger. If any one of them fails to
     * parse, the whole log is skipped and the INVALID_JSON_DATA reply is sent instead. For
     * example,
     * {"goodsName":"Gem","goodsId":"g1","price":1.99,"currencyCode":"USD","quantity":2,"campaignId":"c1",…}
     * forwards price 1.99 and quantity 2.
     */
    public static void sendPurchaseLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    String goodsName = params.getString("goodsName");
                    String goodsId = params.getString("goodsId");
                    // price comes back boxed and is unboxed with doubleValue() at the call below.
                    Double price = params.getDouble("price");
                    String currencyCode = params.getString("currencyCode");
                    int quantity = params.getInt("quantity");
                    String campaignId = params.getString("campaignId");
                    Map<String,String> userData1 = params.getStringMap("userData1");
                    Map<String,Long> userData2 = params.getLongMap("userData2");

                    NcLogger.sendPurchaseLog(goodsName, goodsId, price.doubleValue(), currencyCode, quantity, campaignId,
                            userData1, userData2, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendPurchaseLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    /**
     * Forwards a custom event: name, category, two string params, a long-valued map under
     * "values", the two userData maps and the immediately flag.
     */
    public static void sendCustomLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    // The boolean "immediately" is passed straight through to
                    // NcLogger.sendCustomLog as its immediately argument.
                    boolean immediately = params.getBoolean("immediately");

                    NcLogger.sendCustomLog(params.getString("name"), params.getString("category"),
                            params.getString("param1"), params.getString("param2"), params.getLongMap("values"),
                            params.getStringMap("userData1"), params.getLongMap("userData2"), immediately,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCustomLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Only eventName is read with a get call here; value1 and value2 use optDouble, unlike the
     * get-style reads elsewhere in this class.
     */
    public static void sendAbLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);
                    NcLogger.sendAbLog(params.getString("eventName"), params.optDouble("value1"),
                            params.optDouble("value2"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendAbLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    // Notify display of a campaign.
    public static void sendCampaignViewLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        // Reads the required campaignId string and the duration as a long.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);

                    // Only JSONException is named in the catches of the earlier send methods; this
                    // method and the three after it catch Exception, so a failure thrown from
                    // NcLogger itself is also answered as INVALID_JSON_DATA.
                    NcLogger.sendCampaignViewLog(
                            params.getString("campaignId"),
                            params.getLong("duration"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // This catch takes any Exception, not only JSON errors, and answers it as
                    // INVALID_JSON_DATA under the callbackId.
                    LogUtils.d(TAG, "Exception on sendCampaignViewLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCampaignViewLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    // Notify for click of a campaign.
    public static void sendCampaignClickLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        // Same UI-thread flow as sendCampaignViewLog, with only campaignId forwarded.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);

                    NcLogger.sendCampaignClickLog(
                            params.getString("campaignId"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // The exception message is logged before the error reply, so the debug log
                    // keeps the cause that the INVALID_JSON_DATA code does not carry.
                    LogUtils.d(TAG, "Exception on sendCampaignClickLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendCampaignClickLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }

    // Apply configuration parameters.
    public static boolean setConfiguration(final String jsonParams) {
        // Runs synchronously and returns NcLogger.setConfiguration's own boolean result.
        try {
            SdkParams params = new SdkParams(jsonParams);

            // "parameters" is read as a map of arbitrary objects rather than strings or longs.
            return NcLogger.setConfiguration(
                    params.getObjectMap("parameters"),
                    params.getMetaData());
        } catch (JSONException e) {
            LogUtils.d(TAG, "Exception on setConfiguration : %s", e.getMessage());
        }
        // Reached only when parsing threw, so false covers both a rejected configuration and
        // unparseable JSON.
        return false;
    }

    // Send a latency log.
    public static void sendLatencyLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);

                    params.getString("campaignId");
                    // Only the callback and the metadata are handed to NcLogger.sendLatencyLog.
                    NcLogger.sendLatencyLog(
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    LogUtils.d(TAG, "Exception on sendLatencyLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendLatencyLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    // Send a push log.
    public static void sendPushLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
        // Same UI-thread flow as the campaign logs, forwarding the pushId string to
        // NcLogger.sendPushLog.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParams);

                    NcLogger.sendPushLog(
                            params.getString("pushId"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // Any exception is logged with its message, then reported under the
                    // NcLogger_SendPushLog domain with the caller's callbackId.
                    LogUtils.d(TAG, "Exception on sendPushLog : %s", e.getMessage());
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcLogger_SendPushLog,
                            NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
                }
            }
        });
    }



}
