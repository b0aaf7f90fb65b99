/*
 * Caps a ListView's measured size by orientation. The width spec is always replaced by a fixed dp
 * width. The height spec is cut to a fixed dp height only when the parent offers more. Both limits
 * are worked out again on every measure, so a rotation picks up the other pair.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.ListView
import com.sybenex.android.mop.extensions.dpToPx
import kotlin.math.roundToInt

internal class SimpleLoginListView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {

    private var maxWidth = 0
    private var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMaxArea()

        // Keeps the parent's mode, so an EXACTLY parent yields exactly maxWidth and an AT_MOST
        // parent lets the list be narrower.
        val resultWidthSpec = MeasureSpec.makeMeasureSpec(
                maxWidth,
                MeasureSpec.getMode(widthMeasureSpec)
        )

        val maxHeightMeasureSpec =  MeasureSpec.getSize(heightMeasureSpec)

        // The height is capped only when 0 < maxHeight < parent size. With a 1600 px parent and a
        // 1590 px cap, the spec becomes 1590 in the parent's mode. A 1000 px parent keeps its own
        // spec, as does an UNSPECIFIED spec of size 0.
        val resultHeightSpec = if (maxHeight in 1..maxHeightMeasureSpec - 1) {
            MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    MeasureSpec.getMode(heightMeasureSpec)
            )
        } else {
            heightMeasureSpec
        }

        super.onMeasure(resultWidthSpec, resultHeightSpec)
    }

    private fun setMaxArea() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = 388f.dpToPx(context).roundToInt()
            maxHeight = 204f.dpToPx(context).roundToInt()
        } else {
            maxWidth = 348f.dpToPx(context).roundToInt()
            maxHeight = 530f.dpToPx(context).roundToInt()
        }
    }
}
