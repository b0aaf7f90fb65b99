/*
 * Passes for any non-null value, whatever its type, and logs the value through the same escaping
 * helper as NotEmptyValidator.
 */
package com.sybenex.android.mop.internal.validate

import com.sybenex.android.mop.Utils

class NotNullValidator(name: String, value: Any?) : AbstractValidator<Any?>(name, value) {
    override fun isValid(): Boolean {
        return null != value
    }

    override fun getJsonValue(): Any? {
        return Utils.getJsonEscapedString(value)
    }

    override fun getDisplayErrorMessage(): String {
        return "Argument $name cannot be null."
    }
}
