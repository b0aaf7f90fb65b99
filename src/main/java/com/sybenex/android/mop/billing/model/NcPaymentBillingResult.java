/*
 * Immutable result of a billing call that can only be made through Builder, since the constructor
 * is private. build() copies the builder's current code and message into a new instance. One
 * builder can therefore yield several results, and later setter calls never change results already
 * built.
 */
package com.sybenex.android.mop.billing.model;

/**
 * Result of a billing call: a BillingClient.BillingResponseCode value and the store's debug
 * message.
 */
public class NcPaymentBillingResult {
    private int responseCode;
    private String debugMessage;

    private NcPaymentBillingResult() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "NcPaymentBillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }

    public static class Builder {
        private int responseCode;
        /**
         * Defaults to "" so a result built without setDebugMessage has an empty message; an
         * explicit null set here passes through as null.
         */
        private String debugMessage = "";

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public NcPaymentBillingResult build() {
            NcPaymentBillingResult result = new NcPaymentBillingResult();
            result.responseCode = responseCode;
            result.debugMessage = debugMessage;
            return result;
        }
    }
}
