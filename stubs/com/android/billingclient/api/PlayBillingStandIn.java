/*
 * Stand-in for Google Play Billing (the store behind com.android.billingclient), which is not
 * available here. The service connects and knows the products of its catalog (CATALOG, the
 * store's product JSON), but the user's payment sheet always closes without a purchase: the flow
 * answers USER_CANCELED, so nothing is ever paid or owned. Only a test's own call
 * (payNextPurchasesForTest) lets the next purchase flows end paid; the purchase is then owned until
 * consumed. Purchases are the store's purchase JSON.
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
    /** The store's catalog: productId -> product details JSON. */
    private static final Map<String, String> CATALOG = new LinkedHashMap<>();

    static {
        // the goods of the API server stand-in's shop catalog that this store sells
        product("gem_100", "inapp", "100 gems", 1990000L, "");
        product("gem_500", "inapp", "500 gems", 8990000L, "");
        product("pass_month", "subs", "Monthly pass", 4990000L, ",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P7D\"");
    }

    private static void product(String id, String type, String title, long micros, String more) {
        CATALOG.put(id, "{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"" + title
                + "\",\"description\":\"" + title + "\",\"price\":\"$" + micros / 1E06 + "\",\"price_amount_micros\":"
                + micros + ",\"price_currency_code\":\"USD\"" + more + "}");
    }

    private static int sPaidPurchases;
    private static final Map<String, String> sOwnedTypes = new LinkedHashMap<>();
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<>();

    private PlayBillingStandIn() {
    }

    /** The next count purchase flows end paid. */
    public static synchronized void payNextPurchasesForTest(int count) {
        sPaidPurchases = count;
    }

    public static synchronized void resetForTest() {
        sPaidPurchases = 0;
        sOwnedTypes.clear();
        sOwned.clear();
    }

    public static synchronized int startConnection() {
        return BillingClient.BillingResponseCode.OK;
    }

    /** The product's JSON, or null when the store does not sell it. */
    public static synchronized String getSkuDetails(String sku) {
        return CATALOG.get(sku);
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
        String product = CATALOG.get(sku);
        try {
            if (product == null || !new JSONObject(product).optString("type").equals(skuType)) {
                return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            for (JSONObject owned : sOwned.values()) {
                if (sku.equals(owned.optString("productId"))) {
                    return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                }
            }
            if (sPaidPurchases == 0) {
                return BillingClient.BillingResponseCode.USER_CANCELED;
            }
            sPaidPurchases--;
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
