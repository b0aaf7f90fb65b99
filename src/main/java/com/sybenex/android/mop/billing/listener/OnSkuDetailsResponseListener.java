/*
 * Callback through which a product-details query hands back its billing result together with the
 * list of product details it found.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;
import com.sybenex.android.mop.billing.model.NcPaymentSkuDetails;

import java.util.List;

/**
 * Answer of GoogleBillingClientHelper.querySkuDetailsAsyncWithType.
 */
public interface OnSkuDetailsResponseListener {
    void onSkuDetailsResponse(NcPaymentBillingResult billingResult, List<NcPaymentSkuDetails> skuDetailsList);
}
