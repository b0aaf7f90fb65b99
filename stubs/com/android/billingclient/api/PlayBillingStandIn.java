/*
 * Stand-in for Google Play Billing (the store behind com.android.billingclient), which is not
 * available here. It answers as a device whose billing service is unavailable: connecting fails
 * with BILLING_UNAVAILABLE, nothing is sold, nothing is owned and no purchase is ever paid. Only a
 * test's own calls to the ForTest hooks can make the service available, list a product or let the
 * next purchase flow end paid. Products and purchases are the store's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingStandIn {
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

    /** A product as the store describes it: {"productId","type":"inapp"|"subs","price",...}. */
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

    public static synchronized int startConnection() {
        return sAvailable ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    }

    /** The product's JSON, or null when the store does not sell it. */
    public static synchronized String getSkuDetails(String sku) {
        return sProducts.get(sku);
    }

    /** The JSON of each owned purchase of this type ("inapp" or "subs"). */
    public static synchronized List<String> getPurchases(String skuType) {
        List<String> purchases = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : sOwned.entrySet()) {
            if (skuType != null && skuType.equals(sOwnedTypes.get(entry.getKey()))) {
                purchases.add(entry.getValue().toString());
            }
        }
        return purchases;
    }

    public static synchronized int consume(String purchaseToken) {
        if (sOwned.remove(purchaseToken) == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        sOwnedTypes.remove(purchaseToken);
        return BillingClient.BillingResponseCode.OK;
    }

    public static synchronized int acknowledge(String purchaseToken) {
        JSONObject purchase = sOwned.get(purchaseToken);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException ignored) {
            // a boolean always fits
        }
        return BillingClient.BillingResponseCode.OK;
    }

    /** The purchase flow: the user cancels unless a test paid the next purchase; out gets the purchase's JSON. */
    public static synchronized int launchBillingFlow(String sku, String skuType, String accountId, List<String> out) {
        String product = sProducts.get(sku);
        try {
            if (product == null || !new JSONObject(product).optString("type").equals(skuType)) {
                return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            if (!sPayNextPurchase) {
                return BillingClient.BillingResponseCode.USER_CANCELED;
            }
            sPayNextPurchase = false;
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.TEST-" + token.substring(0, 8));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", token);
            purchase.put("quantity", 1);
            purchase.put("acknowledged", false);
            purchase.put("autoRenewing", "subs".equals(skuType));
            purchase.put("obfuscatedAccountId", accountId);
            sOwned.put(token, purchase);
            sOwnedTypes.put(token, skuType);
            out.add(purchase.toString());
        } catch (JSONException e) {
            return BillingClient.BillingResponseCode.ERROR;
        }
        return BillingClient.BillingResponseCode.OK;
    }
}
