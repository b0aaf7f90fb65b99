/*
 * Measures HTTP latency to a host for BasePing by timing one request until its status code
 * arrives, in milliseconds. It returns -1 when the request throws or answers with anything other
 * than 200, and it disconnects any connection it opened in the finally block.
 */
package com.sybenex.android.mop.internal

import com.sybenex.android.mop.utils.LogUtils
import java.net.HttpURLConnection
import java.net.URL

internal class HttpPing(
    defaultLatency: Float,
    listener: BasePing.OnCompleteListener
) : BasePing(
    defaultLatency,
    listener
) {

    companion object {
        private const val TAG = "HttpPing"
    }

    override fun getLatency(host: String): Float {
        var connection: HttpURLConnection? = null
        var latency = -1f
        try {
            val url = URL(host)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = defaultTimeout
            connection.readTimeout = defaultTimeout

            val start = System.currentTimeMillis()
            // Reading responseCode sends the request and waits for the status line, so the span
            // from start to end covers both connecting and the first response, and start 1000 with
            // end 1042 gives 42f.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val end = System.currentTimeMillis()
                latency = (end - start).toFloat()
            } else {
                LogUtils.w(TAG, "Http BasePing not Http_OK : $responseCode")
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "Http BasePing Exception : ${e.message}")
        } finally {
            connection?.disconnect()
        }
        return latency
    }
}
