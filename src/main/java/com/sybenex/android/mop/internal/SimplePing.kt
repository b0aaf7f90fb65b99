/*
 * Measures round-trip latency to a host by running the system ping command once and parsing its
 * output, falling back to the inherited default latency on any failure. getLatency blocks on the
 * child process and reads its standard output only when the exit code is zero. It then extracts
 * the number after "time=", and the reader is closed in finally whatever path is taken.
 */
package com.sybenex.android.mop.internal

import android.text.TextUtils
import com.sybenex.android.mop.utils.LogUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Pattern

internal class SimplePing(defaultLatency: Float, listener: OnCompleteListener) : BasePing(defaultLatency, listener) {
    override fun getLatency(host: String): Float {
        // Local copy starts as the fallback and is replaced only when a time value is parsed, so a
        // non-zero exit, a missing "time=" line or any exception all return the default.
        var defaultLatency = defaultLatency
        var br: BufferedReader? = null
        try {
            val runtime = Runtime.getRuntime()
            // The inherited timeout is divided by 1000 before being placed after -W, which ping
            // reads as seconds.
            val timeout = defaultTimeout/ 1000
            val cmd = String.format(CMD_PING, timeout, host)
            val process = runtime.exec(cmd);
            // Blocks the calling thread until ping exits; the -W timeout bounds how long ping
            // waits for the reply.
            process.waitFor()
            val exitValue = process.exitValue()
            LogUtils.d(TAG, "process exit: $exitValue")
            if (exitValue == 0) {
                br = BufferedReader(InputStreamReader(process.inputStream))
                // Captures a leading integer or decimal, so "12.3 ms" yields "12.3".
                val pattern = Pattern.compile("^(\\d+\\.?\\d*)")
                var line: String? = null
                // skip output lines until the one carrying the round-trip time
                while (br.readLine().also { line = it } != null && !line!!.contains("time=")) {
                }
                if (null != line && !TextUtils.isEmpty(line)) {
                    LogUtils.d(TAG, "time line: $line")
                    // For a line ending in "time=12.3 ms", skipping the 5 characters of "time="
                    // leaves "12.3 ms" for the pattern.
                    val timeString = line!!.substring(line!!.indexOf("time=") + 5)
                    val matcher = pattern.matcher(timeString)
                    if (matcher.find()) {
                        defaultLatency = matcher.group(1)?.toFloat() ?: this.defaultLatency
                        LogUtils.d(TAG, "latency: $defaultLatency")
                    }
                }
            } else {
                LogUtils.w(TAG, "Simple BasePing not OK")
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "Simple BasePing Exception : ${e.message}")
        } finally {
            try {
                br?.close()
            } catch (e: IOException) {
                LogUtils.d(TAG, "IOException: ${e.message}")
            }
        }
        return defaultLatency
    }

    companion object {
        private val TAG = SimplePing::class.java.simpleName
        private const val CMD_PING = "ping -c 1 -W %s %s"
    }
}
