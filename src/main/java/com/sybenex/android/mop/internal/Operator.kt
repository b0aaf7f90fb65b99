/*
 * Base for a chain of operators linked through nextOperator.
 */
package com.sybenex.android.mop.internal

abstract class Operator {
    @JvmField var nextOperator: Operator? = null

    fun setNext(operator: Operator?): Operator? {
        nextOperator = operator
        // Returning the new operator lets calls chain, as in a.setNext(b)?.setNext(c).
        return nextOperator
    }

    abstract fun perform(vararg data: Any?)
}
