/*
 * Builds the two-factor calls, all under the session token: the status check and authentication,
 * plus list, register, remove and rename on the registered-device collection. Remove and rename
 * address one device by appending its id to the collection path. Bodies are org.json JSONObjects
 * filled here from the arguments.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.apigate.BaseHttpRequest
import org.json.JSONObject

/**
 * Requests of NcTwoFactorAuth. The registered devices are the DEVICE_ID_SEND_FACTOR collection.
 */
internal object TwoFactorAuthRequest {

    internal fun getActiveStatus(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, Apis.TWO_FACTOR_AUTH_STATUS, null, accessToken, listener)
    }

    internal fun authenticate(targetAppId: String?, deviceId: String?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // org.json drops a key whose value is null under both put and putOpt, so a null
        // targetAppId or deviceId leaves that field out of the body.
        val params = JSONObject()
        params.put("app_id", targetAppId)
        params.putOpt("device_id", deviceId)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.TWO_FACTOR_AUTH_AUTHENTICATE, params, accessToken, listener)
    }

    /**
     * Answers {limit, devices:[{device_id, registered, description}]}.
     */
    internal fun getDevices(session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.GET, Apis.DEVICE_ID_SEND_FACTOR, null, accessToken, listener)
    }

    /**
     * Registers this device; answers the device {device_id, registered, description}.
     */
    internal fun registerDevice(deviceId: String?, description: String?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // As in authenticate, a null deviceId or description is left out rather than sent as null.
        val params = JSONObject()
        params.put("device_id", deviceId)
        params.put("description", description)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.POST, Apis.DEVICE_ID_SEND_FACTOR, params, accessToken, listener)
    }

    internal fun removeDevice(deviceId: String?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        // For deviceId "abc", the path is the collection path followed by /abc; a null id becomes
        // the segment null.
        val path = String.format("%s/%s", Apis.DEVICE_ID_SEND_FACTOR, deviceId)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.DELETE, path, null, accessToken, listener)
    }

    internal fun renameDevice(deviceId: String?, description: String?, session: String?, listener: BaseHttpRequest.Listener): NcHttpRequest {
        val path = String.format("%s/%s", Apis.DEVICE_ID_SEND_FACTOR, deviceId)
        val params = JSONObject()
        // Only the description travels in the body; the device is picked by the path.
        params.put("description", description)
        val accessToken = NcAccessToken(NcAccessToken.Type.SESSION, session)

        return NcHttpRequest(NcHttpRequest.Method.PUT, path, params, accessToken, listener)
    }
}
