/*
 * Builds, without sending, a GET request with an app token and no session that asks the platform
 * code service for the country code values, using query fields made from the given country.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

object PolicyRequest {
    @JvmStatic
    fun checkRequired(country: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val params = NcJSONObject().also {
            // Two query fields are sent: key is the fixed string "value", and value is the
            // caller's country string.
            it.put("key", "value")
            it.put("value", country)
        }


        return NcHttpRequest(
        0, // GET
        Utils.addParameterToUrl(
            "/platform_code/v1.0/codes/nrn:np:code:country/values", params),
        null,
        NcAccessToken(NcAccessToken.Type.APP, null),
        listener)
    }
}
