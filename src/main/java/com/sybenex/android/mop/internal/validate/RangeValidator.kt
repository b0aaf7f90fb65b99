/*
 * Checks an Int against optional inclusive bounds set through chainable setters; an unset bound is
 * not checked, so with neither set every value passes.
 */
package com.sybenex.android.mop.internal.validate

class RangeValidator(name: String, value: Int) : AbstractValidator<Int>(name, value) {
    private var min: Int? = null
    private var max: Int? = null

    fun setMin(min: Int): RangeValidator {
        this.min = min
        return this
    }

    fun setMax(max: Int): RangeValidator {
        this.max = max
        return this
    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass while 0 and 11
     * fail.
     */
    override fun isValid(): Boolean {
        if (null != min) {
            if (min!! > value) {
                return false
            }
        }
        if (null != max) {
            if (max!! < value) {
                return false
            }
        }
        if (null != min && null != max) {
            if (value !in min!!..max!!) return false
        }
        return true
    }

    override fun getDisplayValue(): String? {
        return "$value"
    }

    override fun getDisplayErrorMessage(): String {
        // When both bounds are set, the combined message takes precedence over the one-sided ones;
        // a value that is actually in range gets the plain "Argument name is value." text.
        if (null != min && null != max) {
            if (value !in min!!..max!!) return "Argument $name is $value. Must be between $min and $max."
        }
        if (null != min) {
            if (min!! > value) return "Argument $name is $value. Must be greater than or equal to $min."
        }
        if (null != max) {
            if (max!! < value) return "Argument $name is $value. Must be less than or equal to $max."
        }
        return "Argument $name is $value."
    }
}
