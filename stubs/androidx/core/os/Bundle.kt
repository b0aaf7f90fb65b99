/*
 * Stand-in for androidx.core's bundleOf: builds a Bundle from key/value pairs, each value put with
 * the Bundle method of its type.
 */
package androidx.core.os

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
    for ((key, value) in pairs) {
        // Here Double, Float and arrays fall to putSerializable, unlike androidx's typed puts.
        when (value) {
            null -> putString(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Bundle -> putBundle(key, value)
            is Parcelable -> putParcelable(key, value)
            is Serializable -> putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported type ${value.javaClass.name} for key \"$key\"")
        }
    }
}
