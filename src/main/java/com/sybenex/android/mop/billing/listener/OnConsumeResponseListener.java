/*
 * One-method callback that reports a consume's billing result together with a purchase token
 * string.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;

/**
 * Answer of GoogleBillingClientHelper.consumeAsync.
 */
public interface OnConsumeResponseListener {
    void onConsumeResponse(NcPaymentBillingResult billingResult, String purchaseToken);
}
