/*
 * Sends the payment server requests that all store managers share. Each request builds a new
 * session token from preferences at call time, so the session read is always the one stored when
 * the request is made. Responses are not interpreted here; they go straight to the caller's
 * listener.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.Apis;

import org.json.JSONArray;

import java.util.List;

/**
 * Payment server requests shared by the stores: pay try, pay complete, subscription check and
 * payment info. Each is sent with the stored session; results and errors go to the listener.
 */
class CommonPaymentApiManager {

    private static CommonPaymentApiManager mInstance;

    private CommonPaymentApiManager() {
    }

    /**
     * Lazily created singleton, with a second null check under the class lock.
     */
    static CommonPaymentApiManager get() {
        if (mInstance == null) {
            synchronized (CommonPaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new CommonPaymentApiManager();
                }
            }
        }
        return mInstance;
    }

    private NcAccessToken getAccessToken() {
        return new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
    }

    void requestPayTry(NcJSONObject params, BaseHttpRequest.Listener listener, MetaData metaData) {
        new NcHttpRequest(NcHttpRequest.Method.POST, Apis.PAY_TRY, params, getAccessToken(), listener).execute(metaData);
    }

    void requestPayComplete(NcJSONObject params, BaseHttpRequest.Listener listener, String apiPath, MetaData metaData) {
        // Unlike the pay try, the completion path comes from the caller, so the endpoint is chosen
        // by whoever calls.
        new NcHttpRequest(NcHttpRequest.Method.POST, apiPath, params, getAccessToken(), listener).execute(metaData);
    }

    void checkSubscription(String goodsKey, List<String> purchaseTokens, BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject params = new NcJSONObject();
        // Adds the store id from the environment alongside the goods key and the purchase tokens.
        params.put("pg_id", NcEnvironment.get().getPgId());
        params.put("pg_goods_key", goodsKey);
        params.put("purchase_tokens", new JSONArray(purchaseTokens));
        new NcHttpRequest(NcHttpRequest.Method.POST, Apis.CHECK_SUBSCRIPTIONS, params, getAccessToken(), listener).execute(metaData);
    }

    void getPaymentInfo(NcJSONObject params, BaseHttpRequest.Listener listener, MetaData metaData) {
        // For this GET the params are added to the URL as query parameters, and no body is sent.
        String apiPath = Utils.addParameterToUrl(Constants.ApiUri.GET_PAY_TRY_INFO, params);
        new NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, getAccessToken(), listener).execute(metaData);
    }
}
