/*
 * Text field whose background is a StateListDrawable chosen by an edit-text type, with hint and
 * text colors taken from NcStyle. Construction makes the view focusable and builds the NORMAL
 * background. applyEditTextType stores a new type and rebuilds only the background, leaving the
 * text colors as init set them. In every type the focused entry comes first, so focus decides the
 * look whenever it is present, and the enabled entry covers the rest.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.EditText

import androidx.core.graphics.drawable.DrawableCompat

import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.extensions.dpToPx

class NcEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : EditText(context, attrs) {

    enum class EditTextType {
        TRANSPARENT, NORMAL, TRANSPARENT_WITH_BLUE_POINT
    }

    /**
     * Declared above init so it is already set when initEditTextStyle reaches generateDrawable.
     */
    private var _editTextType = EditTextType.NORMAL

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        initEditTextStyle()
    }

    fun applyEditTextType(editTextType: EditTextType) {
        _editTextType = editTextType
        background = generateDrawable()
    }

    // Initialize common style
    private fun initEditTextStyle() {
        setHintTextColor(NcStyle.get().textContentColor)
        setTextColor(NcStyle.get().textTitleColor)
        background = generateDrawable()
    }

    /**
     * Unfocused look for NORMAL: filled with inputFieldBoxColor, with a 1dp scrollLineColor border
     * only in the LIGHT theme.
     */
    private fun getEditTextBackground(): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(NcStyle.get().inputFieldBoxColor)
        if (NcStyle.get().themeType == NcStyle.Type.LIGHT)
            shape.setStroke(Utils.dpToPx(context, LINE_WIDTH.toFloat()), NcStyle.get().scrollLineColor)
        return DrawableCompat.wrap(shape)
    }

    // Focused state shows a stroked box; the unfocused look depends on the edit text type
    private fun generateDrawable(): StateListDrawable {
        // Focused box used by TRANSPARENT and NORMAL: the box fill plus a 1dp border in
        // focusLineColor.
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(NcStyle.get().inputFieldBoxColor)
        shape.setStroke(Utils.dpToPx(context, LINE_WIDTH.toFloat()), NcStyle.get().focusLineColor)
        val stateListDrawable: StateListDrawable
        stateListDrawable = when (_editTextType) {
            // When unfocused this type shows no background at all; only focus draws the stroked
            // box.
            EditTextType.TRANSPARENT -> {
                run {
                    val stateListDrawable = StateListDrawable()
                    stateListDrawable.addState(intArrayOf(android.R.attr.state_focused),
                            DrawableCompat.wrap(shape))
                    stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled),
                            ColorDrawable(Color.TRANSPARENT))
                    stateListDrawable
                }
            }
            // When focused this type has no fill, only a border in
            // TRANSPARENT_WITH_BLUE_POINT_COLOR; when unfocused it is fully transparent.
            EditTextType.TRANSPARENT_WITH_BLUE_POINT -> {
                val stateListDrawable = StateListDrawable()
                val shapeDrawable = GradientDrawable()
                shapeDrawable.shape = GradientDrawable.RECTANGLE
                shapeDrawable.setColor(Color.TRANSPARENT)
                // The width goes through the Float.dpToPx extension and is truncated to whole
                // pixels, because setStroke takes an Int width.
                shapeDrawable.setStroke(LINE_WIDTH.toFloat().dpToPx(context).toInt(),
                        Color.parseColor(TRANSPARENT_WITH_BLUE_POINT_COLOR))
                stateListDrawable.addState(intArrayOf(android.R.attr.state_focused),
                        DrawableCompat.wrap(shapeDrawable))
                stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled),
                        ColorDrawable(Color.TRANSPARENT))
                stateListDrawable
            }
            else -> {
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(intArrayOf(android.R.attr.state_focused),
                        DrawableCompat.wrap(shape))
                stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled),
                        getEditTextBackground())
                stateListDrawable
            }
        }
        return stateListDrawable
    }

    companion object {
        /**
         * Converted to pixels at each use; every border in this view has this width.
         */
        private const val LINE_WIDTH = 1         // 1dp
        private const val TRANSPARENT_WITH_BLUE_POINT_COLOR = "#007EFF"
    }
}
