/*
 * Builds user and account requests, each carrying the session in a SESSION-type NcAccessToken.
 * Reads are GETs with a null body, and the token and file registrations are POSTs that send params
 * as the body. The game profile image path is shared by a POST that registers an image and a
 * DELETE that removes it; the DELETE moves its params into the query string because it sends no
 * body.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import org.json.JSONObject

internal object UserRequest {

    /**
     * gameCode is formatted into the path, so a null code appears as the text null. session must
     * be non-null here, while several sibling methods accept a null session.
     */
    internal fun getAccountsByGameCode(gameCode: String?, session: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val path = String.format("/users/v1.0/me/games/%s/accounts", gameCode)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, path, null, accessToken, listener)
    }

    internal fun getProfileImageToken(params: JSONObject?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.POST, "/fizz/v2.0/tokens", params, accessToken, listener)
    }

    internal fun registerPermanentFile(params: JSONObject?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.POST, "/fizz/v2.0/permanent_files", params, accessToken, listener)
    }

    /**
     * Unlike the other POSTs in this object, this one passes the extra value 33 to NcHttpRequest,
     * as StorageRequest's builders do.
     */
    internal fun registerGameProfileImage(params: JSONObject?, gameAccountId: String?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val apiPath = String.format("/profileimage/v1.0/my/game_profile_images/%s", gameAccountId)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.POST, apiPath, params, accessToken, 33, listener)
    }

    /**
     * params reaches the server only as query parameters added by Utils.addParameterToUrl; the
     * body argument is null.
     */
    internal fun removeGameProfileImage(params: JSONObject?, gameAccountId: String?, session: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        var apiPath = String.format("/profileimage/v1.0/my/game_profile_images/%s", gameAccountId)
        apiPath = Utils.addParameterToUrl(apiPath, params)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.DELETE, apiPath, null, accessToken, listener)
    }

    internal fun getMyProfile(session: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // String.format with no arguments returns the path unchanged.
        val apiPath = String.format("/users/v1.0/me/user_profile")
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, apiPath, null, accessToken, listener)
    }

    internal fun getAccountInfo(session: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, "/account/v1.0/me/user_credentials", null, accessToken, listener)
    }

    internal fun getAccountCountry(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, "/account/v1.0/me/country", null, accessToken, listener)
    }
}
