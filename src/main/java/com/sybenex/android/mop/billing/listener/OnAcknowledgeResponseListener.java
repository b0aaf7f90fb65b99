/*
 * One-method callback that hands the caller the billing result of an acknowledge, with no purchase
 * data.
 */
package com.sybenex.android.mop.billing.listener;

import com.sybenex.android.mop.billing.model.NcPaymentBillingResult;

/**
 * Answer of GoogleBillingClientHelper.acknowledge.
 */
public interface OnAcknowledgeResponseListener {
    void onAcknowledgeResponse(NcPaymentBillingResult billingResult);
}
