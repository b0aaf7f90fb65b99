/*
 * Runs up to two latency probes for one URL, a SimplePing against the host parsed from it and an
 * HttpPing against the full URL, and reports both results to the listener in one call. A probe
 * that is turned off or has an empty target is marked complete at once with the default latency of
 * -1. Each finishing probe calls complete(), which delivers only after both completion flags are
 * set.
 */
package com.sybenex.android.mop.internal

import android.text.TextUtils
import com.sybenex.android.mop.Utils

class PingRequest(private val url: String, private val ping: Boolean, private val httpPing: Boolean, private val listener: OnCompleteListener) {

    interface OnCompleteListener {
        fun onComplete(simplePingLatency: Float, httpPingLatency: Float)
    }

    private val host: String by lazy { Utils.getHost(url) }

    private var simplePingComplete = false
    private var simplePingLatency = PING_DEFAULT_LATENCY

    private var httpPingComplete = false
    private var httpPingLatency = PING_DEFAULT_LATENCY

    fun start() {
        // The simple ping needs a host parsed from url, so an empty host or ping=false skips it
        // and reports -1.
        if (!TextUtils.isEmpty(host) && ping) {
            SimplePing(PING_DEFAULT_LATENCY, object : BasePing.OnCompleteListener {
                override fun onComplete(latency: Float) {
                    simplePingComplete = true
                    simplePingLatency = latency
                    complete()
                }
            }).execute(host)
        } else {
            simplePingComplete = true
            simplePingLatency = PING_DEFAULT_LATENCY
            complete()
        }

        if (!TextUtils.isEmpty(url) && httpPing) {
            HttpPing(PING_DEFAULT_LATENCY, object : BasePing.OnCompleteListener {
                override fun onComplete(latency: Float) {
                    httpPingComplete = true
                    httpPingLatency = latency
                    complete()
                }
            }).execute(url)
        } else {
            httpPingComplete = true
            httpPingLatency = PING_DEFAULT_LATENCY
            complete()
        }
    }

    /**
     * Called once per probe; only a call that finds both flags set delivers, so when both probes
     * are skipped the second call is the one that reaches the listener.
     */
    private fun complete() {
        synchronized(this) {
            if (simplePingComplete && httpPingComplete) {
                listener.onComplete(simplePingLatency, httpPingLatency)
            }
        }
    }

    companion object {
        /**
         * Passed to each probe as its default and reported for any probe that was skipped.
         */
        private val PING_DEFAULT_LATENCY = -1f
    }

}
