// Guesses from build properties and installed packages whether the app runs in an emulator.
package com.sybenex.android.mop.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Built only through get, so the detector holds the application context whenever one exists rather
 * than the caller's context.
 */
class EmulatorDetector private constructor(private val context: Context) {

    enum class EmulatorType {
        UNKNOWN,
        ANDROID_SDK,
        GENYMOTION,
        BLUESTACKS,
        NOX
    }

    fun detect(): EmulatorType {
        // Checks run top to bottom and the first match wins; for example, a Genymotion build whose
        // fingerprint starts with "generic" is reported as GENYMOTION, not ANDROID_SDK.
        return when {
            Build.MANUFACTURER.contains("Genymotion") -> EmulatorType.GENYMOTION
            Build.HARDWARE.contains("nox") || Build.PRODUCT.contains("nox") -> EmulatorType.NOX
            isInstalled("com.bluestacks.appmart") || isInstalled("com.bluestacks.home") -> EmulatorType.BLUESTACKS
            // Hardware names must match exactly, while the fingerprint and product are matched by
            // prefix only.
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
                    || Build.FINGERPRINT.startsWith("generic")
                    || Build.PRODUCT.startsWith("sdk") -> EmulatorType.ANDROID_SDK
            else -> EmulatorType.UNKNOWN
        }
    }

    private fun isInstalled(packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException for a package it cannot find, which is read
        // as not installed.
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        @JvmStatic
        fun get(context: Context): EmulatorDetector {
            return EmulatorDetector(context.applicationContext ?: context)
        }
    }
}
