/*
 * Converts between org.json values and Kotlin or Android containers in both directions. The
 * private wrap method is the shared dispatcher: mapToJson, the two sparse-array methods,
 * collectionToJson and arrayToJson all pass each value through it, and it calls back into them for
 * nested maps, collections and arrays. toMap and toList walk the other way, recursing into nested
 * JSON objects and arrays. Most failures are logged or swallowed, and the entry is skipped rather
 * than aborting the whole conversion.
 */
package com.sybenex.android.mop.utils

import android.util.LongSparseArray
import android.util.SparseArray
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    private val TAG = JsonUtils::class.java.simpleName

    @JvmStatic
    fun toJsonObjectList(jsonArray: JSONArray?): List<JSONObject> {
        val list = ArrayList<JSONObject>()
        if (jsonArray != null) {
            val len = jsonArray.length()
            (0 until len).forEach { i ->
                jsonArray.optJSONObject(i)?.also {
                    list.add(it)
                }
            }
        }
        return list
    }

    @JvmStatic
    fun mapToJson(data: Map<*, *>?) = JSONObject().apply {
        data?.apply {
            entries.forEach { entry ->
                (entry.key as String?)?.also {
                    try {
                        put(it, wrap(entry.value))
                    } catch (e: JSONException) {
                        LogUtils.e(TAG, "JSONException: ", e)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun sparseArrayToJson(data: SparseArray<*>) = JSONObject().apply {
        data.also {
            for (i in 0 until it.size()) {
                val key = it.keyAt(i)
                try {
                    put(key.toString(), wrap(it[key]))
                } catch (e: JSONException) {
                    LogUtils.e(TAG, "JSONException: ", e)
                }
            }
        }
    }

    @JvmStatic
    fun longSparseArrayToJson(data: LongSparseArray<*>) = JSONObject().apply {
        data.also {
            for (i in 0 until it.size()) {
                val key = it.keyAt(i)
                try {
                    put(key.toString(), wrap(it[key]))
                } catch (e: JSONException) {
                    LogUtils.e(TAG, "JSONException: ", e)
                }
            }
        }
    }

    private fun collectionToJson(data: Collection<*>?) = JSONArray().apply {
        data?.forEach {
            put(wrap(it))
        }
    }

    /**
     * Primitive arrays such as IntArray are not Array<Any>, so when wrap reaches them the cast
     * fails and the value becomes null.
     */
    fun arrayToJson(data: Array<Any>) = JSONArray().apply {
        data.forEach {
            put(wrap(it))
        }
    }

    /**
     * Checks run in a set order: null, values that are already JSON, collections, arrays, maps,
     * then primitives and strings, which pass through unchanged. Any exception makes the result
     * null.
     */
    private fun wrap(o: Any?): Any? {
        if (o == null) return null
        if (o is JSONArray || o is JSONObject) {
            return o
        }
        return try {
            if (o is Collection<*>) {
                collectionToJson(o)
            } else if (o.javaClass.isArray) {
                @Suppress("UNCHECKED_CAST") arrayToJson(o as Array<Any>)
            } else if (o is Map<*, *>) {
                mapToJson(o)
            } else if (o is Boolean ||
                    o is Byte ||
                    o is Char ||
                    o is Double ||
                    o is Float ||
                    o is Int ||
                    o is Long ||
                    o is Short ||
                    o is String) {
                o
            } else if (o.javaClass.getPackage()?.name?.startsWith("java.") == true) {
                o.toString()
            } else null
        } catch (ex: Exception) {
            null
        }

    }

    @JvmStatic
    fun jsonToMap(json: JSONObject): Map<String, Any?> {
        var retMap: Map<String, Any?> = emptyMap()

        try {
            if (json != JSONObject.NULL) {
                retMap = toMap(json)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception: ", e)
        }
        return retMap
    }

    @Throws(JSONException::class)
    fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keysItr = obj.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            val value: Any? = if (obj.get(key) is JSONArray) {
                toList(obj.get(key) as JSONArray)
            } else if (obj.get(key) is JSONObject) {
                toMap(obj.get(key) as JSONObject)
            } else {
                obj.get(key)
            }
            map.put(key, value)
        }
        return map
    }

    @Throws(JSONException::class)
    fun toList(array: JSONArray): List<Any?> {
        val list = ArrayList<Any?>()
        for (i in 0 until array.length()) {
            val value = if (array.get(i) is JSONArray) {
                toList(array.get(i) as JSONArray)
            } else if (array.get(i) is JSONObject) {
                toMap(array.get(i) as JSONObject)
            } else {
                array.get(i)
            }
            list.add(value)
        }
        return list
    }

    @JvmStatic
    fun removeJSONArray(jsonArray: JSONArray, index : Int): JSONArray {
        val jsonNewArray = JSONArray()
        try {
            for (i in 0 until jsonArray.length()) {
                if (i != index) {
                    jsonNewArray.put(jsonArray.get(i))
                }
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, e)
        }
        return jsonNewArray
    }

}
