/*
 * Sends one HTTP API call through a shared Volley queue and hands the outcome to a Listener. The
 * constructor sets the default request flags, builds the response handler and fixes the method
 * label used in logs. execute or executeMapRequest first stores the MetaData, then checks the host
 * and builds a StringRequest whose body, headers and retry policy depend on the requestType bits.
 * logSequenceId and the MetaData link the API log start written before the call to the end written
 * in onResponse, so MetaData must be set before anything else runs. The Date header of each
 * response is kept for later reading through responseServerDate.
 */
package com.sybenex.android.mop.apigate

import com.sybenex.android.mop.ApiLogManager
import com.sybenex.android.mop.ConsoleManager
import com.sybenex.android.mop.MetaData
import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.ScvManager
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.LogUtils
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.io.UnsupportedEncodingException
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.json.JSONObject

open class BaseHttpRequest(
    val method: Int,
    var url: String,
    val params: JSONObject?,
    var accessToken: NcAccessToken?,
    var requestType: Int?,
    val timeout: Int = 0,
    var listener: Listener?
) {
    /**
     * This flag only ever moves from false to true, through setRefreshed. It is atomic, so a read
     * from another thread sees the change.
     */
    private val _refreshed = AtomicBoolean(false)
    val isRefreshed: Boolean
        get() = _refreshed.get()

    fun setRefreshed() {
        this._refreshed.set(true)
    }

    val responseServerDate: String?
        get() = _responseServerDate

    /**
     * Stays 0 unless API logging was active when the request was built. onResponse passes it back
     * to npLogEnd so the end entry pairs with its start entry.
     */
    private var logSequenceId: Int = 0

    /**
     * Set by execute and executeMapRequest. doApiRequest and onResponse both read it, so calling
     * either before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var metaData: MetaData
    /**
     * Only execute(Boolean, MetaData) changes this. executeMapRequest keeps whatever value it
     * already holds, which starts as false.
     */
    protected var shouldSendApiDomain = false

    /**
     * Read once when the request is built, so set it before calling execute. Later changes do not
     * reach a request already queued.
     */
    var retryCount: Int = 0

    /**
     * The same handler object is passed to Volley as both the success listener and the error
     * listener.
     */
    private lateinit var responseHandler: HttpResponseHandler

    fun setAppInfo(appId: String, appSignature: String) {
        this.appId = appId
        this.appSignature = appSignature
    }

    /**
     * Each instance takes the next value of a process-wide counter that starts at 0. log tags
     * every line with it, so all lines from one request can be grouped.
     */
    private val txId: Long = maxTransactionId.getAndIncrement()

    internal var appId: String = NcPlatformSdk.getAppIdInternal()
    internal var appSignature: String = NcPlatformSdk.getAppSignatureInternal()
    var host: String? = NcEnvironment.get().apiUrl
    private val methodString: String

    /**
     * Written inside parseNetworkResponse and stays null until a response arrives.
     */
    internal var _responseServerDate: String? = null

    private fun initResponseHandler() {
        responseHandler = HttpResponseHandler(this)
    }

    init {
        // The parameter shadows the property, so a null argument becomes jwt or body (0x21). After
        // this line the property is never null in the code shown.
        this.requestType = requestType ?: (RequestType.jwt or RequestType.body)

        initResponseHandler()

        // The label appears only in log keys. Any other Volley method constant falls to the last
        // branch.
        methodString = when (method) {
            Request.Method.GET -> "GET"
            Request.Method.POST -> "POST"
            Request.Method.PUT -> "PUT"
            Request.Method.DELETE -> "DELETE"
            else -> "DEPRECATED_GET_OR_POST"
        }
    }

    /**
     * Stores the meta and the domain flag before building the request, because getHeaders reads
     * both when Volley asks for headers.
     */
    fun execute(shouldSendApiDomain: Boolean, meta: MetaData) {
        this.metaData = meta
        this.shouldSendApiDomain = shouldSendApiDomain
        executeRequestInternal(requestQueue)
    }

    open fun execute(meta: MetaData) {
        execute(false, meta)
    }

    /**
     * Uses a second lazily created queue, separate from the one execute uses.
     */
    fun executeMapRequest(meta: MetaData) {
        this.metaData = meta
        executeRequestInternal(mapRequestQueue)
    }

    private fun executeRequestInternal(queue: RequestQueue) {
        // With no host, no request is queued and neither onStart nor the API start log runs. The
        // listener gets a NOT_SET_SERVER_URL error at once, and onResponse is not called.
        if (host.isNullOrEmpty()) {
            LogUtils.e(TAG, "Http host is not set.")
            listener?.onError(
                HttpResponse(
                    this,
                    null,
                    NcError.buildErrorJsonObject(
                        NcError.Error.NOT_SET_SERVER_URL,
                        "Http host is not set."
                    )
                )
            )

            return
        }

        // Empty hook here. Subclasses may override it.
        onStart()

        doApiRequest(queue, params, accessToken)
    }

    /**
     * Builds an HttpResponse holding either data or error, never both. A non-null error wins even
     * if data is also present. The API end log is written before the listener is called, and the
     * same response is returned to the caller.
     */
    open fun onResponse(data: NcJSONObject?, error: NcJSONObject?): HttpResponse {
        var response: HttpResponse

        if (error != null) {
            response = HttpResponse(this, null, error)

            // NPLOG 로그 end
            if (ApiLogManager.get().isActive(metaData)) {
                ApiLogManager.get().npLogEnd(
                    logSequenceId,
                    getApiGroupName(),
                    "$methodString|$host$url",
                    false,
                    response.error,
                    metaData
                )
            }
            listener?.onError(response)
        } else {
            response = HttpResponse(this, data, null)

            // NPLOG 로그 end
            if (ApiLogManager.get().isActive(metaData)) {
                ApiLogManager.get().npLogEnd(
                    logSequenceId,
                    getApiGroupName(),
                    "$methodString|$host$url",
                    true,
                    response.data,
                    metaData
                )
            }
            listener?.onResponse(response)
        }
        return response
    }

    private fun doApiRequest(queue: RequestQueue, params: JSONObject?, accessToken: NcAccessToken?):StringRequest {
        val url = host + url

        val stringRequest = object : StringRequest(method, url, responseHandler, responseHandler) {
            override fun getBody(): ByteArray? {
                // A body is sent only when params exist and the body bit is set. Otherwise the
                // body is null and Volley sends none. An encoding failure also yields no body.
                if (params != null && hasFlagBit(RequestType.body)) {
                    return try {
                        params.toString().toByteArray(charset("UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        LogUtils.e(TAG, "UnsupportedEncodingException : ", e)
                        null
                    }

                } else {
                    return null
                }
            }

            // Catches any failure while reading the Date header, so the response is still parsed
            // normally.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                try {
                    log("parseNetworkResponse headers getDate : ", response?.headers?.get(HTTP_DATE_HEADER))
                    _responseServerDate = response?.headers?.get(HTTP_DATE_HEADER)
                } catch (ex: Exception) {
                    LogUtils.e(TAG, "parseNetworkResponse Exception: ", ex)
                }


                return super.parseNetworkResponse(response)
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // Params feed the JWT only when the header bit is set. With the default 0x21 that
                // bit is clear, so the JWT is built from an empty JSONObject.
                val params = if (hasFlagBit(RequestType.header)) params else null
                val authValue: String

                if (hasFlagBit(RequestType.jwt)) {
                    authValue = HttpHelper.buildJwtHeader(accessToken, params ?: JSONObject(), appId, appSignature)
                } else {
                    authValue = HttpHelper.buildBearerHeader(accessToken?.value)
                }

                val headers = LinkedHashMap<String, String>()

                headers["Authorization"] = authValue
                headers["charset"] = "UTF-8"
                headers["User-Agent"] = HttpHelper.buildUserAgent()
                headers["Accept-Encoding"] = "identity"
                headers["Accept-Language"] = NcPlatformSdk.getLanguageCodeInternal()

                // Reads metaData.apiDomain, which is why metaData must be set before the request
                // runs.
                if (shouldSendApiDomain) {
                    headers["NCSDK-API-Domain"] = metaData.apiDomain.toString()
                }

                // API 호출 로그
                log("API Authorization", authValue)
                log("API User-Agent", HttpHelper.buildUserAgent())
                log("API Accept-Language", NcPlatformSdk.getLanguageCodeInternal())

                // 콘솔 또는 SCV 활성화 시 추적용 X-B3 헤더 추가
                if (ConsoleManager.get().isActivate || ScvManager.get().isActivate) {
                    // Each call to getHeaders produces fresh random IDs. The arguments 32 and 16
                    // are the requested lengths.
                    val traceId = Utils.getRandomHexString(32)
                    headers["X-B3-TraceId"] = traceId

                    headers["X-B3-SpanId"] = Utils.getRandomHexString(16)

                    headers["X-B3-Sampled"] = BIT_TRACE_SAMPLED

                    log("API X_B3_TRACEID", headers["X-B3-TraceId"])
                    log("API X_B3_SPANID", headers["X-B3-SpanId"])
                    log("API X_B3_SAMPLED", headers["X-B3-Sampled"])
                }


                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=UTF-8"
            }
        }

        log("API URL", url)
        log("API Method", method.toString())
        log("API Params", if (params == null) "" else params.toString())


        // The headers and params are collected into one JSON object for the API start log.
        val requestJson = JSONObject()
        try {
            requestJson.put("header", JSONObject(stringRequest.headers.toMap() as Map<*, *>))
            requestJson.put("body", params)
        } catch (e: JSONException) {
        } catch (e: AuthFailureError) {
        }

        // API Report - API 호출 요청
        if (ApiLogManager.get().isActive(metaData)) {
            // The sequence ID is taken only when logging is active, so an inactive logger leaves
            // it at 0.
            logSequenceId = metaData.nextLogSequenceId()
            ApiLogManager.get().npLogStart(metaData, requestJson)
        }

        // Volley will not cache responses to this request.
        stringRequest.setShouldCache(false)

        // The timeout and retryCount are read at this moment.
        stringRequest.setRetryPolicy(buildRetryPolicy(timeout, retryCount))

        queue.add(stringRequest)

        return stringRequest
    }

    fun log(content: String, value: String?) {
        // isEnableLog
        if (NcEnvironment.get().currentEnableLog) {
            LogUtils.d(TAG, "%s[%d]: %s".format(content, txId, value))
        }
    }

    /**
     * API 재시도 정책(DefaultRetryPolicy) 빌드
     */
    private fun buildRetryPolicy(timeout: Int, retryCount: Int, backOffMultiplier: Float = 0f): DefaultRetryPolicy {
        // With a multiplier of 0 the timeout stays the same between attempts. When no attempts are
        // left, super.retry throws, so the log line runs only when another attempt will follow.
        val retryPolicy = object : DefaultRetryPolicy(timeout, retryCount, backOffMultiplier) {
            override fun retry(error: VolleyError?) {
                super.retry(error)
                LogUtils.n(TAG, "DefaultRetryPolicy Retry = $currentRetryCount")
            }
        }

        return retryPolicy
    }

    /**
     * host에서 스킴 부분을 제거한 API 그룹 이름을 가져온다.
     */
    private fun getApiGroupName(): String? {
        return host?.replace(".*?.//".toRegex(), "")
    }

    /**
     * 서버와 데이터 통신 시작 직전(예비단계)을 알린다.
     */
    protected fun onStart() {

    }

    class RequestType {
        companion object {
            const val jwt = 0x1
            const val bearer = 0x2
            const val header = 0x10
            const val body = 0x20
        }
    }

    interface Listener {
        fun onError(response: HttpResponse)

        fun onResponse(response: HttpResponse)
    }

    internal fun hasFlagBit(flag: Int): Boolean {
        // Every bit in flag must be set. For example, with 0x21, checking body (0x20) is true and
        // checking header (0x10) is false.
        return requestType != null && ((requestType ?: 0) and flag) == flag
    }

    companion object {
        const val MAX_RETRY_COUNT = 2

        const val HTTP_DATE_HEADER = "Date"

        /**
         * Shared by all instances and incremented atomically, so transaction IDs stay distinct
         * across threads.
         */
        private val maxTransactionId = AtomicLong(0L)

        private const val DEFAULT_ENCODING = "UTF-8"

        private const val TAG = "BaseHttpRequest"

        /**
         * Each queue is created on first use and then shared by every request of its kind.
         */
        private val requestQueue: RequestQueue by lazy {
            createRequestQueue()
        }

        private val mapRequestQueue: RequestQueue by lazy {
            createMapRequestQueue()
        }

        // X-B3-Sampled 헤더 값
        private const val BIT_TRACE_SAMPLED = "1"
    }
}
