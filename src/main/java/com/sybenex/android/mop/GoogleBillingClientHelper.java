package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's wrapper around the Google Play billing client. It holds one connection at a time,
 * maps the store's answers to the billing models and delivers every answer once, on the main
 * thread. After destroy() the next startBillingClientService connects again. Play Billing is not
 * available here: the store calls go to PlayBillingStandIn below, a stand-in that answers unpaid.
 */
public class GoogleBillingClientHelper {
    private static final String TAG = GoogleBillingClientHelper.class.getSimpleName();

    private static GoogleBillingClientHelper mInstance;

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
        final NcPaymentBillingResult billingResult;
        synchronized (this) {
            if (!mConnected) {
                int responseCode = PlayBillingStandIn.startConnection();
                mConnected = responseCode == BillingClient.BillingResponseCode.OK;
                billingResult = result(responseCode, mConnected ? "" : "Billing service is unavailable.");
            } else {
                billingResult = result(BillingClient.BillingResponseCode.OK, "");
            }
        }
        LogUtils.d(TAG, "startBillingClientService: " + billingResult);
        mMainHandler.post(() -> listener.onBillingClientStartServiceFinished(billingResult));
    }

    synchronized boolean isAvailableBillingClient() {
        return mConnected;
    }

    void querySkuDetailsAsyncWithType(final List<String> skus, final String skuType, final OnSkuDetailsResponseListener listener) {
        if (!isAvailableBillingClient()) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<NcPaymentSkuDetails> skuDetailsList = new ArrayList<>();
        if (skus != null) {
            for (String sku : skus) {
                NcPaymentSkuDetails skuDetails = PlayBillingStandIn.getSkuDetails(sku);
                if (skuDetails != null && TextUtils.equals(skuDetails.getType(), skuType)) {
                    skuDetailsList.add(skuDetails);
                }
            }
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK, ""), skuDetailsList));
    }

    void queryPurchasesAsync(final String skuType, final OnPurchasesResponseListener listener) {
        if (!isAvailableBillingClient()) {
            mMainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<NcPaymentPurchase> purchaseList = PlayBillingStandIn.getPurchases(skuType);
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK, ""), purchaseList));
    }

    void consumeAsync(final String purchaseToken, final OnConsumeResponseListener listener) {
        final NcPaymentBillingResult billingResult = isAvailableBillingClient()
                ? result(PlayBillingStandIn.consume(purchaseToken), "")
                : disconnected();
        mMainHandler.post(() -> listener.onConsumeResponse(billingResult, purchaseToken));
    }

    void acknowledge(final String purchaseToken, final OnAcknowledgeResponseListener listener) {
        final NcPaymentBillingResult billingResult = isAvailableBillingClient()
                ? result(PlayBillingStandIn.acknowledge(purchaseToken), "")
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
        if (!isAvailableBillingClient()) {
            mMainHandler.post(() -> listener.onPurchasesUpdated(disconnected(), null));
            return;
        }
        final List<NcPaymentPurchase> purchases = new ArrayList<>();
        final int responseCode = PlayBillingStandIn.launchBillingFlow(skuId, skuType, gameAccountId, purchases);
        mMainHandler.post(() -> listener.onPurchasesUpdated(result(responseCode, ""),
                responseCode == BillingClient.BillingResponseCode.OK ? purchases : null));
    }

    synchronized void destroy() {
        mConnected = false;
    }

    /**
     * Stand-in for Play Billing (com.android.billingclient), which is not available here.
     * It answers as a device whose billing service is unavailable: connecting fails with
     * BILLING_UNAVAILABLE, nothing is sold, nothing is owned and no purchase is ever paid.
     * Only a test's own calls to the ForTest hooks can make the service available, list a product
     * or let the next purchase flow end paid.
     */
    public static final class PlayBillingStandIn {
        private static boolean sAvailable;
        private static boolean sPayNextPurchase;
        private static final Map<String, String> sProducts = new LinkedHashMap<>();
        private static final Map<String, String> sOwnedTypes = new LinkedHashMap<>();
        private static final Map<String, JSONObject> sOwned = new LinkedHashMap<>();

        private PlayBillingStandIn() {
        }

        public static synchronized void setAvailableForTest(boolean available) {
            sAvailable = available;
        }

        public static synchronized void addProductForTest(String skuDetailsJson) throws JSONException {
            sProducts.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
        }

        public static synchronized void payNextPurchaseForTest() {
            sPayNextPurchase = true;
        }

        public static synchronized void resetForTest() {
            sAvailable = false;
            sPayNextPurchase = false;
            sProducts.clear();
            sOwnedTypes.clear();
            sOwned.clear();
        }

        static synchronized int startConnection() {
            return sAvailable ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        }

        static synchronized NcPaymentSkuDetails getSkuDetails(String sku) {
            String json = sProducts.get(sku);
            try {
                return json == null ? null : new NcPaymentSkuDetails(json);
            } catch (JSONException e) {
                return null;
            }
        }

        static synchronized List<NcPaymentPurchase> getPurchases(String skuType) {
            List<NcPaymentPurchase> purchases = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : sOwned.entrySet()) {
                if (TextUtils.equals(sOwnedTypes.get(entry.getKey()), skuType)) {
                    try {
                        purchases.add(new NcPaymentPurchase(entry.getValue().toString(), ""));
                    } catch (JSONException ignored) {
                    }
                }
            }
            return purchases;
        }

        static synchronized int consume(String purchaseToken) {
            if (sOwned.remove(purchaseToken) == null) {
                return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
            }
            sOwnedTypes.remove(purchaseToken);
            return BillingClient.BillingResponseCode.OK;
        }

        static synchronized int acknowledge(String purchaseToken) {
            JSONObject purchase = sOwned.get(purchaseToken);
            if (purchase == null) {
                return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
            }
            try {
                purchase.put("acknowledged", true);
            } catch (JSONException ignored) {
            }
            return BillingClient.BillingResponseCode.OK;
        }

        static synchronized int launchBillingFlow(String sku, String skuType, String accountId, List<NcPaymentPurchase> out) {
            NcPaymentSkuDetails skuDetails = getSkuDetails(sku);
            if (skuDetails == null || !TextUtils.equals(skuDetails.getType(), skuType)) {
                return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            if (!sPayNextPurchase) {
                return BillingClient.BillingResponseCode.USER_CANCELED;
            }
            sPayNextPurchase = false;
            try {
                String token = UUID.randomUUID().toString();
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "GPA.TEST-" + token.substring(0, 8));
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("purchaseToken", token);
                purchase.put("quantity", 1);
                purchase.put("acknowledged", false);
                purchase.put("autoRenewing", SkuType.SUBS.getType().equals(skuType));
                purchase.put("obfuscatedAccountId", accountId);
                sOwned.put(token, purchase);
                sOwnedTypes.put(token, skuType);
                out.add(new NcPaymentPurchase(purchase.toString(), ""));
            } catch (JSONException e) {
                return BillingClient.BillingResponseCode.ERROR;
            }
            return BillingClient.BillingResponseCode.OK;
        }
    }
}
