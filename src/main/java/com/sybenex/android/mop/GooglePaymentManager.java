/*
 * Runs the Google Play billing flows for the payment layer: listing store items, buying once or
 * many times, completing and finishing orders, restoring unfinished orders, and showing refund
 * data. Each public flow builds a chain of Operator steps. A step connects the billing client,
 * queries the store, or calls the payment server through CommonPaymentApiManager or
 * GooglePaymentApiManager, then hands its values on with nextOperator.perform. Purchase screens
 * return their results through a callback that is registered in InternalCallbackHelper before
 * GooglePaymentFragment starts. Payment and parent payment ids are kept in NcPreference per goods
 * key, and later steps read them back. Flows mark BillingStatus as running, and the send*Callback
 * helpers may clear that mark and destroy the billing client helper before reporting.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpRequestTask;
import com.sybenex.android.mop.apigate.HttpRequestTaskQueueExecutor;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.billing.listener.OnAcknowledgeResponseListener;
import com.sybenex.android.mop.billing.listener.OnBillingClientStartServiceFinishedListener;
import com.sybenex.android.mop.billing.listener.OnConsumeResponseListener;
import com.sybenex.android.mop.billing.listener.OnPurchasesResponseListener;
import com.sybenex.android.mop.billing.listener.OnSkuDetailsResponseListener;
import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentPurchase;
import com.sybenex.android.mop.billing.model.NcPaymentSkuDetails;
import com.sybenex.android.mop.internal.EventReceiverHandler;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton manager built on BasePaymentManager, which supplies checkCommonError and
 * checkSessionError. Its only fields are the log tag and the instance. All per-call state lives in
 * the closures each flow builds, apart from what sits in BillingStatus, GoogleBillingClientHelper
 * and NcPreference.
 */
class GooglePaymentManager extends BasePaymentManager {

    private static final String TAG = GooglePaymentManager.class.getSimpleName();

    /**
     * Lazily created by get(); stays null until the first call.
     */
    private static GooglePaymentManager mInstance;

    /**
     * Creating the instance resets the shared BillingStatus running mark to false, so the first
     * use starts with no flow marked as running.
     */
    private GooglePaymentManager() {
        BillingStatus.getInstance().setRunning(false);
    }

    /**
     * Double-checked creation: the unsynchronized null test avoids locking on later calls, and the
     * test inside the lock keeps two threads from each building an instance.
     */
    static GooglePaymentManager get() {
        if (mInstance == null) {
            synchronized (GooglePaymentManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePaymentManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Common end point for results that are already built, success or error. It can release the
     * running mark for apiDomain and always tears down the billing client helper, so the next flow
     * reconnects through startBillingClientService. The callback runs last and may be null.
     */
    private void sendCallback(final int apiDomain, final NcCallback ncCallback, final NcResult result) {
        // The mark for apiDomain is cleared only when BillingStatus answers
        // isRunningStatusWithoutExceptDomains with the ShowAbnormalRefund code as the excluded
        // domain, so that refund dialog keeps its own running mark.
        if (BillingStatus.getInstance().isRunningStatusWithoutExceptDomains(NcDomain.NcPaymentV2_ShowAbnormalRefund.getCode())) {
            BillingStatus.getInstance().putRunningStatus(apiDomain, false);
        }
        // Destroyed even when no callback is given, so a flow's connection never outlives its
        // result.
        GoogleBillingClientHelper.get().destroy();
        if (ncCallback != null) {
            ncCallback.onCompleted(result);
        }
    }

    /**
     * Overload whose parameters run error, debugMessage, goodsKey, parentPaymentId. It reorders
     * them to match the full form below and passes a null paymentId. Callers must follow this
     * order; the 9-argument form takes parentPaymentId before goodsKey and debugMessage.
     */
    private void sendErrorCallbackAndLog(final NcCallback ncCallback,
                                         final int apiDomain,
                                         final NcError.Error errorCode,
                                         final String error,
                                         final String debugMessage,
                                         final String goodsKey,
                                         final String parentPaymentId,
                                         final MetaData metaData) {
        sendErrorCallbackAndLog(ncCallback, apiDomain, errorCode, error, parentPaymentId, goodsKey, debugMessage, null, metaData);
    }

    /**
     * Ends a flow with an error built from errorCode. First the running mark is handled as in
     * sendCallback, then the exception log is sent, then the billing helper is destroyed, and last
     * the callback runs. The error string is the log tag that names the failing step, not the
     * message the caller sees.
     */
    private void sendErrorCallbackAndLog(final NcCallback ncCallback,
                                         final int apiDomain,
                                         final NcError.Error errorCode,
                                         final String error,
                                         final String parentPaymentId,
                                         final String goodsKey,
                                         final String debugMessage,
                                         final String paymentId,
                                         final MetaData metaData) {
        if (BillingStatus.getInstance().isRunningStatusWithoutExceptDomains(NcDomain.NcPaymentV2_ShowAbnormalRefund.getCode())) {
            BillingStatus.getInstance().putRunningStatus(apiDomain, false);
        }

        // The log is sent before the helper is destroyed and before the callback, so it is written
        // even if the callback throws.
        PaymentUtils.sendPaymentExceptionLog(error, parentPaymentId, goodsKey, debugMessage, paymentId, metaData);

        GoogleBillingClientHelper.get().destroy();

        if (ncCallback != null) {
            ncCallback.onCompleted(NcResultBuilder.buildError(apiDomain, errorCode));
        }
    }

    /**
     * Success counterpart of sendCallback: same running-mark and destroy steps, then the data is
     * wrapped with NcResultBuilder.buildSuccess.
     */
    private void sendSuccessCallback(final int apiDomain, final NcCallback ncCallback, final NcJSONObject data) {
        if (BillingStatus.getInstance().isRunningStatusWithoutExceptDomains(NcDomain.NcPaymentV2_ShowAbnormalRefund.getCode())) {
            BillingStatus.getInstance().putRunningStatus(apiDomain, false);
        }
        GoogleBillingClientHelper.get().destroy();
        if (ncCallback != null) {
            ncCallback.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    /**
     * True only when the store returned exactly one detail and its SKU equals goodsKey. For
     * example, a query for "gem_100" that returns nothing, two entries, or one entry for "gem_500"
     * is rejected.
     */
    private boolean isValidOneSkuDetails(final String goodsKey, List<NcPaymentSkuDetails> skuDetailsList) {
        if (skuDetailsList == null || skuDetailsList.size() != 1) {
            return false;
        }
        return TextUtils.equals(goodsKey, skuDetailsList.get(0).getSku());
    }

    /**
     * Entry point that always runs the common-error and already-running checks before listing
     * items.
     */
    void runGetItems(final List<String> goodsKeyList, final int goodsType, final NcCallback callback, final MetaData metaData) {
        runGetItems(true, goodsKeyList, goodsType, callback, metaData);
    }

    /**
     * Lists store details for the given keys as connect, then query, then build item_list. With
     * checkError false, both pre-checks are skipped, but the running mark is still set and is
     * cleared by sendSuccessCallback or by the error helpers.
     */
    void runGetItems(final boolean checkError, final List<String> goodsKeyList, final int goodsType, final NcCallback callback, final MetaData metaData) {
        if (checkError) {
            // Either check reports to the callback itself, so returning here sends nothing more.
            if (checkCommonError(metaData.getApiDomain(), callback, false) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
                return;
            }
        }

        // Set only after the checks pass, so a rejected call leaves another flow's running mark
        // untouched.
        PaymentUtils.startPaymentRunning(metaData.getApiDomain());

        // Every chain starts by connecting; a non-OK connection result ends the flow through
        // handleErrorByBillingResponseCode and the later steps never run.
        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "get_items_start_billing_client_service_error", metaData);
                            return;
                        }
                        // Passes no arguments; the query step builds its inputs from the enclosing
                        // method's parameters.
                        nextOperator.perform();
                    }
                });
            }
        };

        Operator queryOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                // Goods type 3 queries subscription SKUs. Any other value, including unsupported
                // ones, queries in-app SKUs.
                String skuType = goodsType == 3
                        ? SkuType.SUBS.getType() : SkuType.INAPP.getType();
                GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(goodsKeyList, skuType, new OnSkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Only the first requested key is attached to the error log, and it is
                            // null when the list is empty.
                            handleErrorByBillingResponseCode(callback, billingResult, "get_items_query_sku_details_async_error",
                                    goodsKeyList != null && goodsKeyList.size() > 0 ? goodsKeyList.get(0) : null, metaData);
                            return;
                        }

                        nextOperator.perform(skuDetailsList);
                    }
                });
            }
        };

        // Receives the SKU list as objects[0] and turns each entry into {"pg_goods_key": sku,
        // "details": {...}} under item_list in the callback data.
        Operator completeOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                List<NcPaymentSkuDetails> skuDetailsList = (List<NcPaymentSkuDetails>) objects[0];
                List<NcJSONObject> ncJSONObjectList = new ArrayList<>();

                // A null list from the store produces an empty item_list, not an error.
                if (skuDetailsList != null) {
                    for (NcPaymentSkuDetails skuDetails : skuDetailsList) {
                        NcJSONObject goodObject = new NcJSONObject();
                        goodObject.put("pg_goods_key", skuDetails.getSku());

                        NcJSONObject detailsObject = generateDetailsForGetItems(goodsType, skuDetails);
                        goodObject.put("details", detailsObject);

                        ncJSONObjectList.add(goodObject);
                    }
                }

                NcJSONObject callbackData = new NcJSONObject();
                callbackData.put("item_list", new JSONArray(ncJSONObjectList));
                sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
            }
        };

        // setNext is chained, so the steps run in the order written; each step calls
        // nextOperator.perform to reach the next one.
        startConnect.setNext(queryOperator)
                .setNext(completeOperator);

        startConnect.perform();
    }

    /**
     * Flattens one SKU into the JSON detail shape the callers expect. The raw store fields are
     * copied as they are, and micros are also turned into a decimal display price.
     * Subscription-only fields are added when goodsType is 3.
     */
    private NcJSONObject generateDetailsForGetItems(final int goodsType, final NcPaymentSkuDetails skuDetails) {
        long priceAmountMicro = skuDetails.getPriceAmountMicros();

        NcJSONObject detailsObject = new NcJSONObject();
        detailsObject.put("title", skuDetails.getTitle());
        detailsObject.put("price", skuDetails.getPrice());
        detailsObject.put("type", skuDetails.getType());
        detailsObject.put("price_amount_micros", priceAmountMicro);
        // Micros are divided by one million: 1,990,000 micros gives a display_price of 1.99.
        detailsObject.put("display_price", priceAmountMicro / 1E06);
        detailsObject.put("description", skuDetails.getDescription());
        detailsObject.put("productId", skuDetails.getSku());
        detailsObject.put("price_currency_code", skuDetails.getPriceCurrencyCode());

        // Only subscriptions get period and introductory-offer fields; in-app items never carry
        // them.
        if (goodsType == 3) {
            String freeTrial = skuDetails.getFreeTrialPeriod();
            String introductoryPrice = skuDetails.getIntroductoryPricePeriod();

            if (!TextUtils.isEmpty(skuDetails.getSubscriptionPeriod())) {
                // Drops every "P" from the period string, so the ISO 8601 period "P1M" becomes
                // "1M".
                detailsObject.put("subscription_period", skuDetails.getSubscriptionPeriod().replace("P", ""));
            }

            // A free trial takes precedence over an introductory price, so an introductory price
            // is reported only for SKUs without a trial. A trial is shown as one cycle at price 0
            // with the trial period, for example "P7D" becomes "7D".
            if (!TextUtils.isEmpty(freeTrial)) {
                // It's free trial period.
                detailsObject.put("introductory_offer_display_price", 0);
                detailsObject.put("introductory_offer_cycle", 1);

                if (!TextUtils.isEmpty(freeTrial)) {
                    detailsObject.put("introductory_offer_period", freeTrial.replace("P", ""));
                }
            } else if (!TextUtils.isEmpty(introductoryPrice)) {
                // It's introductory price period.
                detailsObject.put("introductory_offer_display_price", skuDetails.getIntroductoryPriceAmountMicros() / 1E06);
                // The introductory display price above uses the same micros-to-decimal step, so
                // 990,000 micros shows as 0.99, and the cycle count is copied from the store.
                detailsObject.put("introductory_offer_cycle", skuDetails.getIntroductoryPriceCycles());

                if (!TextUtils.isEmpty(introductoryPrice)) {
                    detailsObject.put("introductory_offer_period", introductoryPrice.replace("P", ""));
                }
            }
        }

        return detailsObject;
    }

    /**
     * Buys an existing order datum again for a refund case: connect, then requestGooglePurchase.
     * There is no create-order or finish step. Unlike runPurchase, it neither checks nor sets the
     * running mark.
     */
    void runPurchaseForRefund(final Context context, final JSONObject orderDatumJsonObject, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }

        // Rejected before connecting, with INVALID_JSON_DATA and the reason in the debug message.
        if (orderDatumJsonObject == null) {
            sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA,
                    "purchase_for_refund_check_required_param_error",
                    "orderDatumJsonObject is null", null, null, metaData);
            return;
        }

        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "purchase_for_refund_start_billing_client_service_error", metaData);
                            return;
                        }
                        nextOperator.perform(orderDatumJsonObject);
                    }
                });
            }
        };

        Operator purchaseOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONObject orderDatumJsonObject = (JSONObject) objects[0];

                // Passes no subscription data and no extra parameters, so a subscription order
                // here goes to the purchase screen without old_purchase_token or change_mode.
                requestGooglePurchase(context, orderDatumJsonObject, null, null, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        // Returns only the order_datum part of the purchase result. When the data
                        // is null, no callback is sent.
                        if (result.getData() != null) {
                            NcJSONObject callbackData = new NcJSONObject();
                            callbackData.put("order_datum", result.getData().optJSONObject("order_datum"));
                            sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                            LogUtils.d(TAG, "runPurchaseForRefund end. success.");
                        }
                    }
                }, metaData);
            }
        };

        startConnect.setNext(purchaseOperator);
        startConnect.perform();
    }

    /**
     * Buys each goods key count times in list order, one purchase at a time, on a dedicated
     * HandlerThread. Each unit is a full runPurchaseInternal chain. The first failing unit ends
     * the whole call, and success counts are gathered into one response.
     */
    void runPurchaseRepeatedly(final Context context,
                               final ArrayList<String> goodsKeyList,
                               final int count,
                               final Map<String, Object> paymentExtraMap,
                               final NcCallback callback,
                               final MetaData metaData,
                               final boolean isEventEnabled) {
        if (checkCommonError(metaData.getApiDomain(), callback, true) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
            return;
        }

        if (!BillingStatus.getInstance().isRunning()) {
            PaymentUtils.startPaymentRunning(metaData.getApiDomain());
        }

        final NcJSONObject responseJsonObject = new NcJSONObject();
        // For example, 2 keys with count 3 give requested_count 6.
        final int requestedCount = goodsKeyList.size() * count;  // repeatedCount * goodsKeyList.size()
        responseJsonObject.put("requested_count", requestedCount);

        // Messages are handled on this thread's looper, so each next purchase starts from the
        // handler and not from inside the previous unit's callback stack.
        HandlerThread handlerThread = new HandlerThread("BillingClientHandlerThread");
        handlerThread.start();
        // The looper's thread ends with the call, whichever result ends it.
        final NcCallback doneCallback = result -> {
            handlerThread.quitSafely();
            if (callback != null) {
                callback.onCompleted(result);
            }
        };

        // Each message carries a PurchaseRepeatedlyData holding the remaining repeats for the
        // current key, the key index and the successes so far.
        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.obj instanceof PurchaseRepeatedlyData) {
                    PurchaseRepeatedlyData purchaseRepeatedlyData = ((PurchaseRepeatedlyData) msg.obj);
                    // Remaining repeats after the purchase about to run, worked out before it
                    // runs.
                    final int nextRepeatCount = purchaseRepeatedlyData.repeatCount - 1;
                    final int goodsKeyIndex = purchaseRepeatedlyData.goodsKeyIndex;
                    final int successCount = purchaseRepeatedlyData.successCount;

                    // Each unit connects again on its own, since the previous unit's ending
                    // destroyed the billing client helper.
                    runPurchaseInternal(context, goodsKeyList.get(goodsKeyIndex), paymentExtraMap, result -> {
                        // The unit's own ending released the running flag: it holds until the
                        // whole call ends.
                        PaymentUtils.startPaymentRunning(metaData.getApiDomain());
                        int newSuccessCount = successCount;
                        if (result.hasError()) {
                            // After at least one success, a failure is still reported as success,
                            // with is_completed false and the failing unit's error as fail_data.
                            // Only a failure on the very first unit reaches the caller as the raw
                            // error.
                            if (successCount > 0) {
                                NcJSONObject resultJsonObject = getPurchaseRepeatedlySuccessJsonObject(responseJsonObject, successCount, false, result.getError());
                                NcResult ncResult = NcResultBuilder.buildSuccess(resultJsonObject);
                                sendCallback(metaData.getApiDomain(), doneCallback, ncResult);
                            } else {
                                sendCallback(metaData.getApiDomain(), doneCallback, result);
                            }
                        } else {
                            newSuccessCount = newSuccessCount + 1;

                            // Trace for keys [a, b] with count 2: (2,0,0) buys a and sends
                            // (1,0,1); that buys a and, with no repeats left and index 0 below the
                            // last, sends (2,1,2); that buys b and sends (1,1,3); the last
                            // purchase of b ends with success_count 4.
                            if (nextRepeatCount > 0) {
                                Message msgNext = obtainMessage();
                                msgNext.obj = new PurchaseRepeatedlyData(nextRepeatCount, goodsKeyIndex, newSuccessCount);
                                sendMessage(msgNext);
                            } else if (goodsKeyList.size() > goodsKeyIndex + 1) {
                                Message msgNext = obtainMessage();
                                msgNext.obj = new PurchaseRepeatedlyData(count, goodsKeyIndex + 1, newSuccessCount);
                                sendMessage(msgNext);
                            } else {
                                // success.
                                NcJSONObject resultJsonObject = getPurchaseRepeatedlySuccessJsonObject(responseJsonObject, newSuccessCount, true, null);
                                // Same response object as requested_count, now with success_count
                                // and is_completed true.
                                sendSuccessCallback(metaData.getApiDomain(), doneCallback, resultJsonObject);
                            }

                            // The receive event is fired once per successful unit, after the next
                            // message is queued or the final callback is sent.
                            EventReceiverHandler.onReceive(1, metaData.getApiDomain(), result.getData(), isEventEnabled);
                        }
                    }, metaData);
                }
            }
        };

        // A zero or negative count or an empty key list skips purchasing, and doneCallback still
        // runs so the thread is quit.
        if (count > 0 && !goodsKeyList.isEmpty()) {
            Message msg = Message.obtain(handler, 0);
            msg.obj = new PurchaseRepeatedlyData(count, 0, 0);
            handler.sendMessage(msg);
        } else {
            // This empty object does not include requested_count.
            sendSuccessCallback(metaData.getApiDomain(), doneCallback, new NcJSONObject());
        }
    }

    /**
     * Writes into the shared response object and returns it, so the result carries requested_count
     * together with these fields.
     */
    private NcJSONObject getPurchaseRepeatedlySuccessJsonObject(
            final NcJSONObject responseJsonObject,
            final int successCount,
            final boolean isCompleted,
            final NcJSONObject failData) {

        responseJsonObject.put("success_count", successCount);
        responseJsonObject.put("is_completed", isCompleted);

        if (failData != null) {
            responseJsonObject.put("fail_data", failData);
        }

        return responseJsonObject;
    }

    /**
     * Immutable in practice: every step builds a new instance and the old one is not changed.
     */
    private static class PurchaseRepeatedlyData {
        int repeatCount;
        int goodsKeyIndex;
        int successCount;

        public PurchaseRepeatedlyData(int repeatCount, int goodsKeyIndex, int successCount) {
            this.repeatCount = repeatCount;
            this.goodsKeyIndex = goodsKeyIndex;
            this.successCount = successCount;
        }
    }

    /**
     * One in-app purchase chain: connect, create the order on the server, run the store purchase,
     * then consume it through requestGoogleFinishOrder. It has no pre-checks and does not set the
     * running mark, so callers such as runPurchaseRepeatedly handle those themselves.
     */
    void runPurchaseInternal(final Context context, final String goodsKey, final Map<String, Object> paymentExtraMap, final NcCallback callback, final MetaData metaData) {
        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "purchase_start_billing_client_service_error", goodsKey, metaData);
                            return;
                        }
                        nextOperator.perform();
                    }
                });
            }
        };

        Operator createOrderOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                // Goods type is fixed at 1, so this path only creates in-app orders.
                requestCreateOrder(goodsKey, 1, null, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject data = result.getData();

                        // A success with no data stops the chain silently and the callback is
                        // never called.
                        if (data != null) {
                            JSONObject orderDatumJsonObject = data.optJSONObject("order_datum");
                            nextOperator.perform(orderDatumJsonObject);
                        }
                    }
                }, metaData);
            }
        };

        Operator purchaseOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONObject orderDatumJsonObject = (JSONObject) objects[0];

                requestGooglePurchase(context, orderDatumJsonObject, null, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject data = result.getData();

                        if (data != null) {
                            // The purchase result is rebuilt as an OrderDatum because the finish
                            // step reads goods type, status and ids from it.
                            OrderDatum orderDatum = OrderDatum.create(data.optJSONObject("order_datum"));
                            nextOperator.perform(orderDatum);
                        }
                    }
                }, metaData);
            }
        };

        Operator completeOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                OrderDatum orderDatum = (OrderDatum) objects[0];
                // Wraps the finished order JSON under order_datum for the caller.
                requestGoogleFinishOrder(orderDatum, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        if (result.getData() != null) {
                            NcJSONObject callbackData = new NcJSONObject();
                            callbackData.put("order_datum", result.getData());
                            sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                        }
                    }
                }, metaData);
            }
        };

        startConnect.setNext(createOrderOperator)
                .setNext(purchaseOperator)
                .setNext(completeOperator);

        startConnect.perform();
    }

    /**
     * Full purchase: connect, check subscription state, create the order, run the store purchase,
     * then finish by consuming or acknowledging. For goodsType 3, the subscription data returned
     * by the check travels with the order into the purchase step.
     */
    void runPurchase(final Context context, final String goodsKey, final int goodsType, final Map<String, Object> paymentExtraMap, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
            return;
        }

        PaymentUtils.startPaymentRunning(metaData.getApiDomain());

        // For in-app types the check step passes null straight through. For subscriptions it
        // forwards only the subscription_data object from the server answer.
        Operator checkSubscription = new Operator() {
            @Override
            public void perform(Object... objects) {
                requestCheckSubscription(goodsKey, goodsType, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject subscriptionJsonObject = null;
                        JSONObject data = result.getData();
                        // A subscription success without data still passes null on, so the
                        // purchase goes ahead without change-mode data.
                        if (goodsType == 3 && data != null) {
                            subscriptionJsonObject = data.optJSONObject("subscription_data");
                        }

                        nextOperator.perform(subscriptionJsonObject);
                    }
                }, metaData);
            }
        };

        // First in the chain and called with no arguments, so its subscription slot is null here.
        // It forwards that null to the check step, which produces the real subscription data.
        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                // Read only when the goods type is 3 and an argument exists, so stray arguments
                // for in-app goods are ignored.
                JSONObject subscriptionJsonObject = null;
                if (goodsType == 3
                        && objects.length > 0) {
                    subscriptionJsonObject = (JSONObject) objects[0];
                }
                final JSONObject finalSubscriptionJsonObject = subscriptionJsonObject;
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "purchase_start_billing_client_service_error", goodsKey, metaData);
                            return;
                        }
                        nextOperator.perform(finalSubscriptionJsonObject);
                    }
                });
            }
        };

        // Receives the subscription JSON from the check step and forwards it beside the
        // order_datum created by the server.
        Operator createOrderOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONObject subscriptionJsonObject = null;
                if (goodsType == 3
                        && objects.length > 0) {
                    subscriptionJsonObject = (JSONObject) objects[0];
                }

                final JSONObject finalSubscriptionJsonObject = subscriptionJsonObject;

                requestCreateOrder(goodsKey, goodsType, null, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject data = result.getData();

                        if (data != null) {
                            JSONObject orderDatumJsonObject = data.optJSONObject("order_datum");
                            // Argument order matters: objects[0] is the order JSON and objects[1]
                            // is the subscription data that the purchase step reads.
                            nextOperator.perform(orderDatumJsonObject, finalSubscriptionJsonObject);
                        }
                    }
                }, metaData);
            }
        };

        // The subscription data is used only when the goods type is 3 and a second argument
        // exists; otherwise null is passed to requestGooglePurchase.
        Operator purchaseOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONObject orderDatumJsonObject = (JSONObject) objects[0];
                JSONObject finalSubscriptionJsonObject = null;
                if (goodsType == 3
                        && objects.length > 1) {
                    finalSubscriptionJsonObject = (JSONObject) objects[1];
                }

                requestGooglePurchase(context, orderDatumJsonObject, finalSubscriptionJsonObject, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject data = result.getData();

                        if (data != null) {
                            OrderDatum orderDatum = OrderDatum.create(data.optJSONObject("order_datum"));
                            nextOperator.perform(orderDatum);
                        }
                    }
                }, metaData);
            }
        };

        // The finish step consumes in-app purchases or acknowledges subscriptions, and returns
        // deferred subscriptions at once.
        Operator completeOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                OrderDatum orderDatum = (OrderDatum) objects[0];
                requestGoogleFinishOrder(orderDatum, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        if (result.getData() != null) {
                            NcJSONObject callbackData = new NcJSONObject();
                            callbackData.put("order_datum", result.getData());
                            sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                        }
                    }
                }, metaData);
            }
        };

        // The order differs from the declaration order: connect runs before the subscription check
        // because the check queries store purchases.
        startConnect.setNext(checkSubscription)
                .setNext(createOrderOperator)
                .setNext(purchaseOperator)
                .setNext(completeOperator);

        startConnect.perform();
    }

    /**
     * Creates a server-side order for one goods key. It fetches the store SKU details for name,
     * price and currency, sends a pay try, and on success returns an OrderDatum marked as new with
     * status 1. The payment id is stored per goods key for the later restore and finish steps.
     */
    private void requestCreateOrder(final String goodsKey,
                                    final int goodsType,
                                    final String parentPaymentId,
                                    final Map<String, Object> paymentExtraMap,
                                    final NcCallback callback,
                                    final MetaData metaData) {

        List<String> goodsKeyList = new ArrayList<>();
        goodsKeyList.add(goodsKey);

        String skuType;
        // Only types 3 and 1 are accepted here, unlike the other ternaries in this class that fall
        // back to in-app.
        if (goodsType == 3) {
            skuType = SkuType.SUBS.getType();
        } else if (goodsType == 1) {
            skuType = SkuType.INAPP.getType();
        } else {
            // For example, goodsType 2 ends with ITEM_TYPE_NOT_SUPPORTED and the debug text "Item
            // type not supported2", before any store call.
            sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.ITEM_TYPE_NOT_SUPPORTED, "purchase_invalid_item_type", "Item type not supported" + goodsType, goodsKey, parentPaymentId, metaData);
            return;
        }

        GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(goodsKeyList, skuType, new OnSkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult, "create_order_query_sku_details_async_error", goodsKey, metaData);
                    return;
                }

                // An empty answer is reported as INVALID_ITEM_INFO. When several entries come
                // back, the first one is used.
                if (skuDetailsList == null || skuDetailsList.size() < 1) {
                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.INVALID_ITEM_INFO,
                            "create_order_query_sku_details_async_empty_list_error",
                            null, goodsKey, billingResult.getDebugMessage(), null, metaData);
                    return;
                }
                // Final so the HTTP listener below can copy its title, price and currency into the
                // OrderDatum.
                final NcPaymentSkuDetails skuDetails = skuDetailsList.get(0);

                NcJSONObject requestParam = new NcJSONObject();
                requestParam.put("app_id", NcPlatformSdk.getAppIdInternal());
                requestParam.put("pg_id", NcEnvironment.get().getPgId());
                requestParam.put("game_account_id", NcPreference.getGameAccountId());
                requestParam.put("pg_account_key", NcPreference.getGameAccountId());
                requestParam.put("pg_goods_key", goodsKey);
                requestParam.put("pg_goods_type", goodsType);
                requestParam.put("pg_goods_name", skuDetails.getTitle());
                requestParam.put("currency_code", skuDetails.getPriceCurrencyCode());
                // The amount is sent in store micros, not as a decimal price.
                requestParam.put("payment_amount", skuDetails.getPriceAmountMicros());

                // A parent payment id is stored for the goods key at request time, so it survives
                // until the pay-try answer and a later restore.
                if (!TextUtils.isEmpty(parentPaymentId)) {
                    requestParam.put("parent_payment_id", parentPaymentId);
                    NcPreference.putParentPaymentId(goodsKey, parentPaymentId);
                }

                // Extra entries are copied in after the fixed fields, using the same keys as
                // given.
                if (paymentExtraMap != null) {
                    Set<String> keySet = paymentExtraMap.keySet();
                    for (final String key : keySet) {
                        requestParam.put(key, paymentExtraMap.get(key));
                    }
                }

                LogUtils.d(TAG, "TEST payTry params: " + requestParam.toString());

                // The pay-try response must hold payment_id in its data; optString yields an empty
                // string when it is missing.
                CommonPaymentApiManager.get().requestPayTry(requestParam, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(final HttpResponse response) {
                        if (!response.hasError()) {
                            // Read from the server response, not generated on the device.
                            final String paymentId = response.getData().optString("payment_id");
                            OrderDatum orderDatum = new OrderDatum();
                            orderDatum.setPaymentId(paymentId);
                            orderDatum.setGoodsKey(goodsKey);
                            orderDatum.setGoodsType(goodsType);
                            orderDatum.setGoodsName(skuDetails.getTitle());
                            orderDatum.setPaymentAmount(skuDetails.getPriceAmountMicros());
                            orderDatum.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                            orderDatum.setIsNewOrder(true);
                            orderDatum.setStatus(1);
                            orderDatum.setIsPromo(false);

                            // Stored per goods key, so a second order for the same key replaces
                            // the first id; restore and finish look it up by SKU.
                            NcPreference.putPaymentId(goodsKey, paymentId);

                            // Read back from storage instead of taken from the parameter, so a
                            // parent id stored by an earlier order for this goods key is also
                            // attached when this call passes none.
                            String currentParentPaymentId = NcPreference.getParentPaymentId(goodsKey);

                            if (!TextUtils.isEmpty(currentParentPaymentId)) {
                                orderDatum.setParentPaymentId(currentParentPaymentId);
                                NcPreference.putParentPaymentId(goodsKey, currentParentPaymentId);
                            }

                            // Reports through PaymentUtils, which wraps the OrderDatum for the
                            // callback.
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                        } else {
                            // A server-level error in a normal response is turned into an NP error
                            // for the API domain; the stored ids are not changed.
                            PaymentUtils.sendOrderDatumWithNcCallback(callback, null, NcJSONObject.buildNpError(metaData.getApiDomain(), response));
                        }
                    }

                    @Override
                    public void onError(final HttpResponse response) {
                        // An expired session is refreshed and the pay try sent again, as for the other payment requests.
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse errorResponse) {
                                PaymentUtils.sendOrderDatumWithNcCallback(callback, null, NcJSONObject.buildNpError(metaData.getApiDomain(), errorResponse));
                            }
                        }, metaData);
                    }
                }, metaData);
            }
        });
    }

    /**
     * Runs the store purchase for an order JSON. It checks that the SKU exists, then either opens
     * GooglePaymentFragment with a registered result callback (subscriptions and new in-app
     * orders) or, for an in-app order that is not new, finds the existing store purchase and
     * completes it on the server. Successful purchases go to requestCompleteOrder, which calls the
     * callback.
     */
    private void requestGooglePurchase(final Context context,
                                       final JSONObject orderDatumJsonObject,
                                       final JSONObject subsJsonObject,
                                       final Map<String, Object> paymentExtraMap,
                                       final NcCallback callback,
                                       final MetaData metaData) {

        // Goods key and goods type come from the order JSON, so a missing key becomes a query for
        // a null SKU.
        final OrderDatum orderDatum = OrderDatum.create(orderDatumJsonObject);
        final String goodsKey = orderDatum.getGoodsKey();

        LogUtils.d(TAG, "requestGooglePurchase called");

        List<String> goodsKeyList = new ArrayList<>();
        goodsKeyList.add(goodsKey);

        // Any goods type other than 3 is treated as in-app here.
        final String skuType = orderDatum.getGoodsType() == 3
                ? SkuType.SUBS.getType() : SkuType.INAPP.getType();

        LogUtils.d(TAG, "SkuType: " + skuType);

        GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(goodsKeyList, skuType, new OnSkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                LogUtils.d(TAG, "requestGooglePurchase::onSkuDetailsResponse callback");
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_query_sku_details_async_error", goodsKey, metaData);
                    return;
                }

                // The purchase goes ahead only when the store knows exactly this one SKU.
                if (!isValidOneSkuDetails(goodsKey, skuDetailsList)) {
                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.INVALID_ITEM_INFO,
                            "google_purchase_query_sku_details_async_error",
                            null, goodsKey, billingResult.getDebugMessage(), null, metaData);
                    return;
                }

                // Subscriptions always open the purchase screen, whether or not the order is new.
                if (orderDatum.getGoodsType() == 3) {
                    // Subscription Purchase Flow
                    LogUtils.d(TAG, "requestGooglePurchase::Subscription");
                    // The result callback is registered under the store's purchase id before
                    // the purchase screen starts, so GooglePaymentFragment can deliver its result
                    // to it.
                    InternalCallbackHelper.registerCallback(PaymentUtils.getPurchaseCallbackId(), new InternalCallback() {
                        @Override
                        public Object callback(Object... objects) {
                            // 2: error, 1: billing error, 3: deferred, otherwise purchased
                            int resultType = (Integer) objects[0];

                            if (resultType == 2) {
                                NcError.Error errorCode = (NcError.Error) objects[1];
                                String message = (String) objects[2];
                                sendErrorCallbackAndLog(callback, metaData.getApiDomain(),
                                        errorCode, "google_purchase_register_callback_error",
                                        null, goodsKey, message, null, metaData);
                                return null;
                            } else if (resultType == 1) {
                                NcPaymentBillingResult billingResult = (NcPaymentBillingResult) objects[1];
                                handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_register_callback_error", goodsKey, metaData);
                                return null;
                            } else if (resultType == 3) {
                                LogUtils.d(TAG, "Subscription " + orderDatum.getGoodsKey() + " is Deferred");
                                OrderDatum resultOrderDatum = (OrderDatum) objects[1];
                                // Status 6 marks a deferred subscription; requestGoogleFinishOrder
                                // returns such an order without acknowledging it.
                                resultOrderDatum.setStatus(6);

                                // The stored payment id is dropped for a deferred purchase, so
                                // restore treats a later purchase of this SKU as having no stored
                                // id.
                                NcPreference.removePaymentId(resultOrderDatum.getGoodsKey());

                                NcJSONObject responseJsonObject = new NcJSONObject();
                                responseJsonObject.put("order_datum", resultOrderDatum.toJsonObject());
                                sendSuccessCallback(metaData.getApiDomain(), callback, responseJsonObject);
                                return null;
                            } else {
                                List<NcPaymentPurchase> purchaseList = (List<NcPaymentPurchase>) objects[1];
                                OrderDatum resultOrderDatum = (OrderDatum) objects[2];

                                // An empty or null purchase list ends this branch without calling
                                // the callback.
                                if (purchaseList != null && purchaseList.size() > 0) {
                                    LogUtils.d(TAG, "resultOrderDatum: " + resultOrderDatum.toString());
                                    LogUtils.d(TAG, "purchaseList: " + purchaseList.get(0).toString());

                                    // With no server payment key or no store order id, the order
                                    // is marked as promo, which sends requestCompleteOrder to the
                                    // promo-complete endpoint.
                                    if (TextUtils.isEmpty(resultOrderDatum.getPaymentKey()) || TextUtils.isEmpty(purchaseList.get(0).getOrderId())) {
                                        resultOrderDatum.setIsPromo(true);
                                    }

                                    // The quantity from the first store purchase is used later to
                                    // multiply the promo payment amount.
                                    resultOrderDatum.setQuantity(purchaseList.get(0).getQuantity());

                                    // Only the first purchase in the list is completed.
                                    requestCompleteOrder(resultOrderDatum, purchaseList.get(0), paymentExtraMap, callback, metaData);
                                }
                            }

                            return null;
                        }
                    });

                    // The fragment gets the order, account and SKU identity, and the metadata
                    // through the Bundle; the result comes back through the registered callback,
                    // not through the Bundle.
                    Bundle args = new Bundle();
                    args.putParcelable("extra_order_datum", orderDatum);
                    args.putString("game_account_id", UserManager.getGameAccountId());
                    args.putString("sku_id", skuDetailsList.get(0).getSku());
                    args.putString("sku_type", skuDetailsList.get(0).getType());
                    args.putSerializable("meta_data", metaData);

                    // Present only when runPurchase's subscription check returned data; empty
                    // strings are passed when the keys are missing.
                    if (subsJsonObject != null) {
                        String oldPurchaseToken = subsJsonObject.optString("old_purchase_token");
                        String changeMode = subsJsonObject.optString("change_mode");
                        args.putString("old_purchase_token", oldPurchaseToken);
                        args.putString("change_mode", changeMode);
                    }

                    // The context must be an Activity, or this cast throws ClassCastException.
                    Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, args);
                } else {
                    // In-app purchase flow
                    if (orderDatum.isNewOrder()) {
                        // New in-app orders open the purchase screen in the same way as
                        // subscriptions, but their result callback has no deferred case.
                        LogUtils.d(TAG, "requestGooglePurchase::isNewOrder then");
                        // A result type of 3 falls into the purchased branch here, since only 2
                        // and 1 are tested.
                        final InternalCallback callbackPurchase = new InternalCallback() {
                            @Override
                            public Object callback(Object... objects) {
                                // 2: error, 1: billing error, otherwise purchased
                                int resultType = (Integer) objects[0];

                                if (resultType == 2) {
                                    NcError.Error errorCode = (NcError.Error) objects[1];
                                    String message = (String) objects[2];
                                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), errorCode, "google_purchase_register_callback_error",
                                            null, goodsKey, message, null, metaData);
                                    return null;
                                } else if (resultType == 1) {
                                    NcPaymentBillingResult billingResult = (NcPaymentBillingResult) objects[1];
                                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_register_callback_error", goodsKey, metaData);
                                    return null;
                                } else {
                                    List<NcPaymentPurchase> purchaseList = (List<NcPaymentPurchase>) objects[1];
                                    OrderDatum resultOrderDatum = (OrderDatum) objects[2];

                                    if (purchaseList != null && purchaseList.size() > 0) {
                                        LogUtils.d(TAG, "resultOrderDatum: " + resultOrderDatum.toString());
                                        LogUtils.d(TAG, "purchaseList: " + purchaseList.get(0).toString());

                                        if (TextUtils.isEmpty(resultOrderDatum.getPaymentKey()) || TextUtils.isEmpty(purchaseList.get(0).getOrderId())) {
                                            resultOrderDatum.setIsPromo(true);
                                        }

                                        resultOrderDatum.setQuantity(purchaseList.get(0).getQuantity());

                                        requestCompleteOrder(resultOrderDatum, purchaseList.get(0), paymentExtraMap, callback, metaData);
                                    }

                                    return null;
                                }
                            }
                        };

                        // New order from createOrder api
                        InternalCallbackHelper.registerCallback(PaymentUtils.getPurchaseCallbackId(), callbackPurchase);

                        Bundle args = new Bundle();
                        args.putParcelable("extra_order_datum", orderDatum);
                        args.putString("game_account_id", UserManager.getGameAccountId());
                        args.putString("sku_id", skuDetailsList.get(0).getSku());
                        args.putString("sku_type", skuDetailsList.get(0).getType());
                        args.putSerializable("meta_data", metaData);
                        Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, args);
                    } else {
                        // Not a new order: nothing is bought again; the matching purchase already
                        // owned in the store is completed on the server.
                        LogUtils.d(TAG, "requestGooglePurchase::isNewOrder else");
                        // Get old order
                        GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.INAPP.getType(), new OnPurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_query_purchases_error", goodsKey, metaData);
                                    return;
                                }

                                NcPaymentPurchase targetPurchase = null;
                                // The first purchase whose SKU equals the order's goods key is
                                // used, and later duplicates are ignored.
                                for (NcPaymentPurchase purchase : purchaseList) {
                                    if (TextUtils.equals(purchase.getSku(), orderDatum.getGoodsKey())) {
                                        targetPurchase = purchase;
                                        break;
                                    }
                                }

                                // No owned purchase for this key is reported as
                                // NOT_EXIST_INCOMPLETED_PAYMENTS.
                                if (targetPurchase == null) {
                                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS,
                                            "google_purchase_query_purchases_target_purchase_is_null_error",
                                            null, goodsKey, billingResult.getDebugMessage(), null, metaData);
                                    return;
                                }

                                // The OrderDatum built from the input JSON is completed as it is,
                                // with no promo check like the one in the purchase-screen path.
                                requestCompleteOrder(orderDatum, targetPurchase, paymentExtraMap, callback, metaData);
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Test variant of requestGooglePurchase. The purchase screen and checks are the same, but a
     * successful store purchase is reported as a billing ERROR and never sent to the server. The
     * purchase is left neither completed nor consumed, so it shows up as an unfinished order.
     */
    private void requestGooglePurchaseForMakeUnfinishedOrder(final Context context,
                                                             final JSONObject orderDatumJsonObject,
                                                             final Map<String, Object> paymentExtraMap,
                                                             final NcCallback callback,
                                                             final MetaData metaData) {

        final OrderDatum orderDatum = OrderDatum.create(orderDatumJsonObject);
        final String goodsKey = orderDatum.getGoodsKey();

        LogUtils.d(TAG, "requestGooglePurchaseForMakeUnfinishedOrder called");

        List<String> goodsKeyList = new ArrayList<>();
        goodsKeyList.add(goodsKey);

        final String skuType = orderDatum.getGoodsType() == 3
                ? SkuType.SUBS.getType() : SkuType.INAPP.getType();

        LogUtils.d(TAG, "SkuType: " + skuType);

        GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(goodsKeyList, skuType, new OnSkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                LogUtils.d(TAG, "requestGooglePurchase::onSkuDetailsResponse callback");
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_query_sku_details_async_error", goodsKey, metaData);
                    return;
                }

                if (!isValidOneSkuDetails(goodsKey, skuDetailsList)) {
                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.INVALID_ITEM_INFO,
                            "google_purchase_query_sku_details_async_error",
                            null, goodsKey, billingResult.getDebugMessage(), null, metaData);
                    return;
                }

                if (orderDatum.getGoodsType() == 3) {
                    // Subscription Purchase Flow
                    LogUtils.d(TAG, "requestGooglePurchase::Subscription");
                    InternalCallbackHelper.registerCallback(PaymentUtils.getPurchaseCallbackId(), new InternalCallback() {
                        @Override
                        public Object callback(Object... objects) {
                            // 2: error, 1: billing error, otherwise the purchase is left unfinished
                            int resultType = (Integer) objects[0];

                            if (resultType == 2) {
                                NcError.Error errorCode = (NcError.Error) objects[1];
                                String message = (String) objects[2];
                                sendErrorCallbackAndLog(callback, metaData.getApiDomain(),
                                        errorCode, "google_purchase_register_callback_error",
                                        null, goodsKey, message, null, metaData);
                            } else if (resultType == 1) {
                                NcPaymentBillingResult billingResult = (NcPaymentBillingResult) objects[1];
                                handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_register_callback_error", goodsKey, metaData);
                            } else {
                                // A synthetic ERROR result sends the success through the normal
                                // error mapping, so the caller receives UNKNOWN with this debug
                                // text.
                                NcPaymentBillingResult.Builder billingResultBuilder = NcPaymentBillingResult.newBuilder();
                                billingResultBuilder.setResponseCode(BillingClient.BillingResponseCode.ERROR);
                                billingResultBuilder.setDebugMessage("This is an unfinished order for TEST!");
                                handleErrorByBillingResponseCode(callback, billingResultBuilder.build(), "google_purchase_register_callback_error", goodsKey, metaData);
                            }

                            return null;
                        }
                    });

                    Bundle args = new Bundle();
                    args.putParcelable("extra_order_datum", orderDatum);
                    args.putString("game_account_id", UserManager.getGameAccountId());
                    args.putString("sku_id", skuDetailsList.get(0).getSku());
                    args.putString("sku_type", skuDetailsList.get(0).getType());
                    args.putSerializable("meta_data", metaData);
                    Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, args);
                } else {
                    // In-app purchase flow
                    if (orderDatum.isNewOrder()) {
                        // Same registration and screen launch as the subscription branch, with the
                        // same synthetic error on success.
                        LogUtils.d(TAG, "requestGooglePurchase::isNewOrder then");
                        // New order from createOrder api
                        InternalCallbackHelper.registerCallback(PaymentUtils.getPurchaseCallbackId(), new InternalCallback() {
                            @Override
                            public Object callback(Object... objects) {
                                // 2: error, 1: billing error, otherwise the purchase is left unfinished
                                int resultType = (Integer) objects[0];

                                if (resultType == 2) {
                                    NcError.Error errorCode = (NcError.Error) objects[1];
                                    String message = (String) objects[2];
                                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), errorCode, "google_purchase_register_callback_error",
                                            null, goodsKey, message, null, metaData);
                                } else if (resultType == 1) {
                                    NcPaymentBillingResult billingResult = (NcPaymentBillingResult) objects[1];
                                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_register_callback_error", goodsKey, metaData);
                                } else {
                                    NcPaymentBillingResult.Builder billingResultBuilder = NcPaymentBillingResult.newBuilder();
                                    billingResultBuilder.setResponseCode(BillingClient.BillingResponseCode.ERROR);
                                    billingResultBuilder.setDebugMessage("This is an unfinished order for TEST!");
                                    handleErrorByBillingResponseCode(callback, billingResultBuilder.build(), "google_purchase_register_callback_error", goodsKey, metaData);
                                }

                                return null;
                            }
                        });


                        Bundle args = new Bundle();
                        args.putParcelable("extra_order_datum", orderDatum);
                        args.putString("game_account_id", UserManager.getGameAccountId());
                        args.putString("sku_id", skuDetailsList.get(0).getSku());
                        args.putString("sku_type", skuDetailsList.get(0).getType());
                        args.putSerializable("meta_data", metaData);
                        Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, args);
                    } else {
                        // Unlike the branches above, an order that is not new is completed on the
                        // server when its store purchase is found.
                        LogUtils.d(TAG, "requestGooglePurchase::isNewOrder else");
                        // Get old order
                        GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.INAPP.getType(), new OnPurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    handleErrorByBillingResponseCode(callback, billingResult, "google_purchase_query_purchases_error", goodsKey, metaData);
                                    return;
                                }

                                NcPaymentPurchase targetPurchase = null;
                                for (NcPaymentPurchase purchase : purchaseList) {
                                    if (TextUtils.equals(purchase.getSku(), orderDatum.getGoodsKey())) {
                                        targetPurchase = purchase;
                                        break;
                                    }
                                }

                                if (targetPurchase == null) {
                                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS,
                                            "google_purchase_query_purchases_target_purchase_is_null_error",
                                            null, goodsKey, billingResult.getDebugMessage(), null, metaData);
                                    return;
                                }

                                // This path finishes the order on the server even in the test
                                // variant.
                                requestCompleteOrder(orderDatum, targetPurchase, paymentExtraMap, callback, metaData);
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Tells the payment server that a store purchase went through. Non-promo orders go to the
     * pay-complete path with the purchase data; promo orders go to the promo-complete endpoint
     * with goods, price and signature data. On success the order gets status 2 and any returned
     * payment key. Some server errors cause the store purchase to be consumed.
     */
    private void requestCompleteOrder(final OrderDatum orderDatum,
                                      final NcPaymentPurchase targetPurchase,
                                      final Map<String, Object> paymentExtraMap,
                                      final NcCallback callback,
                                      final MetaData metaData) {

        // Defined before the request is built because both endpoints below share it.
        BaseHttpRequest.Listener httpRequestListener = new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.i(TAG, "requestPayComplete [response= %s]", response);
                // The key is kept only when non-empty, so an earlier payment key survives a
                // response without one.
                final String pgPaymentKey = response.getData().optString("pg_payment_key");
                if (!pgPaymentKey.isEmpty()) {
                    orderDatum.setPaymentKey(pgPaymentKey);
                }
                // Status 2 is what requestGetUnfinishedOrders and RestoreHandler.parseStatus treat
                // as ready to finish.
                orderDatum.setStatus(2);

                // The parent id is cleared only after the server accepts the completion, so a
                // failed completion keeps the refund link for restore.
                if (targetPurchase != null) {
                    NcPreference.removeParentPaymentId(targetPurchase.getSku());
                }

                NcJSONObject resultJsonObject = new NcJSONObject();
                resultJsonObject.put("order_datum", orderDatum.toJsonObject());
                // Calls the callback directly, without sendSuccessCallback, so the running mark
                // and the billing helper stay as they are for the caller's next step, usually the
                // finish step.
                callback.onCompleted(NcResultBuilder.buildSuccess(resultJsonObject));
                return;
            }

            @Override
            public void onError(final HttpResponse response) {
                // The error is handled only after the session check, which may retry and then
                // reports the final error response.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        JSONObject errorJsonObject = errorResponse.getError();
                        int errorCode = errorJsonObject.optInt("error");
                        LogUtils.d(TAG, "requestCompleteOrder::onError::onCompleted:errorCode %d", errorCode);

                        // Without a store purchase, nothing can be consumed, so the result is
                        // IAB_PURCHASE_FAIL.
                        if (targetPurchase == null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.IAB_PURCHASE_FAIL, "Purchase data not found"));
                            return;
                        }

                        // Codes in NCPAYMENT_PURCHASE_ERROR_LIST lead to consuming the store
                        // purchase; other codes leave it owned, so a later restore can retry.
                        if (NcError.NP.NCPAYMENT_PURCHASE_ERROR_LIST.contains(errorCode)) {
                            LogUtils.d(TAG, "onError::onCompleted:errorCode::consumeAsync %d", errorCode);

                            // NP server error: consume the purchase
                            GoogleBillingClientHelper.get().consumeAsync(targetPurchase.getPurchaseToken(), new OnConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(NcPaymentBillingResult billingResult, String purchaseToken) {
                                    PaymentUtils.sendPaymentLog("purchase_error_finish", orderDatum.getPaymentId(),
                                            orderDatum.getGoodsKey(), billingResult, billingResult.getResponseCode(), metaData);
                                    // The stored payment id is read only for the log line, then
                                    // removed whatever the consume result.
                                    final String removedPaymentId = NcPreference.getPaymentId(orderDatum.getGoodsKey());
                                    NcPreference.removePaymentId(orderDatum.getGoodsKey());
                                    LogUtils.d(TAG, "removed paymentId: %s (goodsKey: %s)", removedPaymentId, orderDatum.getGoodsKey());

                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Consume Success
                                        LogUtils.d(TAG, "requestPurchase : NP Error(%d), " + "Consume(Success, PurchaseData[%s])", errorCode, targetPurchase.getOriginalJson());
                                    } else {
                                        LogUtils.d(TAG, "requestPurchase : NP Error(%d), Consume(Error, Message[%d, %s])", errorCode, billingResult.getResponseCode(), billingResult.getDebugMessage());
                                    }

                                    // The caller gets the server error even when the consume
                                    // succeeded.
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                                }
                            });
                        } else {
                            if (6820 == errorCode) {
                                // Purchase Pending : (Ignore)
                                LogUtils.d(TAG, "requestPurchase: PENDING, NP ErrorCode(%d)", errorCode);
                            }
                            // Other errors, including the ignored pending code, reach the caller
                            // unchanged.
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }
        };

        // Field sets differ by branch: only the promo request carries account, goods and amount
        // fields.
        NcJSONObject requestParam = new NcJSONObject();
        // The non-promo branch reads targetPurchase's JSON without a null check, so it requires a
        // store purchase.
        if (!orderDatum.isPromo()) {
            // Not Promo
            requestParam.put("app_id", NcPlatformSdk.getAppIdInternal());
            requestParam.put("pg_id", NcEnvironment.get().getPgId());
            requestParam.put("payment_id", orderDatum.getPaymentId());

            try {
                JSONObject jsonObject = new JSONObject(targetPurchase.getOriginalJson());

                // isNull is true both for a missing key and for a JSON null. For example, payment
                // id p1 with no payload sends developerPayload as the string {"pid":"p1"}.
                if (jsonObject.isNull("developerPayload")) {
                    JSONObject developer = new JSONObject();
                    developer.put("pid", orderDatum.getPaymentId());
                    jsonObject.put("developerPayload", developer.toString());
                    requestParam.put("purchase_data", jsonObject.toString());
                } else {
                    requestParam.put("purchase_data", targetPurchase.getOriginalJson());
                }
            } catch (JSONException e) {
                // On a parse failure, purchase_data is left out and the request is still sent.
                e.printStackTrace();
            }

            LogUtils.d(TAG, "GOOGLE_PAY_COMPLETE params: " + requestParam.toString());
            // The endpoint path comes from PaymentUtils.getPayCompletePath, not from a constant
            // here.
            CommonPaymentApiManager.get().requestPayComplete(requestParam, httpRequestListener, PaymentUtils.getPayCompletePath(), metaData);
        } else {
            // Promo
            requestParam.put("pg_id", NcEnvironment.get().getPgId());
            requestParam.put("game_account_id", NcPreference.getGameAccountId());
            requestParam.put("pg_account_key", NcPreference.getGameAccountId());
            requestParam.put("pg_goods_key", orderDatum.getGoodsKey());
            requestParam.put("pg_goods_name", orderDatum.getGoodsName());
            requestParam.put("pg_goods_price", orderDatum.getPaymentAmount());
            requestParam.put("currency_code", orderDatum.getCurrencyCode());
            // The total is price times quantity in micros: 1,990,000 × 3 gives 5,970,000.
            requestParam.put("payment_amount", orderDatum.getPaymentAmount() * orderDatum.getQuantity());
            // Promo completions are always sent as goods type 1, whatever type the order carries.
            requestParam.put("pg_goods_type", 1);

            // Signature and original JSON are sent only when a store purchase exists.
            if (targetPurchase != null) {
                NcJSONObject paymentData = new NcJSONObject();
                paymentData.put("data_signature", targetPurchase.getSignature());
                paymentData.put("purchase_data", targetPurchase.getOriginalJson());
                requestParam.put("payment_data", paymentData);
            }

            if (paymentExtraMap != null) {
                Set<String> keySet = paymentExtraMap.keySet();
                for (final String key : keySet) {
                    requestParam.put(key, paymentExtraMap.get(key));
                }
            }

            // Both branches report through httpRequestListener, so success and error handling are
            // the same.
            GooglePaymentApiManager.get().requestPayPromoComplete(requestParam, httpRequestListener, metaData);
        }
    }

    /**
     * Finishes an order in the store. After connecting, it finds the owned purchase for the goods
     * key, removes the stored payment id, then acknowledges subscriptions or consumes in-app items
     * and returns the order with status 4. It starts the billing service itself, so it works after
     * an earlier flow destroyed the helper.
     */
    private void requestGoogleFinishOrder(final OrderDatum orderDatum,
                                          final NcCallback callback,
                                          final MetaData metaData) {
        LogUtils.d(TAG, "requestGoogleFinishOrder called");

        GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
            @Override
            public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult,
                            "google_finish_order_start_billing_client_service_error",
                            orderDatum.getGoodsKey(), orderDatum.getPaymentId(), metaData);
                    return;
                }

                String skuType;
                // Subscription orders in status 6, set for deferred purchases, come back unchanged
                // without any store query.
                if (orderDatum.getGoodsType() == 3) {
                    skuType = SkuType.SUBS.getType();

                    // Goods types other than 3 are handled as in-app and consumed.
                    if (orderDatum.getStatus() == 6) {
                        // send orderDatum
                        callback.onCompleted(NcResultBuilder.buildSuccess((JSONObject) orderDatum.toJsonObject()));
                        return;
                    }
                } else {
                    skuType = SkuType.INAPP.getType();
                }

                // Only purchases of the order's own type are searched.
                GoogleBillingClientHelper.get().queryPurchasesAsync(skuType, new OnPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult,
                                    "google_finish_order_query_purchases_error",
                                    orderDatum.getGoodsKey(), orderDatum.getPaymentId(), metaData);
                            return;
                        }

                        NcPaymentPurchase targetPurchase = null;
                        // Stops at the first SKU match; each candidate is logged before the
                        // comparison.
                        for (NcPaymentPurchase purchaseResult : purchaseList) {
                            LogUtils.d(TAG, "purchaseResult: " + purchaseResult.toString() + " || goodsKey:" + orderDatum.getGoodsKey());

                            if (TextUtils.equals(purchaseResult.getSku(), orderDatum.getGoodsKey())) {
                                targetPurchase = purchaseResult;
                                break;
                            }
                        }

                        if (targetPurchase == null) {
                            // Unlike the other failures in this method, this one goes through
                            // sendCallback, so it may also clear the running mark and destroy the
                            // billing helper.
                            sendCallback(metaData.getApiDomain(), callback, NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS, "Purchased item doesn't exist"));
                            return;
                        }

                        LogUtils.d(TAG, "targetPurchase: " + targetPurchase);

                        // Removed before the acknowledge or consume result is known; the value
                        // read here is used only for logging.
                        final String paymentId = NcPreference.getPaymentId(targetPurchase.getSku());
                        NcPreference.removePaymentId(targetPurchase.getSku());

                        LogUtils.d(TAG, "paymentId: %s", paymentId);

                        // Subscriptions must be acknowledged rather than consumed so that the user
                        // keeps them.
                        if (orderDatum.getGoodsType() == 3) {
                            GoogleBillingClientHelper.get().acknowledge(targetPurchase.getPurchaseToken(), new OnAcknowledgeResponseListener() {
                                @Override
                                public void onAcknowledgeResponse(NcPaymentBillingResult billingResult) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        handleErrorByBillingResponseCode(callback, billingResult,
                                                "google_finish_order_acknowledge_error",
                                                orderDatum.getGoodsKey(), orderDatum.getPaymentId(), metaData);
                                        return;
                                    }

                                    PaymentUtils.sendPaymentLog("finish", orderDatum.getPaymentId(),
                                            orderDatum.getGoodsKey(), billingResult, billingResult.getResponseCode(), metaData);

                                    // Status 4 is one that RestoreHandler.parseStatus treats as
                                    // finished, so a finished order is skipped on a later restore.
                                    orderDatum.setStatus(4);
                                    callback.onCompleted(NcResultBuilder.buildSuccess((JSONObject) orderDatum.toJsonObject()));
                                }
                            });
                        } else {
                            // Consuming removes ownership, so the same in-app item can be bought
                            // again.
                            GoogleBillingClientHelper.get().consumeAsync(targetPurchase.getPurchaseToken(), new OnConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(NcPaymentBillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        handleErrorByBillingResponseCode(callback, billingResult,
                                                "google_finish_order_consume_async_error",
                                                orderDatum.getGoodsKey(), orderDatum.getPaymentId(), metaData);
                                        return;
                                    }

                                    PaymentUtils.sendPaymentLog("finish", orderDatum.getPaymentId(),
                                            orderDatum.getGoodsKey(), billingResult, billingResult.getResponseCode(), metaData);

                                    orderDatum.setStatus(4);
                                    callback.onCompleted(NcResultBuilder.buildSuccess((JSONObject) orderDatum.toJsonObject()));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether a subscription purchase may go ahead. In-app type 1 passes at once
     * with no data. Otherwise all subscription purchase tokens on the device are sent. A
     * result_code of 0 maps fail_reason to an error, 2 or 3 need a matching old token, and other
     * codes succeed with the server data under subscription_data.
     */
    private void requestCheckSubscription(final String goodsKey,
                                          final int goodsType,
                                          final NcCallback callback,
                                          final MetaData metaData) {
        // Only type 1 skips the check; any other type, not just 3, queries subscriptions.
        if (goodsType == 1) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
            return;
        }

        // A user with no subscriptions sends an empty token list.
        GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.SUBS.getType(), new OnPurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult, "check_subscription_query_purchases_error", metaData);
                    return;
                }

                // Kept for the old-token match below.
                List<String> purchaseTokenList = new ArrayList<>();
                for (NcPaymentPurchase purchase : purchaseList) {
                    purchaseTokenList.add(purchase.getPurchaseToken());
                }

                CommonPaymentApiManager.get().checkSubscription(goodsKey, purchaseTokenList, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // A null callback or an error inside a normal response ends here with no
                        // report.
                        if (callback == null || response.hasError()) {
                            return;
                        }

                        try {
                            // getInt throws JSONException when result_code or fail_reason is
                            // missing; the catch below reports INVALID_JSON_DATA.
                            int result_code = response.getData().getInt("result_code");

                            if (result_code == 0) {
                                // fail_reason
                                int fail_reason = response.getData().getInt("fail_reason");
                                NcError.Error errorCode;

                                // For example, fail_reason 2 gives SUBS_PURCHASE_SAME_SUBS, and
                                // any value outside 1 to 8 gives SUBS_EXTRA_ERROR.
                                switch (fail_reason) {
                                    case 1:
                                        errorCode = NcError.Error.SUBS_PURCHASE_AT_DIFF_STORE;
                                        break;
                                    case 2:
                                        errorCode = NcError.Error.SUBS_PURCHASE_SAME_SUBS;
                                        break;
                                    case 3:
                                        errorCode = NcError.Error.SUBS_DIFF_GAME_ACCOUNT_PURCHASED_SAME_SUBS;
                                        break;
                                    case 4:
                                        errorCode = NcError.Error.SUBS_DIFF_GAME_ACCOUNT_PURCHASED_GROUP_SUBS;
                                        break;
                                    case 5:
                                        errorCode = NcError.Error.SUBS_INVALID_PURCHASE_TOKEN;
                                        break;
                                    case 6:
                                        errorCode = NcError.Error.SUBS_PG_NOT_OWN_PURCHASE_TOKEN;
                                        break;
                                    case 7:
                                        errorCode = NcError.Error.SUBS_GROUP_CONTAINS_ACCOUNT_HOLD;
                                        break;
                                    case 8:
                                        errorCode = NcError.Error.SUBS_PROMOTION_REFUND_ABUSED;
                                        break;
                                    default:
                                        errorCode = NcError.Error.SUBS_EXTRA_ERROR;
                                        break;
                                }

                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorCode));
                            } else if (result_code == 2
                                    || result_code == 3) {
                                String oldPurchaseToken = response.getData().optString("old_purchase_token");
                                // The server's old token must be one this device holds; for
                                // example, a token from another device is refused with the server
                                // data attached.
                                if (!purchaseTokenList.contains(oldPurchaseToken)) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                            NcError.Error.INVALID_JSON_DATA.getErrorCode(),
                                            "old_purchase_token doesn't match", response.getData()));
                                    return;
                                }

                                NcJSONObject responseJsonObject = new NcJSONObject();
                                responseJsonObject.put("subscription_data", response.getData());
                                callback.onCompleted(NcResultBuilder.buildSuccess(responseJsonObject));
                            } else {
                                // Other codes, for example 1, pass the server data on without a
                                // token check.
                                NcJSONObject responseJsonObject = new NcJSONObject();
                                responseJsonObject.put("subscription_data", response.getData());
                                callback.onCompleted(NcResultBuilder.buildSuccess(responseJsonObject));
                            }
                        } catch (JSONException e) {
                            // Parse failures become INVALID_JSON_DATA with the exception message.
                            LogUtils.e(TAG, "JSONException : ", e);
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA.getErrorCode(), e.getMessage()));
                        }
                    }

                    @Override
                    public void onError(final HttpResponse response) {
                        // The session check may retry before reporting the final error; the null
                        // test keeps a missing callback from throwing.
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }
                            }
                        }, metaData);
                    }
                }, metaData);
            }
        });
    }

    /**
     * Buys with runPurchase as in-app type 1 with no extras; only the goods key is taken from the
     * order datum.
     */
    @Override
    void purchase(Context context, OrderDatum orderDatum, NcCallback callback, MetaData metaData) {
        runPurchase(context, orderDatum.getGoodsKey(), 1, null, callback, metaData);
    }

    /**
     * Restores unfinished orders: connect, collect owned in-app purchases and unacknowledged
     * subscriptions, ask the server about them, then process each order in turn. With refundOnly
     * set, any order that is not a refund aborts the whole restore before any order is processed.
     */
    void runRestore(final boolean refundOnly, final Map<String, Object> paymentExtraMap, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
            return;
        }

        PaymentUtils.startPaymentRunning(metaData.getApiDomain());

        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "restore_start_billing_client_service_error", metaData);
                            return;
                        }

                        nextOperator.perform();
                    }
                });
            }
        };

        // The two store queries are nested so the combined list is complete before the server is
        // asked.
        Operator queryAsyncOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.INAPP.getType(), new OnPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, final List<NcPaymentPurchase> purchaseList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "restore_query_purchases_error", metaData);
                            return;
                        }

                        // Maps each SKU to its type, so requestGetUnfinishedOrders can split the
                        // SKU detail queries.
                        Map<String, String> goodsKeyTypeMap = new HashMap<>();
                        for (NcPaymentPurchase purchase : purchaseList) {
                            goodsKeyTypeMap.put(purchase.getSku(), SkuType.INAPP.getType());
                        }

                        // Captures purchaseList from the outer answer and appends to it.
                        GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.SUBS.getType(), new OnPurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList2) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    handleErrorByBillingResponseCode(callback, billingResult, "restore_query_purchases_error", metaData);
                                    return;
                                }

                                for (NcPaymentPurchase purchase : purchaseList2) {
                                    // Acknowledged subscriptions are already finished and are left
                                    // out.
                                    if (!purchase.isAcknowledged()) {
                                        goodsKeyTypeMap.put(purchase.getSku(), SkuType.SUBS.getType());
                                        // Adds to the in-app list object itself, so the combined
                                        // list keeps in-app purchases first and subscriptions
                                        // after them.
                                        purchaseList.add(purchase);
                                    }
                                }

                                // The server check can also consume or acknowledge purchases it
                                // reports as failed, before order_data comes back.
                                requestGetUnfinishedOrders(goodsKeyTypeMap, purchaseList, new NcCallback() {
                                    @Override
                                    public void onCompleted(NcResult result) {
                                        if (result.hasError()) {
                                            sendCallback(metaData.getApiDomain(), callback, result);
                                            return;
                                        }

                                        JSONObject data = result.getData();

                                        // Missing data stops the chain without a callback; a
                                        // missing order_data array reaches the next step as null.
                                        if (data != null) {
                                            JSONArray orderDataArray = data.optJSONArray("order_data");
                                            nextOperator.perform(orderDataArray);
                                        }
                                    }
                                }, metaData);
                            }
                        });
                    }
                });
            }
        };

        // Validates every order before any is processed, so refundOnly aborts without partial
        // work.
        Operator completeOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONArray unfinishedOrdersArray = (JSONArray) objects[0];

                try {
                    // get throws JSONException when an entry cannot be read, which ends the
                    // restore with EXIST_UNFINISHED_ORDER_DATA.
                    for (int i = 0; i < unfinishedOrdersArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) unfinishedOrdersArray.get(i);
                        OrderDatum orderDatum = OrderDatum.create(jsonObject);
                        // A null OrderDatum passes this check and goes on to RestoreHandler.
                        if (refundOnly && orderDatum != null && !orderDatum.isRefund()) {
                            if (callback != null) {
                                sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.EXIST_UNFINISHED_ORDER_DATA,
                                        "restore_request_restore_error",
                                        null, null, "All isRefund in OrderDatum must be true.", null, metaData);
                            }
                            return;
                        }
                    }
                } catch (JSONException e) {
                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.EXIST_UNFINISHED_ORDER_DATA,
                            "restore_request_restore_json_exception",
                            null, null, e.getMessage(), null, metaData);
                    return;
                }

                LogUtils.d(TAG, "runRestore::unfinishedOrdersArray: " + unfinishedOrdersArray.toString());

                // Orders are handled one after another; the callback fires once, after the last
                // order.
                RestoreHandler handler = new RestoreHandler(unfinishedOrdersArray, paymentExtraMap, metaData);
                handler.process(new InternalCallback() {
                    @Override
                    public Object callback(Object... objects) {
                        JSONArray completedOrdersArray = (JSONArray) objects[0];
                        JSONArray failedOrdersArray = (JSONArray) objects[1];

                        // Always a success result; per-order failures are listed under fail, not
                        // reported as an error.
                        NcJSONObject callbackData = new NcJSONObject();
                        callbackData.put("success", completedOrdersArray);
                        callbackData.put("fail", failedOrdersArray);
                        sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                        return null;
                    }
                });
            }
        };

        startConnect.setNext(queryAsyncOperator)
                .setNext(completeOperator);

        startConnect.perform();
    }

    /**
     * Restore for refund orders only: in-app purchases only, no extras, and every unfinished order
     * must carry the refund mark. It does not check or set the running mark.
     */
    void runRestoreForRefund(final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }

        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "restore_for_refund_start_billing_client_service_error", metaData);
                            return;
                        }

                        nextOperator.perform();
                    }
                });
            }
        };

        // Subscriptions are not queried here, so only in-app orders can be restored this way.
        Operator queryOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.INAPP.getType(), new OnPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "restore_for_refund_query_purchases_error", metaData);
                            return;
                        }

                        Map<String, String> goodsKeyTypeMap = new HashMap<>();
                        for (NcPaymentPurchase purchase : purchaseList) {
                            goodsKeyTypeMap.put(purchase.getSku(), SkuType.INAPP.getType());
                        }

                        requestGetUnfinishedOrders(goodsKeyTypeMap, purchaseList, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    sendCallback(metaData.getApiDomain(), callback, result);
                                    return;
                                }

                                JSONObject data = result.getData();

                                if (data != null) {
                                    JSONArray unfinishedOrdersArray = data.optJSONArray("order_data");
                                    nextOperator.perform(unfinishedOrdersArray);
                                }
                            }
                        }, metaData);
                    }
                });
            }
        };
        // Same all-or-nothing refund check as runRestore with refundOnly, with its own log tags.
        Operator restoreOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONArray unfinishedOrdersArray = (JSONArray) objects[0];

                try {
                    for (int i = 0; i < unfinishedOrdersArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) unfinishedOrdersArray.get(i);
                        OrderDatum orderDatum = OrderDatum.create(jsonObject);
                        // A single non-refund order rejects the whole list.
                        if (orderDatum != null && !orderDatum.isRefund()) {
                            if (callback != null) {
                                sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.EXIST_UNFINISHED_ORDER_DATA,
                                        "restore_for_refund_request_restore_error",
                                        null, null, "All isRefund in OrderDatum must be true.", null, metaData);
                            }
                            return;
                        }
                    }
                } catch (JSONException e) {
                    sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.EXIST_UNFINISHED_ORDER_DATA,
                            "restore_for_refund_request_restore_json_exception",
                            null, null, e.getMessage(), null, metaData);
                    return;
                }

                // Passes null extras, so promo completions carry only the fixed fields.
                RestoreHandler handler = new RestoreHandler(unfinishedOrdersArray, null, metaData);
                handler.process(new InternalCallback() {
                    @Override
                    public Object callback(Object... objects) {
                        JSONArray completedOrdersArray = (JSONArray) objects[0];
                        JSONArray failedOrdersArray = (JSONArray) objects[1];

                        NcJSONObject callbackData = new NcJSONObject();
                        callbackData.put("success", completedOrdersArray);
                        callbackData.put("fail", failedOrdersArray);
                        sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                        return null;
                    }
                });
            }
        };

        startConnect.setNext(queryOperator)
                .setNext(restoreOperator);

        startConnect.perform();
    }

    /**
     * Turns owned store purchases into unfinished OrderDatum JSON. It fetches SKU details per
     * type, builds promo orders at once for purchases with no stored payment id, and asks the
     * server for payment info on the rest in one queued batch. Orders the server rejects with
     * certain codes are consumed or acknowledged before the array is reported.
     */
    private void requestGetUnfinishedOrders(final Map<String, String> goodsKeyTypeMap,
                                            final List<NcPaymentPurchase> purchaseList,
                                            final NcCallback callback,
                                            final MetaData metaData) {
        // Filled from several async callbacks, which run one after another through the nested
        // callbacks and the executor's completion.
        final JSONArray unfinishedOrderData = new JSONArray();
        final Map<String, NcPaymentPurchase> normalPaymentMap = new HashMap<>();
        final List<ErrorPayment> errorPaymentList = new ArrayList<>();
        final List<String> inAppGoodsKeyList = new ArrayList<>();
        final List<String> subsGoodsKeyList = new ArrayList<>();

        // SKUs whose type is missing from the map are not queried, which leaves the detail list
        // shorter.
        for (NcPaymentPurchase purchase : purchaseList) {
            String skuType = goodsKeyTypeMap.get(purchase.getSku());

            if (TextUtils.equals(skuType, SkuType.INAPP.getType())) {
                inAppGoodsKeyList.add(purchase.getSku());
            } else if (TextUtils.equals(skuType, SkuType.SUBS.getType())) {
                subsGoodsKeyList.add(purchase.getSku());
            }
        }

        final List<NcPaymentSkuDetails> skuDetailsAllList = new ArrayList<>();

        // The subscription query runs only after the in-app answer, so the combined list holds
        // in-app details before subscription details.
        GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(inAppGoodsKeyList, SkuType.INAPP.getType(), new OnSkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult,
                            "get_unfinished_orders_query_inapp_sku_details_async_error", metaData);
                    return;
                }

                if (skuDetailsList != null) {
                    skuDetailsAllList.addAll(skuDetailsList);
                }

                // An error here drops the in-app details already collected and ends the flow.
                GoogleBillingClientHelper.get().querySkuDetailsAsyncWithType(subsGoodsKeyList, SkuType.SUBS.getType(), new OnSkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult,
                                    "get_unfinished_orders_query_subs_sku_details_async_error", metaData);
                            return;
                        }

                        if (skuDetailsList != null) {
                            skuDetailsAllList.addAll(skuDetailsList);
                        }

                        // The payment-info requests are collected first and then run together with
                        // execute.
                        HttpRequestTaskQueueExecutor executor = new HttpRequestTaskQueueExecutor();

                        // Pairs the purchase and the detail entry at the same index, so the detail
                        // list must match purchaseList in length and order.
                        for (int i = 0; i < purchaseList.size(); i++) {
                            NcPaymentPurchase purchase = purchaseList.get(i);
                            NcPaymentSkuDetails skuDetails = skuDetailsAllList.get(i);
                            final String paymentId = NcPreference.getPaymentId(purchase.getSku());

                            // The goods type comes from the store detail: subscriptions become 3
                            // and everything else 1.
                            int goodsType = TextUtils.equals(skuDetails.getType(), SkuType.SUBS.getType())
                                    ? 3 : 1;

                            if (TextUtils.isEmpty(paymentId)) {
                                // No stored payment id: treated as promo
                                OrderDatum orderDatum = new OrderDatum();
                                orderDatum.setGoodsKey(skuDetails.getSku());
                                orderDatum.setGoodsType(goodsType);
                                orderDatum.setGoodsName(skuDetails.getTitle());
                                orderDatum.setPaymentAmount(skuDetails.getPriceAmountMicros());
                                orderDatum.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                                orderDatum.setIsNewOrder(false);
                                // Status 5 is one that RestoreHandler.parseStatus sends to
                                // purchase-and-finish, and the promo flag routes completion to the
                                // promo endpoint.
                                orderDatum.setStatus(5);
                                orderDatum.setIsPromo(true);
                                unfinishedOrderData.put(orderDatum.toJsonObject());
                            } else {
                                // Only purchases with a stored payment id are looked up on the
                                // server.
                                NcJSONObject requestParam = new NcJSONObject();
                                requestParam.put("payment_id", paymentId);
                                requestParam.put("pg_id", NcEnvironment.get().getPgId());
                                requestParam.put("game_account_id", NcPreference.getGameAccountId());

                                // getParams returns the requestParam given to the task.
                                executor.add(new HttpRequestTask(requestParam) {
                                    @Override
                                    protected void process(BaseHttpRequest.Listener listener) {
                                        CommonPaymentApiManager.get().getPaymentInfo(getParams(), listener, metaData);
                                    }
                                });
                                // Keyed by payment id so responses and failures can be matched
                                // back to their store purchase.
                                normalPaymentMap.put(paymentId, purchase);
                            }
                        }

                        // The listener receives the response list once all queued requests are
                        // done; with nothing queued, the list holds no responses.
                        executor.execute(new HttpRequestTaskQueueExecutor.OnCompleteListener() {

                            @Override
                            public void onComplete(List<HttpResponse> responseList) {
                                for (HttpResponse response : responseList) {
                                    // Null entries are skipped and add nothing to the result.
                                    if (response == null) {
                                        continue;
                                    }

                                    if (!response.hasError()) {
                                        NcJSONObject requestParam = response.getData();
                                        String goodsKey = requestParam.optString("pg_goods_key");

                                        NcPaymentPurchase targetPurchase = null;
                                        // The purchase is matched by the goods key the server
                                        // returns, taking the first match.
                                        for (NcPaymentPurchase purchase : purchaseList) {
                                            if (TextUtils.equals(purchase.getSku(), goodsKey)) {
                                                targetPurchase = purchase;
                                                break;
                                            }
                                        }

                                        // A server answer for a key that no owned purchase has is
                                        // dropped.
                                        if (targetPurchase == null) {
                                            continue;
                                        }

                                        final String paymentId = requestParam.optString("payment_id");
                                        OrderDatum orderDatum = new OrderDatum();
                                        orderDatum.setPaymentId(paymentId);
                                        orderDatum.setPaymentKey(targetPurchase.getOrderId());
                                        orderDatum.setGoodsKey(goodsKey);
                                        orderDatum.setGoodsType(requestParam.optInt("pg_goods_type"));
                                        orderDatum.setGoodsName(requestParam.optString("pg_goods_name"));
                                        orderDatum.setPaymentAmount(requestParam.optLong("payment_amount"));
                                        orderDatum.setCurrencyCode(requestParam.optString("currency_code"));
                                        orderDatum.setIsNewOrder(false);

                                        // Purchase state 1 with delivery_status missing, 1 or 4
                                        // gives status 1; with 5 the status stays -1; with any
                                        // other value it gives 2. State 2 gives 4, and any other
                                        // state leaves -1. RestoreHandler then purchases for 1,
                                        // finishes for -1 and 2, and skips 4.
                                        int paymentStatus = -1;
                                        int deliveryStatus = requestParam.optInt("delivery_status", -1);
                                        if (targetPurchase.getPurchaseState() == 1) {
                                            if (deliveryStatus == -1
                                                    || deliveryStatus == 1
                                                    || deliveryStatus == 4) {
                                                paymentStatus = 1;
                                            } else if (deliveryStatus != 5) {
                                                paymentStatus = 2;
                                            }
                                        } else if (targetPurchase.getPurchaseState() == 2) {
                                            paymentStatus = 4;
                                        }

                                        orderDatum.setStatus(paymentStatus);
                                        orderDatum.setIsPromo(false);

                                        // An order is marked as a refund only when a parent id is
                                        // stored for its SKU and its status is 1 or 2.
                                        if (!TextUtils.isEmpty(NcPreference.getParentPaymentId(normalPaymentMap.get(paymentId).getSku()))
                                                && (paymentStatus == 1 || paymentStatus == 2)) {
                                            orderDatum.setParentPaymentId(NcPreference.getParentPaymentId(normalPaymentMap.get(paymentId).getSku()));
                                            orderDatum.setIsRefund(true);
                                        }

                                        // Quantity is taken from the purchase mapped by the
                                        // response's payment id.
                                        orderDatum.setQuantity(normalPaymentMap.get(paymentId).getQuantity());

                                        LogUtils.d(TAG, "requestGetUnfinishedOrders::orderDatum: " + orderDatum.toString());
                                        unfinishedOrderData.put(orderDatum.toJsonObject());
                                    } else {
                                        // Failed responses are not added to the order array; only
                                        // the three codes below lead to a consume or acknowledge.
                                        JSONObject errorJsonObject = response.getError();
                                        int npErrorCode = errorJsonObject.optInt("error");

                                        // Only these server codes are collected; any other failure
                                        // is ignored.
                                        if (npErrorCode == 6801
                                                || npErrorCode == 6805
                                                || npErrorCode == 6800) {

                                            // The failed response is matched back to its purchase
                                            // through the payment_id query parameter of the
                                            // request URL.
                                            String url = response.getRequest().getUrl();
                                            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
                                            final String failPaymentId = urlQuerySanitizer.getValue("payment_id");

                                            // Ids that are empty or not in the map are skipped.
                                            if (!TextUtils.isEmpty(failPaymentId)
                                                    && normalPaymentMap.get(failPaymentId) != null) {
                                                errorPaymentList.add(new ErrorPayment(normalPaymentMap.get(failPaymentId), npErrorCode));
                                            }
                                        }
                                    }
                                }

                                // Runs the consumes one at a time and only then reports the
                                // collected order data.
                                consumeItemForUnfinishedOrders(goodsKeyTypeMap, callback, errorPaymentList, unfinishedOrderData, metaData);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Creates a server order without setting the running mark; requestCreateOrder reports through
     * the callback.
     */
    @Override
    void createOrder(final String goodsKey, final int goodsType, final String parentPaymentId, final Map<String, Object> paymentExtraMap, final NcCallback callback, MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }
        requestCreateOrder(goodsKey, goodsType, parentPaymentId, paymentExtraMap, callback, metaData);
    }

    /**
     * Finishes a given order without setting the running mark.
     */
    @Override
    void finishOrder(OrderDatum orderDatum, NcCallback callback, MetaData metaData) {
        LogUtils.d(TAG, "finishOrder called.");

        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }
        requestGoogleFinishOrder(orderDatum, callback, metaData);
    }

    /**
     * Lists unfinished in-app orders and wraps them under order_datum. Subscriptions are not
     * queried here.
     */
    @Override
    void getUnfinishedOrders(NcCallback callback, MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }
        GoogleBillingClientHelper.get().queryPurchasesAsync(SkuType.INAPP.getType(), new OnPurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleErrorByBillingResponseCode(callback, billingResult, "get_unfinished_orders_query_purchases_error", metaData);
                    return;
                }

                Map<String, String> goodsKeyTypeMap = new HashMap<>();
                for (NcPaymentPurchase purchase : purchaseList) {
                    goodsKeyTypeMap.put(purchase.getSku(), SkuType.INAPP.getType());
                }
                requestGetUnfinishedOrders(goodsKeyTypeMap, purchaseList, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        if (result.getData() != null) {
                            NcJSONObject callbackData = new NcJSONObject();
                            // result.getData() holds the unfinished order data built by
                            // PaymentUtils, placed here under order_datum.
                            callbackData.put("order_datum", result.getData());
                            sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                        }
                    }
                }, metaData);
            }
        });
    }

    /**
     * Pairs a store purchase with the server error code that rejected its payment id, for
     * consumeItemForUnfinishedOrders.
     */
    class ErrorPayment {
        private final NcPaymentPurchase purchase;
        private final int npErrorCode;

        ErrorPayment(final NcPaymentPurchase purchase, final int npErrorCode) {
            this.purchase = purchase;
            this.npErrorCode = npErrorCode;
        }

        public NcPaymentPurchase getPurchase() {
            return purchase;
        }

        public int getNpErrorCode() {
            return npErrorCode;
        }
    }

    /**
     * Works through the error list one item at a time: it takes the first entry off, consumes
     * in-app purchases or acknowledges others, logs, and calls itself again. When the list is
     * empty, it reports the unfinished order data. A store failure stops the sequence with an
     * error, and the entries not yet handled are left in the list.
     */
    private void consumeItemForUnfinishedOrders(final Map<String, String> goodsKeyTypeMap,
                                                final NcCallback callback,
                                                final List<ErrorPayment> errorPaymentList,
                                                final JSONArray unfinishedOrderDataArray,
                                                final MetaData metaData) {
        // The list is emptied with remove(0), so the caller's list is changed.
        if (errorPaymentList.size() > 0) {
            // Item Consume
            final ErrorPayment errorPayment = errorPaymentList.remove(0);
            final NcPaymentPurchase purchase = errorPayment.getPurchase();
            final int npErrorCode = errorPayment.getNpErrorCode();
            // The payment id for the log comes from the purchase's developer payload, not from
            // NcPreference.
            final String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(purchase.getDeveloperPayload());
            final String goodsKey = purchase.getSku();

            LogUtils.d(TAG, "notMatchedPaymentIdList paymentId=%s, goodsKey=%s", paymentId, goodsKey);

            // Types are looked up in goodsKeyTypeMap; a SKU that is missing or of subscription
            // type is acknowledged.
            if (TextUtils.equals(goodsKeyTypeMap.get(goodsKey), SkuType.INAPP.getType())) {
                GoogleBillingClientHelper.get().consumeAsync(purchase.getPurchaseToken(), new OnConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(NcPaymentBillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult,
                                    "consume_item_for_unfinished_orders_consume_async_error", metaData);
                            return;
                        }

                        // Code 0 gets the abnormal-finish tag; any other code gets the
                        // error-finish tag.
                        PaymentUtils.sendPaymentLog(npErrorCode == 0 ? "unfinished_order_abnormal_finish" : "unfinished_orders_error_finish",
                                paymentId, goodsKey, billingResult, npErrorCode, metaData);
                        // Runs only after a successful consume, so the items are handled strictly
                        // one after another.
                        consumeItemForUnfinishedOrders(goodsKeyTypeMap, callback, errorPaymentList, unfinishedOrderDataArray, metaData);
                    }
                });
            } else {
                GoogleBillingClientHelper.get().acknowledge(purchase.getPurchaseToken(), new OnAcknowledgeResponseListener() {
                    @Override
                    public void onAcknowledgeResponse(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult,
                                    "consume_item_for_unfinished_orders_consume_async_error", metaData);
                            return;
                        }

                        PaymentUtils.sendPaymentLog(npErrorCode == 0 ? "unfinished_order_abnormal_finish" : "unfinished_orders_error_finish",
                                paymentId, goodsKey, billingResult, npErrorCode, metaData);
                        consumeItemForUnfinishedOrders(goodsKeyTypeMap, callback, errorPaymentList, unfinishedOrderDataArray, metaData);
                    }
                });
            }
        } else {
            LogUtils.d(TAG, "consumeItemForUnfinishedOrders::unfinishedOrderData: " + unfinishedOrderDataArray.toString());
            // Reports the orders built so far; consumed or acknowledged purchases are not removed
            // from the array.
            PaymentUtils.sendUnfinishedOrderDataWithNcCallback(callback, unfinishedOrderDataArray);
        }
    }

    /**
     * Processes unfinished orders one at a time, picking purchase-and-finish, finish only, or skip
     * from each status. It gathers per-order success and failure arrays and passes both to the
     * callback given to process.
     */
    class RestoreHandler {

        /**
         * Internal action codes returned by parseStatus, separate from the OrderDatum status
         * values.
         */
        private static final int STATUS_FINISHED = 3;
        private static final int STATUS_TO_FINISH = 2;
        private static final int STATUS_TO_PURCHASE = 1;

        /**
         * Filled as orders end; failures hold the goods key and a built error object.
         */
        private JSONArray mCompletedOrders;
        private JSONArray mFailedOrders;
        private List<OrderDatum> mUnfinishedOrderDataList;
        private InternalCallback mCallback;
        private Map<String, Object> mExtraData;
        private MetaData mMetaData;

        /**
         * Converts the array at build time; entries that fail to parse are printed and skipped.
         */
        public RestoreHandler(final JSONArray unfinishedOrdersArray, final Map<String, Object> paymentExtraMap, final MetaData metaData) {
            mExtraData = paymentExtraMap;
            mMetaData = metaData;
            mUnfinishedOrderDataList = new ArrayList<>();
            mCompletedOrders = new JSONArray();
            mFailedOrders = new JSONArray();

            for (int i = 0; i < unfinishedOrdersArray.length(); i++) {
                // The try sits inside the loop, so one bad entry does not stop the others.
                try {
                    JSONObject jsonObject = (JSONObject) unfinishedOrdersArray.get(i);
                    mUnfinishedOrderDataList.add(OrderDatum.create(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Must be called once; the callback is stored and invoked when the list runs out.
         */
        public void process(final InternalCallback callback) {
            mCallback = callback;
            restore();
        }

        /**
         * Reads the numeric error code and message from an error JSON; missing fields become 0 and
         * an empty string.
         */
        private void onFail(final String goodsKey, final JSONObject error) {
            onFail(goodsKey, error.optInt("error"), error.optString("message"));
        }

        /**
         * Records the failure; the caller must still invoke its step callback for the loop to go
         * on.
         */
        private void onFail(final String goodsKey, final int error, final String message) {
            NcJSONObject failedData = new NcJSONObject();
            failedData.put("pg_goods_key", goodsKey);
            failedData.put("error", NcJSONObject.buildError(mMetaData.getApiDomain(), error, message));
            mFailedOrders.put(failedData);
        }

        private void onComplete(final JSONObject item) {
            mCompletedOrders.put(item);
        }

        /**
         * Completes an owned store purchase on the server, then finishes it in the store. Every
         * ending path invokes the step callback, so restore moves on to the next order.
         */
        private void purchaseAndFinishOrder(final OrderDatum orderDatum, final Map<String, Object> paymentExtraMap, final InternalCallback callback) {
            String skuType;
            if (orderDatum.getGoodsType() == 3) {
                skuType = SkuType.SUBS.getType();
            } else {
                skuType = SkuType.INAPP.getType();
            }

            LogUtils.d(TAG, "purchaseAndFinishOrder: " + skuType);

            GoogleBillingClientHelper.get().queryPurchasesAsync(skuType, new OnPurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // The billing response code is stored as the error code, with
                        // IAB_PURCHASE_FAIL's name as the message.
                        onFail(orderDatum.getGoodsKey(), billingResult.getResponseCode(),
                                NcError.Error.IAB_PURCHASE_FAIL.toString());
                        callback.callback();
                        return;
                    }

                    NcPaymentPurchase targetPurchase = null;
                    for (NcPaymentPurchase purchaseResult : purchaseList) {
                        if (TextUtils.equals(purchaseResult.getSku(), orderDatum.getGoodsKey())) {
                            targetPurchase = purchaseResult;
                            break;
                        }
                    }

                    // No owned purchase for the goods key records NOT_EXIST_INCOMPLETED_PAYMENTS
                    // and moves on.
                    if (targetPurchase == null) {
                        onFail(orderDatum.getGoodsKey(), NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS.getErrorCode(), "Purchased item doesn't exist");
                        callback.callback();
                        return;
                    }

                    // An order is also treated as promo when the store purchase is already
                    // acknowledged, sending it to the promo-complete endpoint.
                    if (TextUtils.isEmpty(orderDatum.getPaymentKey()) || TextUtils.isEmpty(targetPurchase.getOrderId()) || targetPurchase.isAcknowledged()) {
                        orderDatum.setIsPromo(true);
                    }

                    requestCompleteOrder(orderDatum, targetPurchase, paymentExtraMap, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            if (result.hasError()) {
                                onFail(orderDatum.getGoodsKey(), result.getError());
                                callback.callback();
                                return;
                            }

                            // Finishes with the OrderDatum returned by the server, now in status 2
                            // and carrying any payment key.
                            OrderDatum orderDatum = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                            finishOrder(orderDatum, callback);
                        }
                    }, mMetaData);
                }
            });
        }

        /**
         * Finishes in the store only; the result data goes into the completed array.
         */
        private void finishOrder(final OrderDatum orderDatum, final InternalCallback callback) {
            requestGoogleFinishOrder(orderDatum, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    if (result.hasError()) {
                        onFail(orderDatum.getGoodsKey(), result.getError());
                        callback.callback();
                        return;
                    }

                    // Success data is the finished order JSON with status 4, or the unchanged
                    // deferred order.
                    onComplete(result.getData());
                    callback.callback();
                }
            }, mMetaData);
        }

        /**
         * Pops the first order and dispatches it. Async paths call restore again from their
         * callbacks, and finished orders recurse directly. The final callback fires when the list
         * is empty.
         */
        private void restore() {
            if (mUnfinishedOrderDataList.size() > 0) {
                OrderDatum orderDatum = mUnfinishedOrderDataList.remove(0);
                int status = parseStatus(orderDatum);
                LogUtils.d(TAG, "processingForRestore - orderDatum : %s", orderDatum.toString());
                switch (status) {
                    // Skipped orders recurse at once, without waiting for any callback.
                    case STATUS_FINISHED:
                        restore();
                        break;
                    case STATUS_TO_PURCHASE:
                        purchaseAndFinishOrder(orderDatum, mExtraData, new InternalCallback() {
                            @Override
                            public Object callback(Object... objects) {
                                restore();
                                return null;
                            }
                        });
                        break;
                    case STATUS_TO_FINISH:
                        finishOrder(orderDatum, new InternalCallback() {
                            @Override
                            public Object callback(Object... objects) {
                                restore();
                                return null;
                            }
                        });
                        break;
                }
            } else {
                // Both arrays are passed even when empty.
                mCallback.callback(mCompletedOrders, mFailedOrders);
            }
        }

        /**
         * Statuses 5 and 1 need purchase-and-finish, and -1, 2 and 3 need finish only. Everything
         * else, such as 4 from a finished order or 6 from a deferred one, is treated as finished.
         */
        private int parseStatus(final OrderDatum orderDatum) {
            int status;
            switch (orderDatum.getStatus()) {
                case 5:
                case 1:
                    status = STATUS_TO_PURCHASE;
                    break;
                case -1:
                case 2:
                case 3:
                    status = STATUS_TO_FINISH;
                    break;
                default:
                    status = STATUS_FINISHED;
            }

            return status;
        }
    }

    /**
     * Shows the refund dialog under the running mark and reports when it is dismissed. Dialog
     * status 1 is a user cancel, -3, -2 and -1 map to their errors, and any other status is a
     * success carrying that status.
     */
    void showAbnormalRefund(final Context context, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
            return;
        }

        PaymentUtils.startPaymentRunning(metaData.getApiDomain());

        // GoogleRefundDialog builds its own content; this method only reads its final status on
        // dismiss.
        final GoogleRefundDialog googleRefundDialog = GoogleRefundDialog.build(context, metaData);
        googleRefundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stopping the running mark and destroying the billing helper happen inside this
                // null test, so they run only when a callback was given.
                if (callback != null) {
                    PaymentUtils.stopPaymentRunning(metaData.getApiDomain());
                    GoogleBillingClientHelper.get().destroy();
                    // Status is read after dismissal, so it reflects the dialog's last state.
                    switch (googleRefundDialog.getStatus()) {
                        case 1:
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                            break;
                        case -3:
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.EXIST_UNFINISHED_ORDER_DATA));
                            break;
                        case -2:
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.NO_DATA));
                            break;
                        case -1:
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.REFUND_INIT_ERROR));
                            break;
                        // For example, status 2 returns success with {"status": 2}.
                        default:
                            NcJSONObject data = new NcJSONObject();
                            data.put("status", googleRefundDialog.getStatus());
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            break;
                    }
                }
            }
        });
        googleRefundDialog.show();
    }

    /**
     * Fetches the server's rebilling list without any pre-check or running mark; the response data
     * is returned as it is.
     */
    void getAbnormalRefunds(final NcCallback callback, final MetaData metaData) {
        NcJSONObject requestJsonObject = new NcJSONObject();
        requestJsonObject.put("app_id", NcPlatformSdk.getAppIdInternal());
        requestJsonObject.put("pg_id", NcEnvironment.get().getPgId());

        GooglePaymentApiManager.get().getRebillingList(requestJsonObject, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject responseData = response.getData();

                if (callback != null) {
                    // The response data is passed on without checking the contents.
                    callback.onCompleted(NcResultBuilder.buildSuccess((JSONObject) responseData));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    }
                }, metaData);
            }
        }, metaData);
    }

    /**
     * Returns the store state of one owned purchase: connect, query purchases of the type, and
     * report state, time and the purchase's text form for the first matching SKU.
     */
    void runGetPurchaseState(final String goodsKey, final int goodsType, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true)) {
            return;
        }

        Operator connectClient = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "restore_for_refund_start_billing_client_service_error", metaData);
                            return;
                        }

                        nextOperator.perform();
                    }
                });
            }
        };

        Operator queryOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                // Goods type 3 queries subscriptions; anything else queries in-app purchases.
                String skuType = goodsType == 3
                        ? SkuType.SUBS.getType() : SkuType.INAPP.getType();
                GoogleBillingClientHelper.get().queryPurchasesAsync(skuType, new OnPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "run_query_purchase_state_query_purchases_error", metaData);
                            return;
                        }

                        NcPaymentPurchase targetPurchase = null;

                        // The first matching purchase is used.
                        for (NcPaymentPurchase purchase : purchaseList) {
                            if (TextUtils.equals(purchase.getSku(), goodsKey)) {
                                targetPurchase = purchase;
                                break;
                            }
                        }

                        // The callback is called directly, so on success the billing helper is not
                        // destroyed here.
                        if (targetPurchase != null) {
                            int purchaseState = targetPurchase.getPurchaseState();
                            long purchaseTime = targetPurchase.getPurchaseTime();

                            NcJSONObject responseJsonObject = new NcJSONObject();
                            responseJsonObject.put("purchaseState", purchaseState);
                            responseJsonObject.put("purchaseTime", purchaseTime);
                            responseJsonObject.put("targetPurchase", targetPurchase.toString());
                            callback.onCompleted(NcResultBuilder.buildSuccess(responseJsonObject));
                        } else {
                            // No match gives NO_DATA with the goods key attached to the log.
                            sendErrorCallbackAndLog(callback, metaData.getApiDomain(), NcError.Error.NO_DATA, "run_query_purchase_state_no_matched_item_error", "There is no matched purchase item", goodsKey, null, metaData);
                        }
                    }
                });
            }
        };

        connectClient.setNext(queryOperator);
        connectClient.perform();
    }

    /**
     * Test helper that creates a real server order and buys it, but leaves the store purchase
     * unfinished. It uses requestGooglePurchaseForMakeUnfinishedOrder and has no finish step, so a
     * later restore or getUnfinishedOrders finds the purchase.
     */
    void makeUnfinishedOrderForTest(final Context context, final String goodsKey, final int goodsType, final Map<String, Object> paymentExtraMap, final NcCallback callback, final MetaData metaData) {
        if (checkCommonError(metaData.getApiDomain(), callback, true) || PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), callback)) {
            return;
        }

        PaymentUtils.startPaymentRunning(metaData.getApiDomain());

        Operator startConnect = new Operator() {
            @Override
            public void perform(Object... objects) {
                GoogleBillingClientHelper.get().startBillingClientService(new OnBillingClientStartServiceFinishedListener() {
                    @Override
                    public void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handleErrorByBillingResponseCode(callback, billingResult, "make_unfinished_orders_for_test_start_billing_client_service_error", goodsKey, metaData);
                            return;
                        }

                        nextOperator.perform();
                    }
                });
            }
        };

        Operator createOrderOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                LogUtils.d(TAG, "makeUnfinishedOrderForTest:: goodsType: " + goodsType);
                requestCreateOrder(goodsKey, goodsType, null, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        JSONObject data = result.getData();

                        if (data != null) {
                            JSONObject orderDatumJsonObject = data.optJSONObject("order_datum");
                            nextOperator.perform(orderDatumJsonObject);
                            LogUtils.d(TAG, "makeUnfinishedOrderForTest-createOrderOperator:: orderDatumJsonObject: " + orderDatumJsonObject);
                        }
                    }
                }, metaData);
            }
        };

        Operator purchaseOperator = new Operator() {
            @Override
            public void perform(Object... objects) {
                JSONObject orderDatumJsonObject = (JSONObject) objects[0];

                // A successful purchase here ends as an error from the synthetic ERROR result, so
                // the success branch below is reached mainly for orders that are not new.
                requestGooglePurchaseForMakeUnfinishedOrder(context, orderDatumJsonObject, paymentExtraMap, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            sendCallback(metaData.getApiDomain(), callback, result);
                            return;
                        }

                        if (result.getData() != null) {
                            NcJSONObject callbackData = new NcJSONObject();
                            callbackData.put("order_datum", result.getData());
                            sendSuccessCallback(metaData.getApiDomain(), callback, callbackData);
                            LogUtils.d(TAG, "makeUnfinishedOrder end");
                        }
                    }
                }, metaData);
            }
        };

        // Connect comes first, then order creation, then purchase; there is no subscription check.
        startConnect.setNext(createOrderOperator)
                .setNext(purchaseOperator);

        startConnect.perform();
    }

    /**
     * Form without goods key or parent payment id, used where no single goods key applies.
     */
    void handleErrorByBillingResponseCode(final NcCallback callback, final NcPaymentBillingResult billingResult, final String tagError, final MetaData metaData) {
        handleErrorByBillingResponseCode(callback, billingResult, tagError, null, null, metaData);
    }

    /**
     * Form with a goods key and no parent payment id.
     */
    void handleErrorByBillingResponseCode(final NcCallback callback,
                                          final NcPaymentBillingResult billingResult,
                                          final String tagError,
                                          final String goodsKey,
                                          final MetaData metaData) {
        handleErrorByBillingResponseCode(callback, billingResult, tagError, goodsKey, null, metaData);
    }

    /**
     * Maps a failed billing result to an NcError, fills an empty debug message with the code's
     * name, and ends the flow through sendErrorCallbackAndLog. An OK result is only logged, and no
     * callback is sent.
     */
    void handleErrorByBillingResponseCode(final NcCallback callback,
                                          final NcPaymentBillingResult billingResult,
                                          final String tagError,
                                          final String goodsKey,
                                          final String parentPaymentId,
                                          final MetaData metaData) {
        // Callers pass only non-OK results; an OK one would otherwise end with no callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            LogUtils.d(TAG, "This NcPaymentBillingResult could not be proceed.");
            return;
        }

        // A code not listed below (e.g. SERVICE_TIMEOUT) is reported as UNKNOWN.
        NcError.Error resultErrorCode = NcError.Error.UNKNOWN;
        // The store's message is kept when present; the code name is filled in only when it is
        // empty.
        String debugMessage = billingResult.getDebugMessage();
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                resultErrorCode = NcError.Error.USER_CANCELED;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "USER_CANCELED";
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                resultErrorCode = NcError.Error.NETWORK_ERROR;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "SERVICE_UNAVAILABLE";
                }
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                resultErrorCode = NcError.Error.IAB_SETUP;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "BILLING_UNAVAILABLE";
                }

                // Only BILLING_UNAVAILABLE drops the stored payment id, with the goods key given,
                // which may be null.
                NcPreference.removePaymentId(goodsKey);
                LogUtils.d(TAG, "Removed paymentId - goodsKey: " + goodsKey);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                resultErrorCode = NcError.Error.IAB_ITEM_UNAVAILABLE;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "ITEM_UNAVAILABLE";
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                resultErrorCode = NcError.Error.IAB_DEVELOPER_ERROR;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "DEVELOPER_ERROR";
                }
                break;
            case BillingClient.BillingResponseCode.ERROR:
                resultErrorCode = NcError.Error.UNKNOWN;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "ERROR";
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                resultErrorCode = NcError.Error.IAB_ITEM_ALREADY_OWNED;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "ITEM_ALREADY_OWNED";
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                resultErrorCode = NcError.Error.IAB_ITEM_NOT_OWNED;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "ITEM_NOT_OWNED";
                }
                break;
            case 12:
                // Billing network error
                resultErrorCode = NcError.Error.NETWORK_ERROR;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "NETWORK_ERROR";
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                resultErrorCode = NcError.Error.NETWORK_NO_CONNECTION;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "SERVICE_DISCONNECTED";
                }
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                resultErrorCode = NcError.Error.NOT_SUPPORTED_FEATURE;

                if (TextUtils.isEmpty(debugMessage)) {
                    debugMessage = "FEATURE_NOT_SUPPORTED";
                }
                break;

        }

        // Passed in the 8-argument order, as debug message, goods key, then parent payment id.
        sendErrorCallbackAndLog(callback, metaData.getApiDomain(), resultErrorCode,
                tagError, debugMessage, goodsKey, parentPaymentId, metaData);
    }
}
