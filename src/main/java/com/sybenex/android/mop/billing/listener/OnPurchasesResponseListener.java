/*
 * One-method callback that delivers a purchase query's billing result alongside the
 * NcPaymentPurchase objects found.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentPurchase;

import java.util.List;

/**
 * Answer of GoogleBillingClientHelper.queryPurchasesAsync. The list is never null.
 */
public interface OnPurchasesResponseListener {
    void onQueryPurchasesResponse(NcPaymentBillingResult billingResult, List<NcPaymentPurchase> purchaseList);
}
