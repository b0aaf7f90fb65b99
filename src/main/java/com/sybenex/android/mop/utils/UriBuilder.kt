/*
 * Builds a URL string from a path, an optional anchor and query parameters, using chained setters
 * that start from create(). path splits off everything from the last '#' and keeps it as the
 * anchor. params holds one array of values per key. toString appends the parameters as key=value
 * pairs and then the anchor. Values are appended as their toString text, without encoding.
 */
package com.sybenex.android.mop.utils

import android.text.TextUtils

class UriBuilder private constructor() {
    private var path = ""
    private var anchor = ""
    private var params: MutableMap<String, Array<out Any?>?> = mutableMapOf()
    private var ignoreEmptyValues = true

    fun setIgnoreEmptyValues(ignoreEmptyValues: Boolean): UriBuilder {
        this.ignoreEmptyValues = ignoreEmptyValues
        return this
    }

    fun path(path: String?): UriBuilder {
        path?.let {
            if (it.contains("#")) {
                // For "a#b#c", the anchor is "#c" and the path is "a#b". A later path without '#'
                // keeps any earlier anchor.
                anchor = it.substring(it.lastIndexOf("#"))
                this.path = it.substring(0, it.lastIndexOf("#"))
                return this
            }
        }

        this.path = path.orEmpty()

        return this
    }

    fun param(key: String, vararg values: Any?): UriBuilder {
        // A repeated key replaces its earlier values rather than adding to them.
        params[key] = values
        return this
    }

    fun param(map: Map<String, Array<String?>>): UriBuilder {
        params.putAll(map)
        return this
    }

    override fun toString(): String {
        val sb = StringBuilder(path)
        // Parameters start with '&' only when the path has a '?' after index 0. For example,
        // "x?a=1" plus b=2 gives "x?a=1&b=2".
        var isFirst = TextUtils.indexOf(path, "?") <= 0

        for (entry in params.entries) {
            if (entry.value == null) {
                // A null array is replaced in the map by one empty string. It is then skipped, or
                // written as "key=" when ignoreEmptyValues is false.
                entry.setValue(arrayOf(""))
            }
            for (param in entry.value as Array<out Any?>) {
                val value = param ?: ""
                // Each value in a key's array gives its own pair, so param("t", 1, 2) yields
                // t=1&t=2. By default, null and empty values are dropped.
                if (!ignoreEmptyValues || "" != value.toString()) {
                    if (isFirst) {
                        sb.append("?")
                    } else {
                        sb.append("&")
                    }
                    sb.append(entry.key)
                        .append("=")
                        .append(value.toString())
                    isFirst = false
                }
            }
        }
        sb.append(anchor)

        return sb.toString()
    }

    companion object {
        @JvmStatic
        fun create(): UriBuilder = UriBuilder()
    }
}
