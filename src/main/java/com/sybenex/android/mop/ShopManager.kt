/*
 * Gates shop, quota, limit, subscription and warehouse calls on SDK initialization and, in most
 * cases, on a stored session, then sends each call through a ShopRequest and reports the outcome
 * to the caller's NcCallback. Each entry point first runs checkCommonError. When that returns
 * true, the callback has already been handed off and the method returns without a request.
 * Otherwise the current session from NcPreference, plus any pgId or game account id, goes to the
 * request builder. A listener from getHttpRequestListener then turns the HTTP response into a
 * success or error result. The two refund dialogs use the same gate but answer on dismissal rather
 * than over the network.
 */
package com.sybenex.android.mop

import android.content.Context
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.ShopRequest
import com.sybenex.android.mop.extensions.logd
import com.sybenex.android.mop.internal.CommonRefundAlertDialog
import com.sybenex.android.mop.internal.CommonRefundRestrictionDialog
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONObject

object ShopManager : BaseManager() {
    /**
     * Shorthand for the gate with the session check turned on; every entry point except
     * getGameGoodsList goes through it.
     */
    private fun checkCommonErrorWithSession(domain: Int, callback: NcCallback?): Boolean {
        return checkCommonError(domain, true, callback)
    }

    /**
     * Returns true when the request must not proceed and the callback has already been handed off.
     * An uninitialized SDK is reported as NOT_INITIALIZED, and, when checkSession is set, a null
     * or empty session goes to logoutInternalWithCallback. Initialization is tested first, so an
     * uninitialized SDK never reaches the session test.
     */
    private fun checkCommonError(domain: Int,
                                 checkSession: Boolean,
                                 callback: NcCallback?
    ): Boolean {
        logd("check common error")
        if (!NcPlatformSdk.isInitialized()) {
            sendInitializeError(domain, NcError.Error.NOT_INITIALIZED, callback)
            return true
        }
        if (checkSession) {
            val session = NcPreference.getSession()
            // An empty string counts the same as no session, so a session of "" leads to the
            // logout path, not to a request with a blank session.
            if (session == null || session.isEmpty()) {
                logoutInternalWithCallback(domain, callback)
                return true
            }
        }
        return false
    }

    /**
     * Builds the listener shared by all request methods; the MetaData supplies the apiDomain that
     * labels error results.
     */
    private fun getHttpRequestListener(callback: NcCallback?, meta: MetaData): BaseHttpRequest.Listener {
        return object: BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                callback?.onCompleted(NcResultBuilder.buildSuccess(response.data))
            }
            /**
             * Error responses go to checkSessionError together with the handler that builds the
             * domain-tagged error result for the callback.
             */
            override fun onError(response: HttpResponse) {
                checkSessionError(response, { errorResponse ->
                    callback?.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
                }, meta)
            }
        }
    }

    /**
     * Shows the refund alert in the given display type. On dismissal the callback gets a success
     * whose JSON carries the dialog's result under "status".
     */
    internal fun showAbnormalRefundAlert(context: Context, displayType: Int, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        val dialog = CommonRefundAlertDialog.build(context)
        dialog.setDisplayType(displayType)
        // The result is read when the dialog is dismissed, so it reflects whatever the dialog
        // recorded before closing.
        dialog.setOnDismissListener {
            if (callback != null) {
                val json = NcJSONObject()
                json.put("status", dialog.getResult())
                callback.onCompleted(NcResultBuilder.buildSuccess(json))
            }
        }
        dialog.show()
    }

    /**
     * Uses the same gate as the alert, but the success sent on dismissal carries no data.
     */
    internal fun showAbnormalRefundRestriction(context: Context, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        val dialog = CommonRefundRestrictionDialog.build(context)
        dialog.setOnDismissListener {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess())
            }
        }
        dialog.show()
    }

    internal fun getPaymentGoodsQuotas(goodsKeys: List<String>, extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        // The session is read again here; the gate has just confirmed it is neither null nor
        // empty.
        ShopRequest.getPaymentGoodsQuota(goodsKeys, extraData, NcPreference.getSession() , getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getGameGoodsQuotas(goodsIds: List<String>, currencyGroupId: String, extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getGameGoodsQuota(goodsIds, currencyGroupId, extraData, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getAbnormalRefundPolicyInfo(callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getRebillingCount(NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getMyWareHouseItems(params: JSONObject?, pageIndex: Int, pageSize: Int, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getMyWareHouseItems(params, pageIndex, pageSize, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getMyLimit(extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        // The game account id from preferences is sent with the request, but the gate does not
        // check it, only the session.
        ShopRequest.getMyLimit(NcPreference.getGameAccountId(), extraData, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun registerMyLimit(limitId: String, extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.registerMyLimit(NcPreference.getGameAccountId(), limitId, extraData, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getLimits(callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getLimits(NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getGameGoodsListForDisplay(displayKey: String, currencyGroupId: String, extraData: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getGoodsListForDisplay(displayKey, currencyGroupId, extraData, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getMySubscriptions(callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getMySubscriptions(NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getSubscriptions(callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        // pgId from NcEnvironment is sent ahead of the session.
        ShopRequest.getSubscriptions(NcEnvironment.get().pgId, NcPreference.getSession(), getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getMarketGoods(goodsKeys: List<String>, options: Map<String, Any?>?, callback: NcCallback?, meta: MetaData) {
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        // The argument order here is pgId, session, then goodsKeys and options, which differs from
        // getPaymentGoodsQuota, where the keys come first.
        ShopRequest.getMarketGoods(NcEnvironment.get().pgId, NcPreference.getSession(), goodsKeys, options, getHttpRequestListener(callback, meta)).execute(meta)
    }


    internal fun getGameGoodsList(
        goodsKeys: List<String>?,
        extraData: Map<String, Any?>?,
        callback: NcCallback?,
        meta: MetaData
    ) {
        // The only entry point that skips the session check. Initialization is still required, but
        // a null or empty session is passed to the request as it is.
        if (checkCommonError(meta.apiDomain, false, callback)) return
        ShopRequest.getGameGoodsList(
            NcEnvironment.get().pgId,
            NcPreference.getSession(),
            goodsKeys,
            extraData,
            getHttpRequestListener(callback, meta)).execute(meta)
    }

    internal fun getMyGameGoodsPolicy(
        goodsKeys: List<String>?,
        extraData: Map<String, Any?>?,
        callback: NcCallback?,
        meta: MetaData
    ) {
        // Unlike getGameGoodsList, this call requires a non-empty session.
        if (checkCommonErrorWithSession(meta.apiDomain, callback)) return
        ShopRequest.getMyGameGoodsPolicy(
            NcEnvironment.get().pgId,
            NcPreference.getSession(),
            goodsKeys,
            extraData,
            getHttpRequestListener(callback, meta)).execute(meta)
    }
}
