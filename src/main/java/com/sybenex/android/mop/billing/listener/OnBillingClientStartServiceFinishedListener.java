/*
 * One-method callback that reports how starting the billing client service ended, as a single
 * billing result.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;

/**
 * Answer of GoogleBillingClientHelper.startBillingClientService: OK once the client is ready.
 */
public interface OnBillingClientStartServiceFinishedListener {
    void onBillingClientStartServiceFinished(NcPaymentBillingResult billingResult);
}
