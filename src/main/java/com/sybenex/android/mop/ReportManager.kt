/*
 * Sends report requests for the stored session and turns each reply into an NcCallback result.
 * Each entry point first checks that a session is stored, then checks its arguments, and only then
 * builds a ReportRequest. The request's listener sends a success result built from the response
 * data, or passes failures to callbackError. Attachment upload runs three steps in order: it
 * writes the image to a fixed file in the app's files directory, fetches an attachment token
 * together with an upload URL, and then sends the file to that URL.
 */
package com.sybenex.android.mop

import android.text.TextUtils
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.requests.ReportRequest
import com.sybenex.android.mop.utils.ImageUtils
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ReportManager : BaseManager() {

    /**
     * Fetches the context data for one report type. An empty reportTypeId is answered with
     * INVALID_PARAMETER, and no request is made.
     */
    @JvmStatic
    internal fun getReportForm(reportTypeId: String, callback: NcCallback, meta: MetaData) {
        // no session: log out and report through the callback
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        if (TextUtils.isEmpty(reportTypeId)) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        ReportRequest.getContextDataByReportTypeId(reportTypeId, NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                callbackSuccess(callback, response)
            }

            override fun onError(response: HttpResponse) {
                callbackError(response, callback, meta)
            }
        }).execute(meta)
    }

    /**
     * Wraps the response data unchanged in a success result. The report form, report and daily
     * limit requests share it.
     */
    private fun callbackSuccess(callback: NcCallback, response: HttpResponse) {
        callback.onCompleted(NcResultBuilder.buildSuccess(response.data))
    }

    /**
     * Hands the failed response to checkSessionError from BaseManager. The lambda passed along
     * builds the error result for meta's API domain and answers the caller's callback.
     */
    private fun callbackError(response: HttpResponse, callback: NcCallback, meta: MetaData) {
        checkSessionError(response, { errorResponse ->
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errorResponse))
        }, meta)
    }

    @JvmStatic
    internal fun uploadAttachmentFile(image: String, callback: NcCallback, meta: MetaData) {
        // no session: log out and report through the callback
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        if (TextUtils.isEmpty(image)) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        // The path is the same on every call, so each upload overwrites the file written by the
        // previous one.
        val convertImageToFile: File = File(NcPlatformSdk.getApplicationContext().filesDir, "temp_image.png")
        val convertBase64ToFile = ImageUtils.convertImageToFile(image, convertImageToFile, callback, meta)

        if (convertBase64ToFile) {
            // The token is requested only after the image has been written, because the file is
            // sent to the upload URL that comes back with the token.
            getAttachmentToken(meta) { httpResponse, attachedItem ->
                if (attachedItem != null) {
                    // When the send finishes, the result carries only the token id. The string
                    // handed to the lambda is ignored.
                    ImageUtils.sendImage(attachedItem.uploadUrl, convertImageToFile, "jpg,png", callback, meta, { _: String? ->
                        val data = JSONObject().apply {
                            put("attachment_token_id", attachedItem.tokenId)
                        }
                        callback.onCompleted(NcResultBuilder.buildSuccess(data))
                    })
                } else if (httpResponse.hasError()) {
                    // This branch covers an error response from onError, and also one from
                    // onResponse that still reports an error.
                    callbackError(httpResponse, callback, meta)
                } else {
                    // The token request succeeded without a token id or upload URL.
                    callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA))
                }
            }
        }
        // A false conversion has already answered PROFILE_IMAGE_CHECK_IMAGE_ERROR.
    }

    /**
     * Requests an attachment token. Each listener method calls attachedItemListener once, passing
     * the raw response and either a parsed item or null.
     */
    private fun getAttachmentToken(meta: MetaData, attachedItemListener: (response: HttpResponse, AttachedItem?) -> Unit) {
        ReportRequest.postAttachmentToken(NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                // A response delivered to onResponse can still report an error, and then no item
                // is built.
                val attachedItem = if (!response.hasError()) {
                    val tokenId = response.data?.optString("token_id") ?: ""
                    val uploadUrl = response.data?.optJSONObject("upload_info")?.optString("upload_url") ?: ""
                    // Both values must be non-empty. For example, a token_id with no upload_info
                    // object leaves uploadUrl as "", so the item is null.
                    if (!TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(uploadUrl)) AttachedItem(tokenId, uploadUrl) else null
                } else null

                attachedItemListener(response, attachedItem)
            }

            override fun onError(response: HttpResponse) {
                attachedItemListener(response, null)
            }

        }).execute(meta)
    }

    /**
     * Files one report against targetGameAccountId for one or more report type ids. The reporter's
     * account id and the locale are filled in from the SDK's own state.
     */
    @JvmStatic
    internal fun report(targetGameAccountId: String
        , reportTypeIds: List<String>
        , contextMap: Map<String, Any?>
        , extraData: Map<String, Any?>?
        , callback: NcCallback
        , meta: MetaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        // All three arguments are required. An empty contextMap is rejected even when extraData
        // holds entries.
        if (TextUtils.isEmpty(targetGameAccountId) || reportTypeIds.isEmpty() || contextMap.isEmpty()) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        val paramMap = mutableMapOf<String, Any?>()

        paramMap["game_account_id"] = targetGameAccountId
        paramMap["reporter_game_account_id"] = UserManager.getGameAccountId()
        paramMap["report_type_ids"] = JSONArray(reportTypeIds)
        paramMap["locale"] = NcPlatformSdk.getLanguageCodeInternal()

        val contexts = JSONObject()
        for (data in contextMap) {
            // With org.json, put with a null value removes the key, so null context values are
            // left out of the request.
            contexts.put(data.key, data.value)
        }
        paramMap["context"] = contexts

        // Extra entries are written last, so an extraData key such as locale or game_account_id
        // replaces the value set above.
        extraData?.forEach { data ->
            paramMap[data.key] = data.value
        }

        ReportRequest.postReports(paramMap, NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                callbackSuccess(callback, response)
            }

            override fun onError(response: HttpResponse) {
                callbackError(response, callback, meta)
            }
        }).execute(meta)
    }

    /**
     * Fetches the current user's daily report count and limit for one counting key.
     */
    @JvmStatic
    internal fun getMyDailyReportLimits(countingKey: String, callback: NcCallback, meta: MetaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        if (TextUtils.isEmpty(countingKey)) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
            return
        }

        val params = mutableMapOf<String, String>()
        params["counting_key"] = countingKey

        ReportRequest.getMyDailyReportLimits(params, NcPreference.getSession(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                // convert string to int
                response.data?.apply {
                    // optString returns "" for a missing key, which skips the rewrite. A value of
                    // "3" becomes 3, while a non-numeric string becomes null, and put then removes
                    // that key from the data.
                    val dailyReportCount = optString("daily_report_count")
                    if (!dailyReportCount.isNullOrEmpty()) {
                        put("daily_report_count", dailyReportCount.toIntOrNull())
                    }
                    val maxReportLimit = optString("max_report_limit")
                    if (!maxReportLimit.isNullOrEmpty()) {
                        put("max_report_limit", maxReportLimit.toIntOrNull())
                    }
                }

                callbackSuccess(callback, response)
            }

            override fun onError(response: HttpResponse) {
                callbackError(response, callback, meta)
            }
        }).execute(meta)
    }

    /**
     * Holds the values parsed from a token reply. It is built only when both values are non-empty.
     */
    private data class AttachedItem(val tokenId: String, val uploadUrl: String)
}
