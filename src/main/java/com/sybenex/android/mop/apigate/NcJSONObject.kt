/*
 * JSONObject subclass whose put overloads log JSONException instead of throwing, plus factories
 * that build the error objects the network layer delivers. buildError produces the common error
 * shape. buildNpError turns a server error payload into that shape: it lifts the code, text and
 * status to top-level fields and keeps the remaining keys as extras. HttpResponseHandler also uses
 * the status-tagging constructor and KEY_ARRAY.
 */
package com.sybenex.android.mop.apigate

import com.sybenex.android.mop.NcDomain
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.utils.LogUtils
import org.json.JSONException
import org.json.JSONObject

class NcJSONObject : JSONObject {

    companion object {
        private val TAG = NcJSONObject::class.java.simpleName
        /**
         * Key under which HttpResponseHandler wraps top-level arrays; TAG is the simple class
         * name, so the value is "_KEY_ARRAY_NcJSONObject".
         */
        @JvmField
        val KEY_ARRAY = "_KEY_ARRAY_" + TAG

        @JvmStatic
        @Throws(JSONException::class)
        fun toNcJsonObject(jsonObject: JSONObject) = NcJSONObject(jsonObject)

        @JvmStatic
        fun buildNpError(domain: Int, response: HttpResponse): NcJSONObject {
            // The error is copied first, because the overload below removes keys from the object
            // it receives and would otherwise alter response.error.
            return buildNpError(domain, response.error?.let { NcJSONObject(it) })
        }

        @JvmStatic
        fun buildNpError(domain: Int, error: NcJSONObject?): NcJSONObject {
            // These defaults of 0 and null stay in place when there is no error object.
            var errorCode: Int = 0
            var errorMessage: String? = null
            var httpStatus: Int = 0

            // Save error information to variables
            error?.let {
                // optInt yields 0 and optString an empty string when a key is missing, so absent
                // fields never throw.
                errorCode = it.optInt("error")
                errorMessage = it.optString("text")
                httpStatus = it.optInt("http_status")

                // Remove tag information as parsed
                it.remove("error")
                it.remove("text")
                it.remove("line")
                it.remove("module")
                it.remove("product")
                it.remove("server")
                it.remove("http_status")
            }

            // Building JSONObject for extras
            var errorNpJsonObject: JSONObject? = null
            try {
                // With a null error, toString gives "null", which is not an object, so parsing
                // throws and extras stay null.
                errorNpJsonObject = JSONObject(error.toString());
            } catch (e: JSONException) {
                LogUtils.e(TAG, "JSONException: ", e)
            }

            return buildError(
                domain = domain,
                errorCode = errorCode,
                errorMessage = errorMessage,
                extrasErrorJSONObject = errorNpJsonObject,
                httpStatus = httpStatus
            )

        }

        @JvmOverloads
        @JvmStatic
        fun buildError(domain: Int, error: NcError.Error, paramErrorMessage: String? = null): NcJSONObject {
            // An empty or null message is replaced by one built from the domain and error values.
            val errorMessage = if (paramErrorMessage.isNullOrEmpty()) {
                "(domain : $domain, error : $error"
            } else {
                paramErrorMessage
            }
            return buildError(domain, error.errorCode, errorMessage)
        }

        @JvmOverloads
        @JvmStatic
        fun buildError(domain: NcDomain, error: NcError.Error, paramErrorMessage: String? = null): NcJSONObject {
            val errorMessage = if (paramErrorMessage.isNullOrEmpty()) {
                "(domain : $domain, error : $error"
            } else {
                paramErrorMessage
            }
            // Same as the Int overload, using the domain's code.
            return buildError(domain.code, error.errorCode, errorMessage)
        }

        @JvmOverloads
        @JvmStatic
        fun buildError(
            domain: Int,
            errorCode: Int,
            errorMessage: String?,
            extrasErrorJSONObject: JSONObject? = null,
            httpStatus: Int = 0
        ): NcJSONObject {
            // domain, error and http_status are always set; message and extras are left out when
            // null, because put with a null value removes the key.
            val ncJsonObject = NcJSONObject()
            ncJsonObject.put("domain", domain)
            ncJsonObject.put("error", errorCode)
            ncJsonObject.put("http_status", httpStatus)
            ncJsonObject.put("message", errorMessage)
            ncJsonObject.put("extras", extrasErrorJSONObject)
            return ncJsonObject
        }
    }

    constructor() : super()
    @Throws(JSONException::class)
    constructor(json: String?) : super(json)
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(jsonObject.toString())
    @Throws(JSONException::class)
    constructor(response: String, httpStatus: Int) : super(response) {
        put("http_status", httpStatus)
    }
    constructor(copyFrom: MutableMap<String, Any?>) : super(copyFrom)

    /**
     * Each put override logs a JSONException instead of throwing and returns this, so callers can
     * chain puts without try blocks.
     */
    override fun put(name: String, value: Boolean): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
        }
        return this
    }

    /**
     * org.json rejects NaN and infinite doubles; here such a value is logged and not stored.
     */
    override fun put(name: String, value: Double): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
        }
        return this
    }

    override fun put(name: String, value: Int): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
        }
        return this
    }

    override fun put(name: String, value: Long): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
        }
        return this
    }

    override fun put(name: String, value: Any?): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            LogUtils.e(TAG, "JSONException: ", e)
        }
        return this
    }
}
