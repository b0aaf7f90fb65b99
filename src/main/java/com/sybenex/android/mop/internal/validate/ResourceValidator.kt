/*
 * Checks that a string names an existing Android resource of at least one registered type, looking
 * it up through ResourceUtils with a Context supplied by setContext. Types are tried in the order
 * they were added, and the first lookup returning a non-zero id ends the search. Without a
 * context, or with no types registered, the check fails. The error text tells a missing context
 * apart from a failed lookup.
 */
package com.sybenex.android.mop.internal.validate

import android.content.Context
import com.sybenex.android.mop.utils.ResourceUtils

class ResourceValidator(name: String, value: String) : AbstractValidator<String>(name, value) {
    enum class RESOURCE_TYPE {
        STRING,
        INTEGER,
        DRAWABLE,
        MIPMAP,
        LAYOUT,
        ID,
        DIMEN,
        ARRAY
    }

    /**
     * Duplicates are kept, so adding a type twice just repeats its lookup.
     */
    private val types by lazy { mutableListOf<RESOURCE_TYPE>() }
    private var context: Context? = null

    fun setContext(context: Context): ResourceValidator {
        this.context = context
        return this
    }

    fun addResourceType(type: RESOURCE_TYPE): ResourceValidator {
        types.add(type)
        return this
    }

    fun addResourceTypes(types: List<RESOURCE_TYPE>): ResourceValidator {
        this.types.addAll(types)
        return this
    }

    override fun isValid(): Boolean {
        // Zero is treated as not found for every lookup; with an empty type list it stays zero, so
        // the result is false.
        var resId: Int = 0
        if (null != context) {
            for (type in types) {
                when (type) {
                    RESOURCE_TYPE.STRING -> {
                        resId = ResourceUtils.getStringResId(context!!, value)
                    }
                    RESOURCE_TYPE.INTEGER -> {
                        resId = ResourceUtils.getInteger(context!!, value)
                    }
                    RESOURCE_TYPE.DRAWABLE -> {
                        resId = ResourceUtils.getDrawableResId(context!!, value)
                    }
                    RESOURCE_TYPE.MIPMAP -> {
                        resId = ResourceUtils.getMipmapResId(context!!, value)
                    }
                    RESOURCE_TYPE.LAYOUT -> {
                        resId = ResourceUtils.getLayoutResId(context!!, value)
                    }
                    RESOURCE_TYPE.ID -> {
                        resId = ResourceUtils.getIdResId(context!!, value)
                    }
                    RESOURCE_TYPE.DIMEN -> {
                        resId = ResourceUtils.getDimenResId(context!!, value)
                    }
                    RESOURCE_TYPE.ARRAY -> {
                        resId = ResourceUtils.getArrayResId(context!!, value)
                    }
                }
                // With types [STRING, DRAWABLE] and a name that exists only as a drawable, the
                // STRING lookup gives 0, the DRAWABLE lookup gives a non-zero id, and the loop
                // stops there.
                if (resId != 0) {
                    break
                }
            }
            return resId != 0
        }
        return false
    }

    override fun getDisplayErrorMessage(): String {
        if (null != context) {
            return "Can not find resource for $name($value). "
        }
        return "Context is null. Please call 'setContext()' before validate."
    }
}
