package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * Geolocation, device factor and good review requests.
 */
object ExtraRequest {
    /**
     * Country of the caller's IP, read as "geolocation". A null session sends the app token.
     */
    @JvmStatic
    fun getGeoLocation(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = if (session == null) NcAccessToken(NcAccessToken.Type.APP, null)
                          else NcAccessToken(NcAccessToken.Type.SESSION, session)
        return NcHttpRequest(NcHttpRequest.Method.GET, "/geolocations/v1.0/me", null, accessToken, listener)
    }

    /**
     * Sends the device factor; the answer carries the device_token used at login.
     */
    @JvmStatic
    fun sendDeviceFactor(params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, "/device_id/v1.0/devices", params,
            NcAccessToken(NcAccessToken.Type.APP, null), listener)
    }

    @JvmStatic
    fun getGoodReviewsStatus(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.GET, "/good_reviews/v2.0/reviews/me/status", null,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun postGoodReviews(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, "/good_reviews/v2.0/reviews", params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }
}
