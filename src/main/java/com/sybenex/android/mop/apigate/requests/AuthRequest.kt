/*
 * Builds, without sending, NcHttpRequest objects for session login and logout, account merge,
 * two-channel PIN authentication and external-account endpoints. Each function wraps the caller's
 * session string in a SESSION-type NcAccessToken, assembles either a JSON body or query
 * parameters, and passes method code, path, body, token and listener to NcHttpRequest. The object
 * keeps no state, so values carried between steps, such as authnToken, loginSessionId,
 * mergeSession or twoChannelAuthSession, must be supplied by the caller each time.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcAccessToken.Type
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.NcLoginType
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest.Listener
import com.sybenex.android.mop.apigate.NcJSONObject
import org.json.JSONArray
import org.json.JSONObject

// Request method codes passed to NcHttpRequest: 0 = GET, 1 = POST, 3 = DELETE
object AuthRequest {

    @JvmStatic
    fun getAuthnToken(targetAppId: String?, session: String?, listener: Listener): NcHttpRequest {
        val postData = NcJSONObject()
        postData.put("app_id", targetAppId)

        val token = NcAccessToken(Type.SESSION, session)
        return NcHttpRequest(1, "/sessions/v1.0/authn_token", postData, token, listener)
    }

    @JvmStatic
    fun loginSessionToken(authnToken: String?, authProviderCode: String?, persistentSession: Boolean, listener: Listener): NcHttpRequest {
        val excludeLoginTypeList = listOf(
            NcLoginType.Plaync,
            NcLoginType.NpEmail,
            NcLoginType.NpPhone,
            NcLoginType.Np,
            NcLoginType.Unknown
        )

        // isNullOrBlank is tested first, so NcLoginType.get is never reached with a null or blank
        // code and such codes are simply omitted.
        val postData = NcJSONObject()
        // The provider code is only sent for login types outside the excluded list
        if (!authProviderCode.isNullOrBlank() && !excludeLoginTypeList.contains(NcLoginType.get(authProviderCode))) {
            postData.put("auth_provider_code", authProviderCode)
        }

        postData.put("authn_token", authnToken)
        // Sent as the number 1 or 0, whereas postLoginSessionsPinCode sends the string "1".
        postData.put("persistent", if (persistentSession) 1 else 0)

        // This request is authorized with the authn token itself rather than with a session
        // string.
        val token = NcAccessToken(Type.SESSION, authnToken)
        return NcHttpRequest(1, "/sessions/v1.0/login_sessions;token", postData, token, listener)
    }

    @JvmStatic
    fun loginFinish(session: String?, loginSessionId: String?, deviceToken: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        val postData = NcJSONObject()
        postData.put("login_session_id", loginSessionId)

        // A null or empty device token leaves the key out entirely instead of sending an empty
        // value.
        if (!deviceToken.isNullOrEmpty()) {
            postData.put("device_token", deviceToken)
        }
        return NcHttpRequest(1, "/sessions/v1.0/sessions", postData, token, listener)
    }

    @JvmStatic
    fun logout(session: String?, listener: Listener): NcHttpRequest {
        // The placeholder is filled by NcHttpRequest.UrlFormatWithSession, not by formatting the
        // session argument here as refreshSession does.
        val path = NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s")
        val token = NcAccessToken(Type.SESSION, session)
        return NcHttpRequest(3, path, null, token, listener)
    }

    @JvmStatic
    fun refreshSession(session: String?, sessionSecret: String?, listener: Listener): NcHttpRequest {
        // String.format renders a null session as the text null, giving the path
        // /sessions/v1.0/null.
        val path = java.lang.String.format("/sessions/v1.0/%s", session)
        val token = NcAccessToken(Type.SESSION, session)

        val jsonObject = NcJSONObject()
        jsonObject.put("session_secret", sessionSecret)

        return NcHttpRequest(1, path, jsonObject, token, listener)
    }

    @JvmStatic
    fun getUserCredential(session: String?, userCredentialCode: String?, listener: Listener): NcHttpRequest {
        val path = java.lang.String.format("/account/v1.0/me/user_credentials/%s", userCredentialCode)
        val token = NcAccessToken(Type.SESSION, session)
        return NcHttpRequest(0, path, null, token, listener)
    }

    fun getCheckMergeCondition(session: String?, checkType: String, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        val getParams = NcJSONObject().apply {
            put("action_type","merge")
            put("check_type",checkType)
        }

        // Parameters go into the URL, so the GET carries no body; with checkType "x" the URL gets
        // action_type=merge and check_type=x added by Utils.addParameterToUrl.
        val apiUrl = Utils.addParameterToUrl("/account/v2.0/merge/condition;check", getParams)
        return NcHttpRequest(0, apiUrl, null, token, listener)
    }

    fun postSubscribeStatus(session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/account/v2.0/merge/subscription", JSONObject().apply{
            put("auth_type","pin_code")
            put("auth_purpose","login")
        }, token, listener)
    }

    /**
     * Options are written after the two defaults, so a matching key overrides them; with org.json,
     * a null value removes the key, so options {"auth_purpose": null} sends only auth_type.
     */
    fun postCdstStart(options: Map<String, Any?>?, session: String?, listener: Listener): NcHttpRequest {
        val post_data = JSONObject().apply{
            put("auth_type", "pin_code")
            put("auth_purpose", "login")
            options?.keys?.forEach { key ->
                val update = options[key]
                // Entries with an empty key are skipped; all other keys, including unknown ones,
                // are copied into the body unchanged.
                if (key.isNotEmpty()) {
                    put(key, update)
                }
            }
        };
        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/two_channel_auth/v1.0/cdst/start", post_data, token, listener);
    }

    /**
     * The twoChannelAuthSession value is supplied by the caller on each call, since nothing here
     * retains it.
     */
    fun postCdstPinCode(twoChannelAuthSession: String, session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/two_channel_auth/v1.0/cdst/pin_code", JSONObject().apply {
            put("two_channel_auth_session", twoChannelAuthSession)
        }, token, listener)
    }

    fun getCdstResult(twoChannelAuthSession: String, session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        val getParams = NcJSONObject().apply {
            put("two_channel_auth_session", twoChannelAuthSession)
        }

        // The session value travels as a query parameter rather than in a body, matching the other
        // GET requests in this object.
        val apiUrl = Utils.addParameterToUrl("/two_channel_auth/v1.0/cdst/result",getParams)
        return NcHttpRequest(0, apiUrl, null, token, listener)
    }

    fun getMergeSubscription(subscriptionId: String, session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        val getParams = NcJSONObject().apply {
            put("subscription_id", subscriptionId)
        }

        val apiUrl = Utils.addParameterToUrl("/account/v2.0/merge/subscription",getParams)
        return NcHttpRequest(0, apiUrl, null, token, listener)
    }

    fun postMergeStart(session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/account/v2.0/merge;start", JSONObject().apply{
            put("action_type", "merge")
        }, token, listener)
    }

    fun postCdstPresent(pinCode: String, session: String?, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/two_channel_auth/v1.0/cdst/present",JSONObject().apply{
            put("pin_code",pinCode)
        } , token, listener)
    }

    fun postCdstFinish(ticket: String, options: Map<String, Any?>?, session: String?, listener: Listener): NcHttpRequest {
        // ticket is written first, so an options entry named ticket replaces it, and a null value
        // for it removes it.
        val post_data = JSONObject().apply {
            put("ticket", ticket)

            options?.keys?.forEach { key ->
                val update = options[key]
                if (key.isNotEmpty()) {
                    put(key, update)
                }
            }
        }

        val token = NcAccessToken(Type.SESSION, session)

        return NcHttpRequest(1, "/two_channel_auth/v1.0/cdst/finish", post_data, token, listener)
    }

    fun postLoginSessionsPinCode(token: String, session: String?, listener: Listener): NcHttpRequest {
        val post_data = JSONObject().apply {
            put("pin_code_token", token)
            // persistent is fixed at "1" here; callers cannot request a non-persistent session
            // through this function.
            put("persistent", "1")
        }

        // This local shadows the token parameter, whose string is already stored as
        // pin_code_token; from here on, token means the session credential.
        val token = NcAccessToken(Type.SESSION, session)
        return NcHttpRequest(1, "/sessions/v1.0/login_sessions;pin_code", post_data, token, listener)
    }

    /**
     * Authorized with user A's session, and listener may be null here, unlike in the other
     * functions.
     */
    fun postMergeEnd(userASession: String, userAId: String, mergeSession: String, listener: Listener?): NcHttpRequest {
        val post_data = JSONObject().apply {
            put("merge_session", mergeSession)
            put("user_id", userAId)
        }

        val token = NcAccessToken(Type.SESSION, userASession)
        return NcHttpRequest(1, "/account/v2.0/merge;end", post_data, token, listener)
    }

    fun getObligations(session: String?, mergeSession: String, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)

        // The merge session id becomes a path segment; a null cannot arrive because the parameter
        // is non-null.
        val apiUrl = java.lang.String.format("/account/v2.0/merge/%s/obligations", mergeSession)
        return NcHttpRequest(0, apiUrl, null, token, listener)
    }

    fun postMergeSessionGameAccount(session: String?, mergeSession: String, appGroupCode: String, gameAccountId: String, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)
        val apiUrl = java.lang.String.format("/account/v2.0/merge/%s/game_account", mergeSession)

        // The selection is always a one-element array holding a single app group and game account
        // pair.
        val game_account_selection = JSONArray().put(NcJSONObject().apply {
            put("app_group_code", appGroupCode)
            put("game_account_id", gameAccountId)
        })

        val post_data = NcJSONObject().apply {
            put("game_account_selection", game_account_selection);
        };

        return NcHttpRequest(1, apiUrl, post_data, token, listener);
    }

    fun getAppIdGroupCode(session: String?, appId: String, listener: Listener): NcHttpRequest {
        val token = NcAccessToken(Type.SESSION, session)
        val apiUrl = java.lang.String.format("/apps/v1.0/%s/group_code", appId)

        return NcHttpRequest(0, apiUrl, null, token, listener)
    }

    /**
     * All three body fields are non-null parameters, so each is always present in the POST.
     */
    fun postAccountMyExternalAccount(session: String?, authProviderCode: String, authnToken: String, appId: String, listener: Listener): NcHttpRequest {
        val postData = NcJSONObject().apply {
            put("auth_provider_code", authProviderCode)
            put("authn_token", authnToken)
            put("app_id", appId)
        }
        val token = NcAccessToken(Type.SESSION, session)
        val path = "/account/v2.0/me/external_account"

        return NcHttpRequest(1, path, postData, token, listener)
    }

    fun deleteAccountMyExternalAccount(session: String?, authProviderCode: String, listener: Listener): NcHttpRequest {
        // Kotlin's String.format is used here instead of java.lang.String.format, with the same
        // result; the provider code names the account link to DELETE.
        val path = String.format("/account/v2.0/me/external_account/%s", authProviderCode)
        val token = NcAccessToken(Type.SESSION, session)
        return NcHttpRequest(3, path, null, token, listener)
    }
}
