package com.sybenex.android.mop.utils

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcResult
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject

import org.json.JSONException
import org.json.JSONObject

/**
 * Factories for NcResult, which carries a data object, an error object, or neither.
 */
object NcResultBuilder {

    private val TAG = NcResultBuilder::class.java.simpleName

    /**
     * Success 결과 값을 빌드합니다.
     *
     * @return Success 결과
     */
    @JvmStatic
    fun buildSuccess(): NcResult {
        // Both fields null means success with no payload.
        return NcResult(null, null)
    }

    /**
     * Success 결과 값을 빌드합니다.
     *
     * @param[data] String format of JSONObject
     * @return data 값이 유효한경우, Success 그렇지 않은경우 null
     */
    @JvmStatic
    fun buildSuccess(data: String): NcResult? {
        return try {
            // Unparsable text returns null, not an error result, so callers must check for null.
            NcResult(NcJSONObject(data), null)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
            null
        }
    }

    /**
     * Success 결과 값을 빌드합니다.
     *
     * @param[data] JSONObject
     * @return data 값이 유효한경우, Success 그렇지 않은경우 null
     */
    @JvmStatic
    fun buildSuccess(data: JSONObject?): NcResult? {
        return try {
            // Re-parses the text form into an NcJSONObject; a null argument becomes the string
            // "null" before parsing.
            NcResult(NcJSONObject(data.toString()), null)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
            null
        }
    }

    /**
     * Success 결과 값을 빌드합니다.
     *
     * @param[data] NcJSONObject
     * @return Success 결과
     */
    @JvmStatic
    fun buildSuccess(data: NcJSONObject?): NcResult {
        // Stored as given with no parsing, so this overload never returns null.
        return NcResult(data, null)
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[error] NcJSONObject
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(error: NcJSONObject?): NcResult {
        return NcResult(null, error)
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[response] HttpResponse
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, response: HttpResponse): NcResult {
        return NcResult(null, NcJSONObject.buildNpError(domain, response))
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[error] Error
     * @param[message] String
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, error: NcError.Error, message: String?): NcResult {
        return NcResult(null, NcJSONObject.buildError(domain, error, message))
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[error] Integer
     * @param[message] String
     * @param[extras] JSONObject
     * @param[httpStatus] Integer
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, error: Int, message: String?, extras: JSONObject?, httpStatus: Int): NcResult {
        return NcResult(null, NcJSONObject.buildError(domain, error, message, extras, httpStatus))
    }

    /**
     * Success or Error 결과 값을 빌드합니다.
     *
     * @param[data] NcJSONObject
     * @param[error] NcJSONObject
     * @return Success 또는 Error 결과
     */
    @JvmStatic
    fun build(data: NcJSONObject?, error: NcJSONObject?): NcResult {
        // Passes both values through unchanged; nothing checks that only one of them is set.
        return NcResult(data, error)
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[error] Integer
     * @param[message] String
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, error: Int, message: String?): NcResult {
        // An httpStatus of 0 is passed when no HTTP status applies.
        return build(null, NcJSONObject.buildError(domain, error, message, null, 0))
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[error] Integer
     * @param[message] String
     * @param[extras] JSONObject
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, error: Int, message: String?, extras: JSONObject?): NcResult {
        // Same as the five-argument overload, with httpStatus fixed at 0.
        return build(null, NcJSONObject.buildError(domain, error, message, extras, 0))
    }

    /**
     * Error 결과 값을 빌드합니다.
     *
     * @param[domain] Integer
     * @param[error] Error
     * @return Error 결과
     */
    @JvmStatic
    fun buildError(domain: Int, error: NcError.Error): NcResult {
        // Delegates with a null message.
        return buildError(domain, error, null)
    }

}
