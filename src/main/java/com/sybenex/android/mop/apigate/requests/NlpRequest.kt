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
        val params = mutableMapOf<String, String>().apply {
            put("region", region)
        }
        return NcHttpRequest(NcHttpRequest.Method.GET, Utils.addParameterToUrl("/translation/v1.0/health", params), null,
            NcAccessToken(NcAccessToken.Type.APP, null), listener)
    }

    @JvmStatic
    fun translateShortText(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, "/translation/v1.0/short_text", params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun transliterateUsername(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, "/translation/v1.0/username", params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }
}
