/*
 * Converts a dp value to pixels using the display metrics of the context from
 * ResourceUtils.getLocaleContext.
 */
package com.sybenex.android.mop.extensions

import android.content.Context
import android.util.TypedValue

import com.sybenex.android.mop.utils.ResourceUtils

inline fun Float.dpToPx(context: Context): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        ResourceUtils.getLocaleContext(context).resources.displayMetrics
    )
