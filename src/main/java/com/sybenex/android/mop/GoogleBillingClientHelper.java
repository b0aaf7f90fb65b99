/*
 * Turns the integer codes and JSON strings that the store object returns synchronously into
 * NcPaymentBillingResult, NcPaymentSkuDetails and NcPaymentPurchase. The store work runs on the
 * calling thread; only the listener call is posted to the main looper. The only mutable state is
 * mConnected, guarded by the instance lock in connect(), isAvailableBillingClient() and destroy().
 * The store is looked up again on every call, so a change of store type applies from the next
 * call.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import appstores.StoreBillingStandIn;

import com.android.billingclient.api.BillingClient;
import com.sybenex.android.mop.billing.listener.OnAcknowledgeResponseListener;
import com.sybenex.android.mop.billing.listener.OnBillingClientStartServiceFinishedListener;
import com.sybenex.android.mop.billing.listener.OnConsumeResponseListener;
import com.sybenex.android.mop.billing.listener.OnPurchasesResponseListener;
import com.sybenex.android.mop.billing.listener.OnPurchasesUpdatedListener;
import com.sybenex.android.mop.billing.listener.OnSkuDetailsResponseListener;
import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentPurchase;
import com.sybenex.android.mop.billing.model.NcPaymentSkuDetails;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The SDK's wrapper around the Google Play billing client. It holds one connection at a time,
 * maps the store's answers to the billing models and delivers every answer once, on the main
 * thread. After destroy() the next store call connects again (only the purchase flow needs a
 * connection made before it). The store is the one store_type names: Google Play, OneStore or
 * Samsung, whose billing services are not available here: the store calls go to that store's
 * stand-in, StoreBillingStandIn (stubs/), which answers unpaid.
 */
public class GoogleBillingClientHelper {
    private static final String TAG = GoogleBillingClientHelper.class.getSimpleName();

    private static GoogleBillingClientHelper mInstance;

    /**
     * Every listener call goes through this Handler, so listeners run on the main looper whatever
     * thread called in.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private GoogleBillingClientHelper() {
    }

    static GoogleBillingClientHelper get() {
        if (mInstance == null) {
            synchronized (GoogleBillingClientHelper.class) {
                if (mInstance == null) {
                    mInstance = new GoogleBillingClientHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * The OneStore flag is checked first, so if both store-type flags are set, ONE_STORE is used.
     */
    private static StoreBillingStandIn store() {
        if (NcEnvironment.get().isUsingStoreTypeOnestore()) {
            return StoreBillingStandIn.ONE_STORE;
        }
        return NcEnvironment.get().isUsingStoreTypeSamsung() ? StoreBillingStandIn.GALAXY_STORE : StoreBillingStandIn.PLAY_STORE;
    }

    private static NcPaymentBillingResult result(int responseCode, String debugMessage) {
        return NcPaymentBillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    private static NcPaymentBillingResult disconnected() {
        return result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected.");
    }

    void startBillingClientService(final OnBillingClientStartServiceFinishedListener listener) {
        // Only connected or not is reported: OK or BILLING_UNAVAILABLE. The store's own start code
        // is not passed on.
        final NcPaymentBillingResult billingResult = connect()
                ? result(BillingClient.BillingResponseCode.OK, "")
                : result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing service is unavailable.");
        LogUtils.d(TAG, "startBillingClientService: " + billingResult);
        // The result is computed before posting, so the connect work is done on the caller's
        // thread.
        mMainHandler.post(() -> listener.onBillingClientStartServiceFinished(billingResult));
    }

    synchronized boolean isAvailableBillingClient() {
        return mConnected;
    }

    /** Connects when not connected, as every store call does after destroy(). */
    private synchronized boolean connect() {
        if (!mConnected) {
            // Only an OK start code counts as connected; any other code leaves mConnected false,
            // so the next call tries again.
            mConnected = store().startConnection() == BillingClient.BillingResponseCode.OK;
        }
        return mConnected;
    }

    void querySkuDetailsAsyncWithType(final List<String> skus, final String skuType, final OnSkuDetailsResponseListener listener) {
        if (!connect()) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<NcPaymentSkuDetails> skuDetailsList = new ArrayList<>();
        // Null skus answer OK with an empty list.
        if (skus != null) {
            for (String sku : skus) {
                String json = store().getSkuDetails(sku);
                try {
                    // A null JSON and a sku whose type differs from skuType are dropped silently,
                    // and malformed JSON is logged and skipped. The list can therefore be shorter
                    // than skus while the result is still OK.
                    NcPaymentSkuDetails skuDetails = json == null ? null : new NcPaymentSkuDetails(json);
                    if (skuDetails != null && TextUtils.equals(skuDetails.getType(), skuType)) {
                        skuDetailsList.add(skuDetails);
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "querySkuDetailsAsyncWithType", e);
                }
            }
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK, ""), skuDetailsList));
    }

    void queryPurchasesAsync(final String skuType, final OnPurchasesResponseListener listener) {
        if (!connect()) {
            mMainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<NcPaymentPurchase> purchaseList = toPurchases(store().getPurchases(skuType));
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK, ""), purchaseList));
    }

    void consumeAsync(final String purchaseToken, final OnConsumeResponseListener listener) {
        final NcPaymentBillingResult billingResult = connect()
                ? result(store().consume(purchaseToken), "")
                : disconnected();
        mMainHandler.post(() -> listener.onConsumeResponse(billingResult, purchaseToken));
    }

    void acknowledge(final String purchaseToken, final OnAcknowledgeResponseListener listener) {
        final NcPaymentBillingResult billingResult = connect()
                ? result(store().acknowledge(purchaseToken), "")
                : disconnected();
        mMainHandler.post(() -> listener.onAcknowledgeResponse(billingResult));
    }

    void launchBillingFlow(final Activity activity,
                           final String skuId,
                           final String skuType,
                           final String gameAccountId,
                           final String oldPurchaseToken,
                           final ReplacementMode replacementMode,
                           final OnPurchasesUpdatedListener listener) {
        LogUtils.d(TAG, "launchBillingFlow [sku=%s, type=%s, oldPurchaseToken=%s, replacementMode=%s]",
                skuId, skuType, oldPurchaseToken, replacementMode);
        // Unlike the other calls, this one does not connect; it needs an earlier successful
        // startBillingClientService or store call.
        if (!isAvailableBillingClient()) {
            mMainHandler.post(() -> listener.onPurchasesUpdated(disconnected(), null));
            return;
        }
        // Out-parameter: the store adds the purchase JSON strings to this list.
        final List<String> purchased = new ArrayList<>();
        final int responseCode = store().launchBillingFlow(skuId, skuType, gameAccountId, purchased);
        final List<NcPaymentPurchase> purchases = toPurchases(purchased);
        // Purchases are delivered only on OK; on any other code the listener gets null even if the
        // store filled the list.
        mMainHandler.post(() -> listener.onPurchasesUpdated(result(responseCode, ""),
                responseCode == BillingClient.BillingResponseCode.OK ? purchases : null));
    }

    private static List<NcPaymentPurchase> toPurchases(List<String> purchaseJsons) {
        List<NcPaymentPurchase> purchases = new ArrayList<>();
        // Entries that fail to parse are logged and skipped; every purchase is built with an empty
        // signature.
        for (String json : purchaseJsons) {
            try {
                purchases.add(new NcPaymentPurchase(json, ""));
            } catch (JSONException e) {
                LogUtils.e(TAG, "toPurchases", e);
            }
        }
        return purchases;
    }

    synchronized void destroy() {
        // Only clears the flag; no call is made to the store object.
        mConnected = false;
    }
}
