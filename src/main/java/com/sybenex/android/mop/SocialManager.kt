/*
 * Obtains a Facebook OAuth client code for the saved session and hands it to the caller's
 * NcCallback as a JSON object with a "code" field. It first asks the server through SocialRequest.
 * If the server's error code is in NCSOCIAL_CLIENT_CODE_ERROR_LIST, it switches to a web login in
 * NcCustomTabFragment. For that path a callback is registered under WEB_CLIENT_CODE before the
 * activity starts, so the web result has a listener waiting.
 */
package com.sybenex.android.mop

import android.app.Activity
import android.os.Bundle
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.SocialRequest
import com.sybenex.android.mop.internal.InternalCallback
import com.sybenex.android.mop.internal.InternalCallbackHelper
import com.sybenex.android.mop.utils.NcResultBuilder

object SocialManager : BaseManager() {

    /**
     * Request Facebook OAuth client code
     */
    fun getFacebookOAuthClientCode(activity: Activity, callback: NcCallback, meta: MetaData) {
        val session = NcPreference.getSession()

        // A null or empty session fails at once with INVALID_SESSION, and no request is sent.
        if (session.isNullOrEmpty()) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_SESSION))
            return
        }

        SocialRequest.getAccessToken(NcLoginType.Facebook.code, session, object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                val data = response.data
                if (data != null) {
                    val token = data.optString("token")
                    val type = data.optString("type")

                    // Both conditions must hold: a non-empty token and a type of exactly "code". A
                    // valid token with any other type still gives INVALID_RESPONSE_DATA.
                    if (token.isNullOrEmpty() || type != "code") {
                        callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                        return
                    }

                    // The token is returned under the key "code", so the server path and the web
                    // path give results of the same shape.
                    val jo = NcJSONObject()
                    jo.put("code", token)
                    callback.onCompleted(NcResultBuilder.buildSuccess(jo))
                } else {
                    callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                }
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(response, { errorResponse ->
                    val error = errorResponse.error
                    val errorCode = error?.optInt("error")

                    // Only error codes in this list start the web login; any other error is passed
                    // on as the server reported it.
                    if (NcError.NP.NCSOCIAL_CLIENT_CODE_ERROR_LIST.contains(errorCode)) {
                        // Fall back to the web login flow to obtain the client code
                        if (isEmptyThirdPartyAuthWebUrl()) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.NOT_SET_SERVER_URL, "3rd party auth web url is not set."))
                        } else {
                            // Registering must come before the activity starts, or a result that
                            // arrives from the web flow would have no callback.
                            registerClientCodeCallback(callback, meta.apiDomain)
                            startAuthWebView(activity, NcLoginType.Facebook, 2)
                        }
                    } else {
                        callback.onCompleted(NcResultBuilder.buildError(errorResponse.error))
                    }
                }, meta)
            }
        }).execute(meta)
    }

    /**
     * A null URL and an empty URL both count as not set.
     */
    private fun isEmptyThirdPartyAuthWebUrl(): Boolean = NcEnvironment.get().thirdpartyAuthWebUrl.isNullOrEmpty()

    private fun registerClientCodeCallback(callback: NcCallback, apiDomain: Int) {
        // The data array is read by position: index 0 is the success flag and index 1 is the code
        // String or the error Int. For example, [true, "abc"] gives {"code":"abc"}, [true] gives
        // "data is invalid", [true, ""] gives "code is invalid", and [] gives
        // INVALID_RESPONSE_DATA.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.WEB_CLIENT_CODE, InternalCallback { data ->
            if (data.isNotEmpty()) {
                // A first element that is null or not a Boolean is treated as a failure.
                val isSuccess = data[0] as? Boolean == true

                if (isSuccess) {
                    if (data.size > 1) {
                        val code = data[1] as? String

                        if (!code.isNullOrEmpty()) {
                            val result = NcJSONObject()
                            result.put("code", code)
                            callback.onCompleted(NcResultBuilder.buildSuccess(result))
                        } else {
                            callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA.errorCode, "code is invalid"))
                        }
                    } else {
                        callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA.errorCode, "data is invalid"))
                    }
                } else {
                    if (data.size > 1) {
                        // A second element that is not an Int becomes error code 0 before the
                        // lookup, so [false, "x"] looks up code 0.
                        val errorCode = data[1] as? Int ?: 0
                        val error = NcError.Error.getError(errorCode)
                        callback.onCompleted(NcResultBuilder.buildError(apiDomain, error))
                    } else {
                        callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                    }
                }
            } else {
                callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
            }
        })
    }

    private fun startAuthWebView(activity: Activity, loginType: NcLoginType, action: Int) {
        // The login data lists only the requested login type.
        val loginData = LoginData(true, true, listOf(loginType.code), false)

        startCustomTabLoginWeb(activity, loginData, action, loginType.code)
    }

    private fun startCustomTabLoginWeb(activity: Activity, loginData: LoginData, action: Int, loginType: String?) {
        val bundle = Bundle()

        bundle.putInt("extra_action", action)

        // The login type extra is left out when the type is null or empty.
        if (!loginType.isNullOrEmpty()) {
            bundle.putString("extra_key_login_type", loginType)
        }

        bundle.putSerializable("extra_key_login_data", loginData)
        bundle.putBoolean("extra_key_is_transfer", false)
        // These extras mark the launch as a client-code request and not a transfer.
        bundle.putBoolean("extra_key_is_client_code", true)

        Utils.startNcSingleTopActivity(activity, NcCustomTabFragment::class.java, bundle)
    }
}
