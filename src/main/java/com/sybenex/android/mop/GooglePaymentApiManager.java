/*
 * Builds NcHttpRequest objects for the promo-completion POST and the rebilling-list GET and
 * executes them with the caller's metaData. The answer goes straight to the given listener, with
 * no processing here.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Payment server requests used only by the Google store: promo completion and the abnormal-refund
 * (rebilling) list. Each is sent with the stored session.
 */
class GooglePaymentApiManager {

    private static GooglePaymentApiManager mInstance;

    private GooglePaymentApiManager() {
    }

    static GooglePaymentApiManager get() {
        if (mInstance == null) {
            synchronized (GooglePaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePaymentApiManager();
                }
            }
        }
        return mInstance;
    }

    private NcAccessToken getAccessToken() {
        // A new token is built on each call, so the session stored at request time is used; an
        // empty stored session is passed on as it is.
        return new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
    }

    void requestPayPromoComplete(NcJSONObject params, BaseHttpRequest.Listener listener, MetaData metaData) {
        new NcHttpRequest(NcHttpRequest.Method.POST, Constants.ApiUri.PAY_PROMO_COMPLETE, params, getAccessToken(), listener).execute(metaData);
    }

    void getRebillingList(NcJSONObject params, BaseHttpRequest.Listener listener, MetaData metaData) {
        // For the GET, params are appended to the path as query parameters and no body is sent.
        String apiPath = Utils.addParameterToUrl(Constants.ApiUri.GET_REBILLING, params);
        new NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, getAccessToken(), listener).execute(metaData);
    }
}
