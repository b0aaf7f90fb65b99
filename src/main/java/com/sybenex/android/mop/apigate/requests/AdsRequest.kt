/*
 * Each function returns an NcHttpRequest whose path is an Apis template filled by String.format.
 * The body is either given by the caller or empty, and the token says who calls: the app for the
 * configuration, and the session for a try and its end.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * Ad requests: the app's ad configuration (placement -> ad unit), and the try / complete / fail
 * reports around each shown ad. The first commit fixes only the paths; a try's path takes the app
 * id and the placement, complete and fail the ad_try_id the try answered.
 */
object AdsRequest {
    @JvmStatic
    fun getAdsConfiguration(appId: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.GET, String.format(Apis.GET_ADS_CONFIGURATION, appId), null,
            NcAccessToken(NcAccessToken.Type.APP, null), listener)
    }

    /**
     * The body is the caller's extraData.
     */
    @JvmStatic
    fun tryAd(session: String?, appId: String?, placement: String?, params: NcJSONObject, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // Apis.POST_TRY_AD is formatted with appId first and placement second, so its placeholders
        // must come in that order.
        return NcHttpRequest(NcHttpRequest.Method.POST, String.format(Apis.POST_TRY_AD, appId, placement), params,
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    /**
     * Completes (the ad was watched to its end) or fails the try.
     */
    @JvmStatic
    fun endAd(session: String?, adTryId: String?, completed: Boolean, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // completed picks the template; the body is an empty NcJSONObject rather than null.
        return NcHttpRequest(NcHttpRequest.Method.POST, String.format(if (completed) Apis.POST_COMPLETE_AD else Apis.POST_FAIL_AD, adTryId),
            NcJSONObject(), NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }
}
