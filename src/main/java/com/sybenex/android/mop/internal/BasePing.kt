/*
 * Measures a URL's latency on an AsyncTask: doInBackground takes the first url, returns
 * defaultLatency when it is empty, and otherwise asks the subclass's getLatency and logs the
 * result. onPostExecute then passes the value to the listener, if one is set, on the main thread.
 */
package com.sybenex.android.mop.internal

import android.os.AsyncTask
import android.text.TextUtils

import com.sybenex.android.mop.utils.LogUtils

/**
 * URL의 지연 시간을 측정하는 Ping 모듈
 */
abstract class BasePing(
    protected open var defaultLatency: Float = -1.0F,
    protected var listener: OnCompleteListener? = null
) : AsyncTask<String, Void, Float>() {

    override fun doInBackground(vararg urls: String): Float? {
        // Only the first argument is used, so execute must be given at least one url.
        val url = urls[0]
        return if (TextUtils.isEmpty(url)) {
            defaultLatency
        } else {
            val latency = getLatency(url)
            LogUtils.d(
                TAG, "BasePing" +
                        " url: " + url +
                        ", latency: " + latency
            )
            latency
        }
    }

    override fun onPostExecute(latency: Float) {
        if (listener != null) {
            listener!!.onComplete(latency)
        }
    }

    protected abstract fun getLatency(url: String): Float
    protected val defaultTimeout: Int
        get() = PING_DEFAULT_TIMEOUT

    interface OnCompleteListener {
        fun onComplete(latency: Float)
    }

    companion object {
        private const val TAG = "BasePing"
        private const val PING_DEFAULT_TIMEOUT = 25000
    }
}
