/*
 * Wraps one store purchase as its raw JSON and signature. The JSON is parsed once in the
 * constructor and every getter reads from that parsed copy, while getOriginalJson returns the
 * untouched text.
 */
package com.sybenex.android.mop.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, kept as the store's purchase JSON and its signature. The JSON is what the
 * server receives as purchase_data.
 */
public class NcPaymentPurchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public NcPaymentPurchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Throws JSONException for text that is not a JSON object, so no instance ever exists with
        // an unparsed purchase.
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public int getQuantity() {
        return parsedJson.optInt("quantity", 1);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        // A missing field counts as acknowledged.
        return parsedJson.optBoolean("acknowledged", true);
    }

    public int getPurchaseState() {
        // Folds the raw state into two values: a raw 4 gives 2, and any other value gives 1,
        // including a missing field (read as 1); for example, raw 0 gives 1.
        return parsedJson.optInt("purchaseState", 1) == 4 ? 2 : 1;
    }

    public long getPurchaseTime() {
        return parsedJson.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return parsedJson.optString("developerPayload");
    }

    public boolean isAutoRenewing() {
        return parsedJson.optBoolean("autoRenewing");
    }

    @Override
    public String toString() {
        return "NcPaymentPurchase. Json: " + originalJson;
    }
}
