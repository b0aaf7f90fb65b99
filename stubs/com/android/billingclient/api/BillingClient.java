/*
 * Stand-in for Play Billing's BillingClient: only its BillingResponseCode values, which the SDK
 * compares and uses as switch labels (so compile-time int constants).
 */
package com.android.billingclient.api;

/**
 * Holds only response codes; the real BillingClient also has client methods.
 */
public final class BillingClient {
    private BillingClient() {}

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }
}
