/*
 * Builds a session-authenticated GET for the access token of one external auth provider.
 * authProvider fills the path segment, so "x" gives
 * /account/v2.0/me/external_account/x/access_token.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest

internal object SocialRequest {
    private val TAG = SocialRequest::class.java.simpleName

    internal fun getAccessToken(authProvider: String, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)
        val path = String.format("/account/v2.0/me/external_account/%s/access_token", authProvider)

        return NcHttpRequest(NcHttpRequest.Method.GET, path, null, accessToken, listener)
    }
}
