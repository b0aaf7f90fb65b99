/*
 * Reports facts about the device, the OS and the running app package through a stateless
 * singleton, mostly by reading Build fields or asking the package manager about its own package.
 * Network availability combines separate mobile, Wi-Fi and WiMAX checks, each fetching
 * ConnectivityManager again and treating a missing service or missing network info as not
 * connected. Package lookups that fail fall back to a sentinel value instead of throwing. Debug
 * mode combines the manifest flag with the environment's current log switch.
 */
package com.sybenex.android.mop.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.sybenex.android.mop.NcEnvironment

object NcDeviceUtils {

    private val TAG = NcDeviceUtils::class.java.simpleName

    @Suppress("DEPRECATION")
    fun isAvailableNetwork(context: Context): Boolean {
        return isAvailableMobileNetwork(context)
                || isAvailableWifiNetwork(context)
    }

    private fun isAvailableMobileNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.let {
            // Elvis binds tighter than ||, so this reads as (mobile connected, or false when the
            // info is null) || WiMAX connected; mobile data therefore also counts WiMAX.
            it.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnected ?: false || isAvailableWibroNetwork(
                    context
            )
        } ?: false
    }

    private fun isAvailableWifiNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false
    }

    private fun isAvailableWibroNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.let {
            // Because let is inline, this return leaves isAvailableWibroNetwork itself, and any
            // exception from the WiMAX query is logged and reported as not connected.
            return try {
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)?.isConnected ?: false;
            } catch (e: Exception) {
                Log.w(TAG, "Exception : ConnectivityManager.TYPE_WIMAX is not support.");
                return false;
            }
        } ?: false

    }

    @JvmStatic
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getAndroidVersionCode(): Int {
        return Build.VERSION.SDK_INT
    }

    @JvmStatic
    fun getModel(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getAppVersionCode(context: Context): Int {
        return try {
            // A failed lookup of the app's own package yields -1.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "NameNotFoundException : ", e)
            -1
        }
    }

    @JvmStatic
    fun getAppVersionName(context: Context?): String {
        // The dash is returned for a null context, a null or empty versionName, or any exception
        // raised during the lookup.
        var versionName: String = "-"
        context?.let {
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (!TextUtils.isEmpty(info.versionName)) {
                    versionName = info.versionName
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "NameNotFoundException : ", e)
            } catch (e: Exception) {
                Log.e(TAG, "Exception : ", e)
            }
        }
        return versionName
    }

    @JvmStatic
    fun getTargetSdkVersion(context: Context?): Int {
        var targetSdkVersion = 0
        try {
            // Resolves to 0 when the context or applicationInfo is null, and stays 0 if the
            // package lookup fails.
            targetSdkVersion = context?.packageManager
                    ?.let { it.getPackageInfo(context.packageName, 0) }
                    ?.let { packageInfo -> packageInfo.applicationInfo?.targetSdkVersion } ?: 0
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, e.message!!)
        }
        return targetSdkVersion
    }

    @JvmStatic
    fun isDebugMode(context: Context?): Boolean {
        return isManifestDebuggable(context) ||
                NcEnvironment.get().currentEnableLog
    }

    // Treated as debuggable when the application info is not available
    private fun isManifestDebuggable(context: Context?): Boolean {
        // With a null context or null applicationInfo the chain yields null, and null != 0 is
        // true; otherwise the result is true only when the FLAG_DEBUGGABLE bit is set.
        return context
                ?.applicationInfo
                ?.flags
                ?.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun getLibVersion(): String {
        return "3.26.1"
    }
}
