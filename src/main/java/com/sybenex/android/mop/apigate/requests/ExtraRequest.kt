/*
 * Builds the NcHttpRequests for geolocation, the device factor, good reviews and YouTube rewards
 * from fixed Apis paths. GET calls send no body, and POST calls send the caller's params as given.
 * sendDeviceFactor always uses the app token, getGeoLocation chooses its token by whether a
 * session exists, and the rest always send a session token.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * Geolocation, device factor, good review and YouTube reward requests.
 */
object ExtraRequest {
    /**
     * Country of the caller's IP, read as "geolocation". A null session sends the app token.
     */
    @JvmStatic
    fun getGeoLocation(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // For example, getGeoLocation(null, l) goes out with the app token, and getGeoLocation(s,
        // l) goes out with s as the session token.
        val accessToken = if (session == null) NcAccessToken(NcAccessToken.Type.APP, null)
                          else NcAccessToken(NcAccessToken.Type.SESSION, session)
        return NcHttpRequest(NcHttpRequest.Method.GET, Apis.GEOLOCATIONS, null, accessToken, listener)
    }

    /**
     * Sends the device factor; the answer carries the device_token used at login.
     */
    @JvmStatic
    fun sendDeviceFactor(params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // Takes no session, so it can be sent before any login.
        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.DEVICE_ID_SEND_FACTOR, params,
            NcAccessToken(NcAccessToken.Type.APP, null), listener)
    }

    @JvmStatic
    fun getGoodReviewsStatus(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // A null session is still passed as a session token here, unlike in getGeoLocation.
        return NcHttpRequest(NcHttpRequest.Method.GET, Apis.GOOD_REVIEWS_STATUS, null,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun postGoodReviews(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.GOOD_REVIEWS, params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    /**
     * Delivers the YouTube reward the Google module answered; the body is the module's answer and
     * the caller's extraData (no field is fixed by the callers).
     */
    @JvmStatic
    fun deliverYoutubeRewards(session: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.DELIVER_YOUTUBE_REWARDS, params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }
}
