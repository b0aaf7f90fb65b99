// Volley request queues for API gate and map log requests: started, without a cache (requests turn caching off).
package com.sybenex.android.mop.apigate

import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/**
 * Both builders make the same kind of queue, with no cache and an HttpURLConnection-based network,
 * already started; each call makes a new queue.
 */
fun createRequestQueue(): RequestQueue {
    return RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
}

fun createMapRequestQueue(): RequestQueue {
    return RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
}
