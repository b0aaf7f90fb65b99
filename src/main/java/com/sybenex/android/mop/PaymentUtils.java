/*
 * Shared helpers for the payment managers. A running flag in BillingStatus blocks overlapping
 * payments. The store named by the environment's store_type selects the purchase callback id and
 * the completion path. Orders and unfinished orders are answered in fixed result shapes under
 * order_datum and order_data. Payment events go to the local log and, when API logging is active,
 * to ApiLogManager.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.Apis;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the payment managers: the running guard, the store that store_type names, the
 * result shapes and the payment logs.
 */
class PaymentUtils {
    private static final String TAG = PaymentUtils.class.getSimpleName();

    private PaymentUtils() {
    }

    /**
     * True means a payment is already running; the callback, if not null, gets an UNKNOWN error,
     * and the caller must stop. isRunning is asked without a domain, so a payment on any domain
     * blocks every caller.
     */
    static boolean checkPaymentRunning(int apiDomain, NcCallback callback) {
        if (!BillingStatus.getInstance().isRunning()) {
            return false;
        }
        LogUtils.w(TAG, "checkPaymentRunning: another payment is running. domain=" + apiDomain);
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.UNKNOWN, "Another payment is already running."));
        }
        return true;
    }

    /**
     * The flag is stored per apiDomain; each start needs a matching stopPaymentRunning on every
     * path that ends the payment, or later checks keep refusing.
     */
    static void startPaymentRunning(int apiDomain) {
        BillingStatus.getInstance().putRunningStatus(apiDomain, true);
    }

    static void stopPaymentRunning(int apiDomain) {
        BillingStatus.getInstance().putRunningStatus(apiDomain, false);
    }

    /**
     * A store's facade runs only in an app set up for that store (store_type); otherwise it
     * answers IAB_SETUP and this returns true.
     */
    static boolean checkOtherStore(String storeType, NcCallback callback, MetaData metaData) {
        // TextUtils.equals is null-safe, so a null expected store matches only a null configured
        // store_type.
        if (TextUtils.equals(NcEnvironment.get().getStoreType(), storeType)) {
            return false;
        }
        // Unlike the send helpers, this one calls the callback without a null check, so callers
        // must pass one.
        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.IAB_SETUP,
                "store_type is " + NcEnvironment.get().getStoreType() + ", not " + storeType + "."));
        return true;
    }

    /** The id the purchase screen answers on, the one of the store that store_type names. */
    static InternalCallbackHelper.CallbackId getPurchaseCallbackId() {
        // OneStore is tested before Samsung, so OneStore wins if both flags are set; Google is the
        // fallback when neither is set.
        if (NcEnvironment.get().isUsingStoreTypeOnestore()) {
            return InternalCallbackHelper.CallbackId.ONE_STORE_PURCHASE_V2;
        }
        return NcEnvironment.get().isUsingStoreTypeSamsung()
                ? InternalCallbackHelper.CallbackId.SAMSUNG_PURCHASE : InternalCallbackHelper.CallbackId.GOOGLE_PURCHASE;
    }

    /** The pay complete path of the store that store_type names. */
    static String getPayCompletePath() {
        if (NcEnvironment.get().isUsingStoreTypeOnestore()) {
            return Apis.ONESTORE_PAY_COMPLETE_V2;
        }
        // Google's completion path is the default when no other store flag is set.
        return NcEnvironment.get().isUsingStoreTypeSamsung() ? Apis.SAMSUNG_PAY_COMPLETE : "/mpay/v1.0/payment/complete/google";
    }

    static void sendOrderDatumWithNcCallback(NcCallback callback, OrderDatum orderDatum) {
        sendOrderDatumWithNcCallback(callback, orderDatum, null);
    }

    /**
     * A null callback makes this a no-op; a null order sends data as null, so the result carries
     * only the error, if one is given.
     */
    static void sendOrderDatumWithNcCallback(NcCallback callback, OrderDatum orderDatum, NcJSONObject error) {
        if (callback == null) {
            return;
        }
        NcJSONObject data = null;
        if (orderDatum != null) {
            data = new NcJSONObject();
            data.put("order_datum", orderDatum.toJsonObject());
        }
        callback.onCompleted(NcResultBuilder.build(data, error));
    }

    /**
     * Always answers as a success; the array is passed through unchanged under order_data.
     */
    static void sendUnfinishedOrderDataWithNcCallback(NcCallback callback, JSONArray orderData) {
        if (callback == null) {
            return;
        }
        NcJSONObject data = new NcJSONObject();
        data.put("order_data", orderData);
        callback.onCompleted(NcResultBuilder.buildSuccess(data));
    }

    static void sendPaymentExceptionLog(String errorTag,
                                        String parentPaymentId,
                                        String goodsKey,
                                        String debugMessage,
                                        String paymentId,
                                        MetaData metaData) {
        // The local log prints payment_id before parent_payment_id, and the key array below uses
        // the same order as the values that follow it.
        LogUtils.w(TAG, "payment exception [tag=%s, payment_id=%s, parent_payment_id=%s, goods_key=%s, message=%s]",
                errorTag, paymentId, parentPaymentId, goodsKey, debugMessage);
        // Exception events are always logged as failures.
        sendLog(metaData, false,
                new String[]{"tag", "payment_id", "parent_payment_id", "pg_goods_key", "message"},
                errorTag, paymentId, parentPaymentId, goodsKey, debugMessage);
    }

    static void sendPaymentLog(String tag,
                               String paymentId,
                               String goodsKey,
                               NcPaymentBillingResult billingResult,
                               int code,
                               MetaData metaData) {
        String debugMessage = billingResult != null ? billingResult.getDebugMessage() : null;
        LogUtils.d(TAG, "payment log [tag=%s, payment_id=%s, goods_key=%s, code=%d, message=%s]",
                tag, paymentId, goodsKey, code, debugMessage);
        // An event counts as a success only when a billing result exists and its response code is
        // BillingClient OK; a null result logs as a failure, with a null message.
        boolean success = billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        sendLog(metaData, success,
                new String[]{"tag", "payment_id", "pg_goods_key", "code", "message"},
                tag, paymentId, goodsKey, code, debugMessage);
    }

    /**
     * keys and values are paired by position, so both arrays must have the same length and order.
     */
    private static void sendLog(MetaData metaData, boolean success, String[] keys, Object... values) {
        // Inactive API logging skips the event entirely; only the local LogUtils line above
        // remains.
        if (!ApiLogManager.get().isActive(metaData)) {
            return;
        }
        ApiLogManager.get().event(MetaData.get(metaData), success, keys, values);
    }

    /**
     * Returns the "pid" field of a JSON payload; for example, {"pid":"P1"} gives "P1". Empty text,
     * a missing or null pid, and text that is not JSON all give null, and only the last case is
     * logged.
     */
    static String getPaymentIdByDeveloperPayload(String developerPayload) {
        if (TextUtils.isEmpty(developerPayload)) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(developerPayload);
            return payload.isNull("pid") ? null : payload.optString("pid");
        } catch (JSONException e) {
            LogUtils.e(TAG, "getPaymentIdByDeveloperPayload JSONException: ", e);
            return null;
        }
    }
}
