/*
 * Checkbox with a transparent background whose check mark is a StateListDrawable built once at
 * construction. Pressed or checked states show a filled oval in the NcStyle confirm color under a
 * check-mark image. The enabled, unchecked state shows a base icon tinted with the cancel color.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.CheckBox

import androidx.core.graphics.drawable.DrawableCompat

import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.utils.ResourceUtils

class NcCheckBox @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null)
    : CheckBox(context, attrs) {

    init {
        background = ColorDrawable(Color.TRANSPARENT)
        setButtonDrawable(generateStateListDrawable())
    }

    private fun generateCheckOffDrawable(): Drawable {
        val drawable = ResourceUtils.getDrawableFromResource(context, "ncmop_ic_check_base")
        DrawableCompat.setTint(drawable, NcStyle.get().buttonCancelColor)
        return drawable
    }

    private fun generateCheckOnDrawable(): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(NcStyle.get().buttonConfirmColor)
        // LayerDrawable paints in array order, so the oval is drawn under the mark.
        val drawables = arrayOf<Drawable>(shape,
                ResourceUtils.getDrawableFromResource(context,"ncmop_ic_check_mark"))
        return LayerDrawable(drawables)
    }

    private fun generateStateListDrawable(): StateListDrawable {
        val stateListDrawable = StateListDrawable()
        // Entries are matched in order, so pressed and checked win over enabled; each entry gets
        // its own on-drawable. A disabled, unchecked box matches no entry.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), generateCheckOnDrawable())
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), generateCheckOnDrawable())
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), generateCheckOffDrawable())
        return stateListDrawable
    }
}
