/*
 * Read-only view of one product's store JSON, parsed once in the constructor. Each getter reads
 * one field, so a missing field never throws but yields "" for strings and 0 for numbers.
 */
package com.sybenex.android.mop.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product, read from the store's product JSON. Periods are ISO 8601 strings
 * such as "P1M", or "" when absent.
 */
public class NcPaymentSkuDetails {
    private final JSONObject parsedJson;

    public NcPaymentSkuDetails(String originalJson) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    public String getDescription() {
        return parsedJson.optString("description");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public long getPriceAmountMicros() {
        // Micros are millionths of the currency unit, so a price of 1.99 arrives as 1990000; 0
        // here can also mean the field was absent.
        return parsedJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return parsedJson.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return parsedJson.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return parsedJson.optString("freeTrialPeriod");
    }

    public String getIntroductoryPricePeriod() {
        return parsedJson.optString("introductoryPricePeriod");
    }

    public long getIntroductoryPriceAmountMicros() {
        return parsedJson.optLong("introductoryPriceAmountMicros");
    }

    public int getIntroductoryPriceCycles() {
        // 0 when the product has no introductory price cycles field.
        return parsedJson.optInt("introductoryPriceCycles");
    }
}
