/*
 * Mutable record pairing a region code with simple and HTTP ping latencies, defaulting to zero,
 * plus optional country, city and network.
 */
package com.sybenex.android.mop.internal

data class LatencyInfo (
    var regionCode: String? = null,
    var simplePingLatency: Float = 0f,
    var httpPingLatency: Float = 0f,
    var country: String ? = null,
    var city: String ? = null,
    var network: String ? = null
)
