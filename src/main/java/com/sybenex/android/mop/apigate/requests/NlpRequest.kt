/*
 * Builds the translation NcHttpRequests: a health check for a region, sent with the app token, and
 * two POSTs of caller-given params under the session token.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * Translation (NLP) requests.
 */
object NlpRequest {
    @JvmStatic
    fun checkHealth(region: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // The region is added to the health path by Utils.addParameterToUrl as a query parameter
        // named region.
        val params = mutableMapOf<String, String>().apply {
            put("region", region)
        }
        return NcHttpRequest(NcHttpRequest.Method.GET, Utils.addParameterToUrl(Apis.NLP_TRANSLATION_HEALTH, params), null,
            NcAccessToken(NcAccessToken.Type.APP, null), listener)
    }

    @JvmStatic
    fun translateShortText(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // params are passed as given, and their fields are set by the caller.
        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.NLP_TRANSLATION_SHORT_TEXT, params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun transliterateUsername(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.NLP_TRANSLATION_USERNAME, params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }
}
