package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject

import kotlin.jvm.JvmStatic

/**
 * "디바이스 푸시 관련" 요청 만드는 클래스.
 *
 */
object PushRequest {
    /**
     * Every device topic request sends this as push_provider_code.
     */
    const val VALUE_PUSH_PROVIDER_CODE_GCM = "GCM"
    /**
     * 디바이스에 등록된 토픽 조회 요청.
     *
     * @param session           세션 아이디
     * @param deviceToken       단말별 푸시 토큰
     * @param listener          처리 결과 통보를 받기 위한 리스너
     * @return                  디바이스 토픽 조회 http 요청 객체
     */
    @JvmStatic
    fun getDeviceTopics(
        session: String?,
        deviceToken: String,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // For GET the shared parameters end up in the query string. POST and DELETE send the same
        // object as the body.
        return NcHttpRequest(
                0, // GET
                Utils.addParameterToUrl("/mobile_push/v1.0/device/topics", makeDeviceTopicsRequestParams(deviceToken)),
                null,
                NcAccessToken(NcAccessToken.Type.SESSION, session),
                listener
        )
    }

    /**
     * 디바이스에 토픽 등록 요청.
     *
     * @param session           세션 아이디
     * @param deviceToken       단말별 푸시 토큰
     * @param topic             푸시 토픽
     * @param listener          처리 결과 통보를 받기 위한 리스너
     * @return                  디바이스 토픽 등록 http 요청 객체
     */
    @JvmStatic
    fun postDeviceTopics(
        session: String?,
        deviceToken: String,
        topic: String,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // The topic is placed in the path as it is, without encoding. The device is identified
        // only through the body.
        return NcHttpRequest(
            1, // POST
            String.format("/mobile_push/v1.0/device/topics/%s", topic),
            makeDeviceTopicsRequestParams(deviceToken),
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }

    /**
     * 디바이스에 등록된 토픽 삭제 요청.
     *
     * @param session           세션 아이디
     * @param deviceToken       단말별 푸시 토큰
     * @param topic             푸시 토픽
     * @param listener          처리 결과 통보를 받기 위한 리스너
     * @return                  디바이스 토픽 삭제 http 요청 객체
     */
    @JvmStatic
    fun deleteDeviceTopics(
        session: String?,
        deviceToken: String,
        topic: String,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // Uses the same path and fields as postDeviceTopics, so a topic added there can be removed
        // here with the same arguments. The fields go in the query string: a DELETE carries no body.
        return NcHttpRequest(
            3, // DELETE
            Utils.addParameterToUrl(String.format("/mobile_push/v1.0/device/topics/%s", topic), makeDeviceTopicsRequestParams(deviceToken)),
            null,
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }

    /**
     * 푸시 버튼 클릭 이력 저장 요청.
     * @param pushButtonActionUrl   푸시 버튼 클릭 URL
     * @param actionKey             푸시 버튼 Key
     * @param listener          처리 결과 통보를 받기 위한 리스너
     * @return                  푸시 버튼 클릭 이력 저장 http 요청 객체
     */
    @JvmStatic
    fun sendPushActionKey(
        pushButtonActionUrl: String,
        actionKey: String,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        val params = NcJSONObject().apply {
            put("action_key", actionKey)
        }

        // The path is empty, so the request goes to pushButtonActionUrl itself, with only
        // action_key appended.
        val httpRequest = NcHttpRequest(
            0, // GET
            Utils.addParameterToUrl("", params),
            null,
            NcAccessToken(NcAccessToken.Type.APP, null),
            listener
        )
        // Replaces the host with a caller-supplied URL instead of a fixed server.
        httpRequest.host = pushButtonActionUrl
        return httpRequest
    }

    /**
     * 디바이스 토픽 요청을 위한 HTTP 요청 파라미터 생성.
     *
     * @param pushDeviceToken   단말별 푸시 토큰
     * @return                  HTTP 요청 파라미터
     */
    private fun makeDeviceTopicsRequestParams(pushDeviceToken: String): NcJSONObject {
        // app_id is read on every call, so it reflects the SDK state when the request is built.
        return NcJSONObject().apply {
            put("app_id", NcPlatformSdk.getAppIdInternal())
            put("push_provider_code", VALUE_PUSH_PROVIDER_CODE_GCM)
            put("device_token", pushDeviceToken)
        }
    }
}
