// Network helpers for the API logs: the active network's type name ("WIFI", "MOBILE"), null when not connected.
package com.sybenex.android.mop.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * NetworkInfo and its type names are deprecated APIs, hence the suppression.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getConnectivityTypeName(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo ?: return null
        // A known network that is not yet connected also gives null.
        return if (info.isConnected) info.typeName else null
    }
}
