/*
 * Adapts Volley string results and errors into one callback, request.onResponse, which receives
 * either parsed data or an error object. Successful bodies become an NcJSONObject, with top-level
 * arrays wrapped under KEY_ARRAY. Volley errors are mapped to NcError codes first by error class,
 * then by HTTP status. Each outcome is logged through request.log before delivery, and a null
 * VolleyError is ignored.
 */
package com.sybenex.android.mop.apigate

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.utils.LogUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class HttpResponseHandler(val request: BaseHttpRequest) : Response.Listener<String?>, Response.ErrorListener {

    companion object {
        private val TAG = HttpResponseHandler::class.java.simpleName
    }

    override fun onResponse(response: String?) {
        try {
            request.log("API Success", response)
            val responseData: NcJSONObject
            // A null or empty body counts as success with an empty object.
            if (response.isNullOrEmpty()) {
                responseData = NcJSONObject()
            } else {
                // nextValue only peeks at the first value to pick a branch; anything that is not
                // an object is parsed as an array, so a bare primitive such as 42 throws at
                // JSONArray and is reported as INVALID_JSON_DATA.
                val nextValue = JSONTokener(response).nextValue()
                if (nextValue is JSONObject) {
                    responseData = NcJSONObject(response)
                } else {
                    responseData = NcJSONObject()
                    val jsonArray = JSONArray(response)
                    // Top-level arrays are wrapped under KEY_ARRAY: [1,2] becomes
                    // {"_KEY_ARRAY_NcJSONObject":[1,2]}.
                    responseData.put(NcJSONObject.KEY_ARRAY, jsonArray)
                }
            }
            request.onResponse(responseData, null)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
            // No status is passed, so this error always carries http status 0.
            onError(NcError.Error.INVALID_JSON_DATA, response)
        }
    }

    override fun onErrorResponse(error: VolleyError?) {
        error?.let {
            // The status is 0 when Volley has no network response.
            val httpStatus: Int = if (it.networkResponse != null) it.networkResponse.statusCode else 0
            // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
            // first or it would be reported as a generic network error.
            if (it is NoConnectionError) {
                onError(NcError.Error.NETWORK_NO_CONNECTION, it.message, httpStatus)
            } else if (it is TimeoutError) {
                onError(NcError.Error.NETWORK_TIMEOUT, it.message, httpStatus)
            } else if (it is NetworkError) {
                onError(NcError.Error.NETWORK_ERROR, it.message, httpStatus)
            } else {
                var handled = false
                // ServerError responses are classified by status; statuses not listed below, or a
                // ServerError without a response, fall through to UNHANDLED_HTTP_STATUS_CODE.
                if (it is ServerError) {
                    if (it.networkResponse != null) {
                        handled = when (httpStatus) {
                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                // A 503 flagged by the x-envoy-overloaded header is reported as
                                // circuit breaking rather than plain unavailability.
                                if (it.networkResponse.headers["x-envoy-overloaded"] == "true") {
                                    onError(NcError.Error.CIRCUIT_BREAKING, it.message, httpStatus)
                                } else {
                                    onError(
                                        NcError.Error.SERVICE_UNAVAILABLE,
                                        it.message,
                                        httpStatus
                                    )
                                }
                                true
                            }
                            // A 500 body is taken as the server's own JSON error payload, tagged
                            // with http_status 500 and passed on as the error argument without
                            // going through NcError.
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                // Kotlin's String(ByteArray) decodes the body as UTF-8.
                                val responseString = String(it.networkResponse.data)
                                try {
                                    request.log("API Error", responseString)
                                    val data = NcJSONObject(responseString, httpStatus)
                                    request.onResponse(null, data)
                                } catch (e: JSONException) {
                                    onError(
                                        NcError.Error.INVALID_JSON_DATA,
                                        responseString,
                                        httpStatus
                                    )
                                } catch (e: Exception) {
                                    onError(NcError.Error.UNKNOWN, e.message, httpStatus)
                                }
                                true
                            }
                            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                                onError(NcError.Error.GATEWAY_TIMEOUT, it.message, httpStatus)
                                true
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                onError(NcError.Error.PAGE_NOT_FOUND, it.message, httpStatus)
                                true
                            }
                            else -> false
                        }
                    }
                    if (!handled) {
                        onError(
                            NcError.Error.UNHANDLED_HTTP_STATUS_CODE,
                            "Unhandled http status",
                            httpStatus
                        )
                    }
                } else if (NcError.isHttpStatusError(httpStatus)) {
                    onError(
                        NcError.Error.UNHANDLED_HTTP_STATUS_CODE,
                        "Unhandled http status",
                        httpStatus
                    )
                } else {
                    onError(NcError.Error.UNKNOWN, it.message, httpStatus)
                }
            }
        }
    }

    /**
     * Shared exit for every failure except a parseable 500 body: the status is kept only when
     * NcError treats it as an HTTP error, otherwise 0, and the built object is logged and then
     * delivered as the error with null data.
     */
    private fun onError(error: NcError.Error, message: String?, httpStatus: Int = 0) {
        val errorJsonObject = NcError.buildErrorJsonObject(
            error,
            if (NcError.isHttpStatusError(httpStatus)) httpStatus else 0,
            message
        )
        request.log("API Error", errorJsonObject.toString())
        request.onResponse(null, errorJsonObject)
    }
}
