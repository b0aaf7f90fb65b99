/*
 * Builds the request objects for shop endpoints: warehouse items, purchase quotas, purchase
 * limits, goods lists and subscriptions. Each method puts the session into a SESSION-type
 * NcAccessToken and gathers parameters in an NcJSONObject, usually starting from the caller's
 * extra data via Utils.mapToJson, then adds its own fixed keys. POSTs hand that object over as the
 * body, while most GETs append it to the path with Utils.addParameterToUrl. No state is kept
 * between calls, so the methods can be called in any order, and each returns a new NcHttpRequest.
 */
package com.sybenex.android.mop.apigate.requests

import android.text.TextUtils
import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.extensions.loge
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ShopRequest {
    /**
     * Log tag for the loge calls made when caller parameters cannot be turned into JSON.
     */
    private val TAG = ShopRequest::class.java.simpleName

    /**
     * POSTs for one page of the user's warehouse items. The paging keys are put onto the caller's
     * params, or onto an empty object if params is null or wrapping it throws JSONException, so
     * pageIndex 2 and pageSize 20 always reach the body as page_index 2 and page_size 20.
     */
    internal fun getMyWareHouseItems(params: JSONObject?, pageIndex: Int, pageSize: Int, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        val safeParam = try {
            params?.let { NcJSONObject(it) } ?: NcJSONObject()
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        safeParam.put("page_index", pageIndex)
        safeParam.put("page_size", pageSize)

        return NcHttpRequest(NcHttpRequest.Method.POST, "/mobile_warehouse/v1.0/my/items", safeParam, accessToken, listener)
    }

    /**
     * Posts a purchase-quota query keyed by goods keys. The pg_id is read from the global
     * NcEnvironment, not taken from the caller.
     */
    internal fun getPaymentGoodsQuota(
            goodsKeys: List<String>?,
            extraData: Map<String, Any?>?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        // A JSONException from the extra-data conversion is logged, and the request goes on with
        // only the fixed keys.
        val safeParam = try {
            NcJSONObject(Utils.mapToJson(extraData))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        safeParam.put("pg_id", NcEnvironment.get().getPgId())
        safeParam.put("pg_goods_keys", JSONArray(goodsKeys))

        return NcHttpRequest(NcHttpRequest.Method.POST, "/mobile_limit/v1.0/me/purchase_quota", safeParam, accessToken,listener)
    }

    /**
     * Uses the same path as getPaymentGoodsQuota, but names goods by id within a currency group.
     * It sends no pg_id unless extraData carries one.
     */
    internal fun getGameGoodsQuota(
            goodsIds: List<String>?,
            currencyGroupId: String?,
            extraData: Map<String, Any?>?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val safeParam = try {
            NcJSONObject(Utils.mapToJson(extraData))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        safeParam.put("goods_ids", JSONArray(goodsIds))
        safeParam.put("currency_group_id", currencyGroupId)

        return NcHttpRequest(NcHttpRequest.Method.POST, "/mobile_limit/v1.0/me/purchase_quota", safeParam, accessToken,listener)
    }

    /**
     * Reads the limits for one game account with a GET. The extraData entries and game_account_id
     * become query parameters on the same path that registerMyLimit posts to.
     */
    internal fun getMyLimit(
            gameAccountId: String?,
            extraData: Map<String, Any?>?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val safeParam = try {
            NcJSONObject(Utils.mapToJson(extraData))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        safeParam.put("game_account_id", gameAccountId)

        // A GET carries no body: the parameters go in the query string, as the other GETs here.
        val apiPath = Utils.addParameterToUrl("/mobile_limit/v1.0/me/limits", safeParam)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, safeParam, accessToken,listener)
    }

    /**
     * Registers a limit by POSTing limit_id and game_account_id, together with any extraData keys,
     * to the path that getMyLimit reads from.
     */
    internal fun registerMyLimit(
            gameAccountId: String?,
            limitId: String?,
            extraData: Map<String, Any?>?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val safeParam = try {
            NcJSONObject(Utils.mapToJson(extraData))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        safeParam.put("limit_id", limitId)
        safeParam.put("game_account_id", gameAccountId)

        return NcHttpRequest(NcHttpRequest.Method.POST, "/mobile_limit/v1.0/me/limits", safeParam, accessToken,listener)
    }

    /**
     * Takes no parameters, yet passes an empty NcJSONObject, while the other parameterless GETs
     * here pass null.
     */
    internal fun getLimits(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, "/mobile_limit/v1.0/limits", NcJSONObject(), accessToken, listener)
    }

    internal fun getRebillingCount(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, "/mpay/v1.0/payments/rebilling/count", null, accessToken, listener)
    }

    /**
     * The query string carries every extraData entry plus display_key and currency_group_id.
     */
    internal fun getGoodsListForDisplay(
            displayKey: String?,
            currencyGroupId: String?,
            extraData: Map<String, Any?>?,
            session: String?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val safeParam = try {
            NcJSONObject(Utils.mapToJson(extraData))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
            NcJSONObject()
        }

        with(safeParam) {
            put("display_key", displayKey)
            put("currency_group_id", currencyGroupId)
        }

        var apiPath = Utils.addParameterToUrl("/mobile_goods/v1.0/display_policies/goods", safeParam)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, safeParam, accessToken, listener)
    }

    internal fun getMySubscriptions(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, "/mpay/v1.0/subscription/me/subscriptions", null, accessToken, listener)
    }

    /**
     * Only pg_id goes into the query; for example, pgId 3 adds pg_id 3. The body is null.
     */
    internal fun getSubscriptions(pgId: Int, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val safeParam = NcJSONObject()

        safeParam.put("pg_id", pgId)

        val apiPath = Utils.addParameterToUrl("/mpay/v1.0/subscription/policies", safeParam)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, accessToken, listener)
    }

    /**
     * pgId fills the path segment, so 12 gives /mobile_goods/v1.0/stores/12/goods. The options and
     * the joined goods keys become query parameters. If the options conversion throws, safeParam
     * stays the empty object created first.
     */
    internal fun getMarketGoods(
            pgId: Int,
            session: String?,
            goodsKeys: List<String>?,
            options: Map<String, Any?>?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        var safeParam = NcJSONObject()

        try {
            safeParam = NcJSONObject(Utils.mapToJson(options))
        } catch (e: JSONException) {
            loge(TAG, "JSONException", e)
        }

        // goodsKeys must not be null, since !! throws NullPointerException. Keys ["a","b"] become
        // "a,b", and an empty list still sends pg_goods_keys as an empty string.
        safeParam.put("pg_goods_keys", TextUtils.join(",", goodsKeys!!))

        var apiPath = String.format("/mobile_goods/v1.0/stores/%s/goods", pgId)
        apiPath = Utils.addParameterToUrl(apiPath, safeParam)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, accessToken, listener)
    }

    /**
     * Shares getGameGoodsParams with getMyGameGoodsPolicy, so both build the same query and differ
     * only in the path.
     */
    internal fun getGameGoodsList(
            pgId: Int,
            session: String?,
            goodsKeys: List<String>?,
            extraData: Map<String, Any?>?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        // toMutableMap gives the helper a new map instead of the caller's map.
        val parameters = getGameGoodsParams(pgId, goodsKeys, extraData?.toMutableMap())
        var apiPath = Utils.addParameterToUrl("/goods/v2.0/goods", parameters)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, accessToken, listener)
    }

    internal fun getMyGameGoodsPolicy(
            pgId: Int,
            session: String?,
            goodsKeys: List<String>?,
            extraData: Map<String, Any?>?,
            listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val parameters = getGameGoodsParams(pgId, goodsKeys, extraData?.toMutableMap())
        var apiPath = Utils.addParameterToUrl("/goods/v2.0/me/goods/policy", parameters)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, accessToken, listener)
    }

    /**
     * pg_goods_keys and pg_id are set only when goodsKeys has entries, and then each extraData
     * entry except pg_id is copied in. For example, pgId 5, keys ["k1","k2"] and extra {pg_id=9,
     * lang=en} give pg_goods_keys "k1,k2", pg_id 5 and lang en. With no keys, the result has no
     * pg_id at all.
     */
    private fun getGameGoodsParams(
        pgId: Int,
        goodsKeys: List<String>?,
        extraData: MutableMap<String, Any?>?
    ): NcJSONObject {
        val params = NcJSONObject()

        if (!goodsKeys.isNullOrEmpty()) {
            params.apply {
                put("pg_goods_keys", goodsKeys.joinToString(","))
                put("pg_id", pgId)
            }
        }

        // "pg_id" from extra data never overrides the one set above
        extraData?.filter { it.key != "pg_id" }?.run {
            forEach {
                params.put(it.key, it.value)
            }
        }

        return params
    }
}
