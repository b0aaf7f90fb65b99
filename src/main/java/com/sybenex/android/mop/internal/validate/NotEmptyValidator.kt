/*
 * Rejects null or empty strings, JSON arrays, JSON objects, lists and maps. The constructor
 * overloads limit which value types can be passed in, and isValid dispatches on the runtime type.
 */
package com.sybenex.android.mop.internal.validate

import com.sybenex.android.mop.Utils
import org.json.JSONArray
import org.json.JSONObject

class NotEmptyValidator : AbstractValidator<Any?> {
    constructor(name: String, value: String?) : super(name, value)
    constructor(name: String, value: JSONArray?) : super(name, value)
    constructor(name: String, value: JSONObject?) : super(name, value)
    constructor(name: String, value: Map<String, Any>) : super(name, value)
    constructor(name: String, value: List<Any>?) : super(name, value)

    override fun isValid(): Boolean {
        return when (value) {
            // A null value lands in this branch too and fails, since isNullOrEmpty is true for
            // null.
            null, is String -> {
                !(value as String?).isNullOrEmpty()
            }
            is JSONArray -> {
                value.length() != 0
            }
            is MutableList<*> -> {
                !value.isNullOrEmpty()
            }
            is MutableMap<*, *> -> {
                !value.isNullOrEmpty()
            }
            is JSONObject -> {
                value.length() != 0
            }
            else -> {
                // Any other runtime type counts as invalid.
                false
            }
        }
    }

    override fun getDisplayErrorMessage(): String {
        return "Argument $name cannot be null or empty."
    }

    override fun getJsonValue(): Any? {
        // The logged value goes through the shared escaping helper instead of the raw value the
        // base class returns.
        return Utils.getJsonEscapedString(value)
    }

    override fun getDisplayValue(): String? {
        return value?.toString() ?: "null"
    }
}
