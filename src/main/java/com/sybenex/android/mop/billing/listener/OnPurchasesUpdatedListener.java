/*
 * One-method callback for a purchase flow's outcome: the billing result and the purchases, which
 * callers must null-check before use.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentPurchase;

import java.util.List;

/**
 * Outcome of GoogleBillingClientHelper.launchBillingFlow. The list may be null.
 */
public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchases);
}
