/*
 * Builds the four push device calls on one path, told apart by HTTP method: POST registers, PUT
 * updates options, DELETE unregisters and GET reads. All of them send the session token and the
 * device fields from makeParams, in the body for POST and PUT.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * Push device token registration requests (/mobile_push/v1.0/device).
 */
object PushDeviceRequest {
    private const val PATH_DEVICE = "/mobile_push/v1.0/device"

    /**
     * Registers the token; options (e.g. ad_push_enable, night_push_enable) go into the body
     * beside the device fields.
     */
    @JvmStatic
    fun registerDeviceToken(session: String?, deviceToken: String, options: Map<String, Any?>?,
                            listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.POST, PATH_DEVICE, makeParams(deviceToken, options),
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun updateDeviceTokenOptions(session: String?, deviceToken: String, options: Map<String, Any?>?,
                                 listener: BaseHttpRequest.Listener): NcHttpRequest {
        // Sends the same body as registerDeviceToken; only the HTTP method differs.
        return NcHttpRequest(NcHttpRequest.Method.PUT, PATH_DEVICE, makeParams(deviceToken, options),
            NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    /**
     * For DELETE and GET the device fields travel in the query string (a DELETE carries no body).
     */
    @JvmStatic
    fun unregisterDeviceToken(session: String?, deviceToken: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // makeParams gets no options here, so only the three device fields reach the query.
        return NcHttpRequest(NcHttpRequest.Method.DELETE, Utils.addParameterToUrl(PATH_DEVICE, makeParams(deviceToken, null)),
            null, NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    @JvmStatic
    fun getDeviceTokenInfo(session: String?, deviceToken: String, listener: BaseHttpRequest.Listener): NcHttpRequest {
        return NcHttpRequest(NcHttpRequest.Method.GET, Utils.addParameterToUrl(PATH_DEVICE, makeParams(deviceToken, null)),
            null, NcAccessToken(NcAccessToken.Type.SESSION, session), listener)
    }

    /**
     * Options are written first and the three device fields last; with null options, the object
     * holds only app_id, push_provider_code and device_token.
     */
    private fun makeParams(deviceToken: String, options: Map<String, Any?>?): NcJSONObject {
        return NcJSONObject().apply {
            options?.forEach { (key, value) -> put(key, value) }
            put("app_id", NcPlatformSdk.getAppIdInternal())
            // Every call uses PushRequest's GCM provider code.
            put("push_provider_code", PushRequest.VALUE_PUSH_PROVIDER_CODE_GCM)
            put("device_token", deviceToken)
        }
    }
}
