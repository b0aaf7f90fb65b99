/*
 * A ScrollView whose measured height never exceeds maxHeight: a larger height offered by the
 * parent is replaced with an AT_MOST bound.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

internal class LimitedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * Pixels; left at 0, every positive offered height is capped to AT_MOST 0.
     */
    var maxHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Cap the measured height at maxHeight
        val newHeightMeasureSpec =
            if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight)
                // E.g. maxHeight 400 with 600 offered gives AT_MOST 400; 300 offered passes
                // through with its own mode.
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            else
                heightMeasureSpec

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
