/*
 * Base for the store-specific payment managers. checkCommonError gates each call on SDK
 * initialization and, optionally, a stored session, and answers the callback itself when a check
 * fails. Subclasses implement purchase, order creation, order finishing and listing unfinished
 * orders.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

/**
 * Base of the store payment managers: the common pre-checks and the order-level calls each store
 * implements.
 */
abstract class BasePaymentManager extends BaseManager {
    private static final String TAG = BasePaymentManager.class.getSimpleName();

    /**
     * Returns true when the callback has already been answered with an error, so the caller must
     * stop. Initialization is checked before the session: with the SDK not initialized and
     * checkSession true, the answer is NOT_INITIALIZED, not a logout.
     */
    boolean checkCommonError(int apiDomain, NcCallback callback, boolean checkSession) {
        LogUtils.d(TAG, "check common error");
        if (!NcPlatformSdk.isInitialized()) {
            sendInitializeError(apiDomain, NcError.Error.NOT_INITIALIZED, callback);
            return true;
        }
        if (checkSession && TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(apiDomain, callback);
            return true;
        }
        return false;
    }

    abstract void purchase(Context context, OrderDatum orderDatum, NcCallback callback, MetaData metaData);

    abstract void createOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> paymentExtraMap, NcCallback callback, MetaData metaData);

    abstract void finishOrder(OrderDatum orderDatum, NcCallback callback, MetaData metaData);

    abstract void getUnfinishedOrders(NcCallback callback, MetaData metaData);
}
