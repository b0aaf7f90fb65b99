/*
 * Builds the session-authorized requests for user reports: the report reasons for one report type,
 * an attachment token, posting a report and the caller's daily report limits. Each method only
 * builds and returns an NcHttpRequest with a session token made from the given session id and the
 * caller's listener.
 */
package com.sybenex.android.mop.apigate.requests

import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.extensions.loge

import org.json.JSONException

/**
 * 유저신고 API 요청 생성
 *
 */
internal object ReportRequest {
    private val TAG: String = ReportRequest::class.java.simpleName

    /**
     * 신고 타입별 신고항목 조회 요청
     * 유저 신고 메뉴에 필요한 신고 사유를 받아오는데 사용한다.
     *
     * @param session
     * @param reportTypeId          신고 타입 아이디
     * @param listener              처리 결과 통보를 받기 위한 리스너
     */
    internal fun getContextDataByReportTypeId(
        reportTypeId: String,
        session: String?,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // reportTypeId is put into the path as given, with no escaping, so it must already be a
        // valid path segment.
        val uri = String.format("/enforcement/v1.0/report_types/%s/context", reportTypeId)
        return NcHttpRequest(
            0, uri, null,
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }

    internal fun postAttachmentToken(
        session: String?,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // No body is sent; the request carries only the session token, and the path ends in the
        // literal ";token".
        return NcHttpRequest(
            1, // POST
            "/enforcement/v1.0/reports/attachments;token",
            null,
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }

    internal fun postReports(
        params: Map<String, Any?>,
        session: String?, listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        return NcHttpRequest(
            1, // POST
            "/enforcement/v2.0/reports",
            try {
                // mapToJson turns the map into JSON text that NcJSONObject parses again; on
                // JSONException the error is only logged and an empty JSON object is posted.
                NcJSONObject(Utils.mapToJson(params))
            } catch (e: JSONException) {
                loge(TAG, "JSONException", e)
                NcJSONObject()
            },
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }

    internal fun getMyDailyReportLimits(
        params: Map<String, String>,
        session: String?,
        listener: BaseHttpRequest.Listener
    ): NcHttpRequest {
        // The params map goes into the query string, since this GET has no body.
        return NcHttpRequest(
            0, // GET
            Utils.addParameterToUrl("/enforcement/v1.0/reports/daily_report_limits", params),
            null,
            NcAccessToken(NcAccessToken.Type.SESSION, session),
            listener
        )
    }
}
