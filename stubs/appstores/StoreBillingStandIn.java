/*
 * Stand-in for the billing services of the stores the SDK sells through, none of which is
 * available here: Google Play Billing (PLAY_STORE), OneStore IAP (ONE_STORE) and Samsung IAP
 * (GALAXY_STORE). Each store connects and knows the products of its catalog (CATALOG, the
 * product JSON the SDK reads), but the user's payment sheet always closes without a purchase: the
 * flow answers USER_CANCELED, so nothing is ever paid or owned. Only a test's own call
 * (payNextPurchasesForTest) lets that store's next purchase flows end paid; the purchase is then
 * owned until consumed. Purchases are the purchase JSON the SDK reads; answers are Play Billing's
 * response codes, which the SDK's billing helper reads for every store.
 */
package appstores;

import com.android.billingclient.api.BillingClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StoreBillingStandIn {
    public static final StoreBillingStandIn PLAY_STORE = new StoreBillingStandIn("GPA.");
    public static final StoreBillingStandIn ONE_STORE = new StoreBillingStandIn("ONE.");
    public static final StoreBillingStandIn GALAXY_STORE = new StoreBillingStandIn("SAMSUNG.");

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

    private final String mOrderIdPrefix;
    private int mPaidPurchases;
    private final Map<String, String> mOwnedTypes = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();

    private StoreBillingStandIn(String orderIdPrefix) {
        mOrderIdPrefix = orderIdPrefix;
    }

    /** The next count purchase flows end paid. */
    public synchronized void payNextPurchasesForTest(int count) {
        mPaidPurchases = count;
    }

    public synchronized void resetForTest() {
        mPaidPurchases = 0;
        mOwnedTypes.clear();
        mOwned.clear();
    }

    /**
     * Answers OK at once and never fails or disconnects, unlike Play Billing, whose connection is
     * asynchronous and can report SERVICE_UNAVAILABLE or BILLING_UNAVAILABLE.
     */
    public synchronized int startConnection() {
        return BillingClient.BillingResponseCode.OK;
    }

    /** The product's JSON, or null when the store does not sell it. */
    public synchronized String getSkuDetails(String sku) {
        return CATALOG.get(sku);
    }

    /** The JSON of each owned purchase of this type ("inapp" or "subs"). */
    public synchronized List<String> getPurchases(String skuType) {
        List<String> purchases = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : mOwned.entrySet()) {
            if (skuType != null && skuType.equals(mOwnedTypes.get(entry.getKey()))) {
                purchases.add(entry.getValue().toString());
            }
        }
        return purchases;
    }

    public synchronized int consume(String purchaseToken) {
        if (mOwned.remove(purchaseToken) == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        mOwnedTypes.remove(purchaseToken);
        return BillingClient.BillingResponseCode.OK;
    }

    /**
     * Only sets the flag; Play Billing also refunds a purchase left unacknowledged for three days,
     * which this stub never does.
     */
    public synchronized int acknowledge(String purchaseToken) {
        JSONObject purchase = mOwned.get(purchaseToken);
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
    public synchronized int launchBillingFlow(String sku, String skuType, String accountId, List<String> out) {
        String product = CATALOG.get(sku);
        try {
            if (product == null || !new JSONObject(product).optString("type").equals(skuType)) {
                return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            for (JSONObject owned : mOwned.values()) {
                if (sku.equals(owned.optString("productId"))) {
                    return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                }
            }
            if (mPaidPurchases == 0) {
                return BillingClient.BillingResponseCode.USER_CANCELED;
            }
            mPaidPurchases--;
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", mOrderIdPrefix + "TEST-" + token.substring(0, 8));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", token);
            purchase.put("quantity", 1);
            purchase.put("acknowledged", false);
            // A subscription here stays owned, with autoRenewing true, until consumed, while a
            // real subscription renews or expires with its period.
            purchase.put("autoRenewing", "subs".equals(skuType));
            purchase.put("obfuscatedAccountId", accountId);
            mOwned.put(token, purchase);
            mOwnedTypes.put(token, skuType);
            out.add(purchase.toString());
        } catch (JSONException e) {
            return BillingClient.BillingResponseCode.ERROR;
        }
        return BillingClient.BillingResponseCode.OK;
    }
}
