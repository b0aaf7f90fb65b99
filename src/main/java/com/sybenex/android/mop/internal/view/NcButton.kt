/*
 * Custom button that paints its own background from shared NcStyle colors and a chosen corner
 * shape. applyButtonStyle builds a StateListDrawable from three separately tinted rounded
 * rectangles made by generateDrawable, one each for pressed, enabled and disabled. Construction
 * gives the confirm colors with full rounding. applyButtonType stores new choices and rebuilds,
 * and setEnabled keeps the text color in step with the enabled flag. Colors are read only while
 * building, so style changes appear only after a rebuild.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button

import androidx.core.graphics.drawable.DrawableCompat

import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.ResourceUtils

class NcButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0)
    : Button(context, attrs, defStyleAttr) {

    /**
     * Picks the NcStyle color triple for the background: CANCEL uses the cancel colors and any
     * other value uses the confirm colors.
     */
    enum class ButtonType {
        CONFIRM, CANCEL
    }

    /**
     * Picks which corners generateDrawable rounds; SQUARE leaves every corner at zero radius.
     */
    enum class RadiusType {
        FULL, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, SQUARE
    }

    private var _buttonType = ButtonType.CONFIRM
    private var _radiusType = RadiusType.FULL

    /**
     * Must stay below the two fields, since Kotlin runs initializers in declaration order and
     * applyButtonStyle reads them.
     */
    init {
        applyButtonStyle()
    }

    private fun applyButtonStyle() {
        val stateListDrawable = StateListDrawable()
        // Three separate calls give three independent drawables, so the tint set on one does not
        // overwrite another.
        val normal = generateDrawable()
        val pressed = generateDrawable()
        val disabled = generateDrawable()
        when (_buttonType) {
            ButtonType.CANCEL -> {
                run {
                    DrawableCompat.setTint(normal, NcStyle.get().buttonCancelColor)
                    DrawableCompat.setTint(pressed, NcStyle.get().buttonCancelPressedColor)
                    DrawableCompat.setTint(disabled, NcStyle.get().buttonCancelDisabledColor)
                }
            }
            else -> {
                run {
                    DrawableCompat.setTint(normal, NcStyle.get().buttonConfirmColor)
                    DrawableCompat.setTint(pressed, NcStyle.get().buttonConfirmPressedColor)
                    DrawableCompat.setTint(disabled, NcStyle.get().buttonConfirmDisabledColor)
                }
            }
        }
        // StateListDrawable uses the first entry that matches, so pressed must come before
        // enabled; otherwise an enabled button would never show its pressed tint.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), normal)
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        background = stateListDrawable
        setTextColor(NcStyle.get().textButtonColor)
        gravity = Gravity.CENTER
        isAllCaps = false
    }

    private fun generateDrawable(): Drawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        val buttonCornerRadius = Utils.dpToPx(context, BUTTON_RADIUS.toFloat())
        val dialogCornerRadius = Utils.dpToPx(context, DIALOG_RADIUS.toFloat()).toFloat()
        when (_radiusType) {
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so with radius r this is [0,0,0,0,r,r,r,r], which rounds both bottom corners.
            RadiusType.BOTTOM -> gradientDrawable.cornerRadii = floatArrayOf(
                    0f, 0f, 0f, 0f, dialogCornerRadius, dialogCornerRadius, dialogCornerRadius,
                    dialogCornerRadius)
            RadiusType.BOTTOM_RIGHT ->
                setBottomRightCornerRadii(gradientDrawable, dialogCornerRadius)
            RadiusType.BOTTOM_LEFT -> setBottomLeftCornerRadii(gradientDrawable, dialogCornerRadius)
            RadiusType.FULL -> gradientDrawable.cornerRadius = buttonCornerRadius.toFloat()
            RadiusType.SQUARE -> {
            }
        }
        return DrawableCompat.wrap(gradientDrawable)
    }

    /**
     * Rounds only one bottom corner: pair three (bottom-right) in left-to-right layout, pair four
     * (bottom-left) in right-to-left, so it mirrors with layout direction.
     */
    private fun setBottomRightCornerRadii(drawable: GradientDrawable, dialogCornerRadius: Float) {
        drawable.cornerRadii = if (ResourceUtils.isRtl())
            floatArrayOf(0f, 0f,
                    0f, 0f,
                    0f, 0f,
                    dialogCornerRadius, dialogCornerRadius)
        else
            floatArrayOf(0f, 0f,
                    0f, 0f,
                    dialogCornerRadius, dialogCornerRadius,
                    0f, 0f)
    }

    /**
     * Mirror of setBottomRightCornerRadii, with pair four in left-to-right and pair three in
     * right-to-left.
     */
    private fun setBottomLeftCornerRadii(drawable: GradientDrawable, dialogCornerRadius: Float) {
        drawable.cornerRadii = if (ResourceUtils.isRtl())
            floatArrayOf(0f, 0f,
                    0f, 0f,
                    dialogCornerRadius, dialogCornerRadius,
                    0f, 0f)
        else
            floatArrayOf(0f, 0f,
                    0f, 0f,
                    0f, 0f,
                    dialogCornerRadius, dialogCornerRadius)
    }

    fun applyButtonType(buttonType: ButtonType, radiusType: RadiusType) {
        _buttonType = buttonType
        _radiusType = radiusType
        applyButtonStyle()
    }

    /**
     * The state list switches the background by itself, but the text color is a single value, so
     * it is swapped here on every enable change.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) setTextColor(NcStyle.get().textButtonColor)
        else setTextColor(NcStyle.get().buttonDisabledTextColor)
    }

    companion object {
        private const val BUTTON_RADIUS = 2 // 2dp
        private const val DIALOG_RADIUS = 5
    }
}
