/*
 * Base for named argument checks: subclasses decide validity and the error text, and the raw value
 * is logged unless a subclass overrides that.
 */
package com.sybenex.android.mop.internal.validate

abstract class AbstractValidator<T: Any?>(val name: String, protected val value: T) {
    abstract fun isValid(): Boolean

    abstract fun getDisplayErrorMessage(): String

    open fun getJsonValue(): Any? {
        return value;
    }

    open fun getDisplayValue(): String? {
        return value?.toString() ?: "null"
    }
}
