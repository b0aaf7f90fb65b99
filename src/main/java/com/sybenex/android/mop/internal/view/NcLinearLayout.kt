/*
 * Paints this LinearLayout's background from one type setting. Each rebuild makes a new
 * GradientDrawable, or a StateListDrawable of two of them, and reads its colours from the current
 * NcStyle. The init block applies the POPUP look. applyLinearLayoutType stores a new type and
 * rebuilds at once, so the field and the shown drawable stay in step. NcStyle.get() is read only
 * while building, so a later style change shows only after another applyLinearLayoutType call.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.extensions.dpToPx
import kotlin.math.roundToInt

internal class NcLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Radii and stroke widths are dp values converted where they are used, except LINK_BOX_RADIUS,
     * which is passed to cornerRadius as pixels without conversion.
     */
    companion object {
        private const val DIALOG_RADIUS = 5f
        private const val LINE_WIDTH = 1f
        private const val LINK_BOX_RADIUS = 2f
        private const val TRANSPARENT_WITH_LINE_COLOR = "#5C5C5C"

        private const val LOGIN_BOX_PRESSED_COLOR = "#E5E5E5"
        private const val LOGIN_BOX_RADIUS = 2f
        private const val LOGIN_BOX_STROKE = 1f
        private const val LOGIN_OVAL_STROKE = 1f
    }

    /**
     * Picks the branch in applyLinearLayoutStyle. It defaults to POPUP, which the init block
     * applies before any caller can change it.
     */
    private var linearLayoutType: LinearLayoutType = LinearLayoutType.POPUP

    init {
        applyLinearLayoutStyle()
    }

    /**
     * Rebuilds on every call, even when the type is unchanged, and replaces the previous drawable
     * rather than editing it.
     */
    fun applyLinearLayoutType(linearLayoutType: LinearLayoutType) {
        this.linearLayoutType = linearLayoutType
        applyLinearLayoutStyle()
    }

    private fun applyLinearLayoutStyle() {

        // Made fresh on each call, so a drawable handed to an earlier setBackground is never
        // changed by a later rebuild.
        val backDrawable = GradientDrawable().also {
            it.shape = GradientDrawable.RECTANGLE
        }

        setBackgroundColor(Color.TRANSPARENT)

        // Each branch yields the finished drawable. The when covers every LinearLayoutType value,
        // so a new type needs a branch here.
        val background = when (linearLayoutType) {
            LinearLayoutType.POPUP -> {
                backDrawable.apply {
                    cornerRadius = DIALOG_RADIUS.dpToPx(context)
                }
                // The style colour goes on as a tint over the wrapped shape, not as a fill colour
                // set on the GradientDrawable.
                DrawableCompat.wrap(backDrawable).also {
                    DrawableCompat.setTint(it, NcStyle.get().boxColor)
                }
            }
            LinearLayoutType.FULL_SCREEN -> {
                DrawableCompat.wrap(backDrawable).also {
                    DrawableCompat.setTint(it, NcStyle.get().backgroundColor)
                }
            }
            LinearLayoutType.LINE -> {
                DrawableCompat.wrap(backDrawable).also {
                    DrawableCompat.setTint(it, NcStyle.get().scrollLineColor)
                }
            }
            LinearLayoutType.BOX -> {
                val stroke = Utils.dpToPx(context, LINE_WIDTH)
                // Only the LIGHT theme gets a visible outline in scrollLineColor; any other theme
                // draws a transparent stroke, so no border shows.
                val strokeColor = if (NcStyle.get()
                        .themeType == NcStyle.Type.LIGHT
                ) NcStyle.get().scrollLineColor else Color.TRANSPARENT

                backDrawable.apply {
                    setColor(NcStyle.get().boxColor)
                    setStroke(stroke, strokeColor)
                }
                DrawableCompat.wrap(backDrawable)
            }
            LinearLayoutType.LINK_BOX -> {
                val stroke = Utils.dpToPx(context, LINE_WIDTH)
                val strokeColor = if (NcStyle.get()
                        .themeType == NcStyle.Type.LIGHT
                ) NcStyle.get().scrollLineColor else Color.TRANSPARENT

                backDrawable.apply {
                    // This is 2 raw pixels, unlike the dp radius POPUP converts.
                    cornerRadius = LINK_BOX_RADIUS
                    setColor(NcStyle.get().boxColor)
                    setStroke(stroke, strokeColor)
                }
                DrawableCompat.wrap(backDrawable)
            }
            LinearLayoutType.TRANSPARENT_WITH_LINE -> {
                backDrawable.apply {
                    setColor(Color.TRANSPARENT)
                    // The 1 dp width is truncated by toInt here, while the other outlined branches
                    // take Utils.dpToPx.
                    setStroke(1f.dpToPx(context).toInt(), Color.parseColor(TRANSPARENT_WITH_LINE_COLOR))
                }

                DrawableCompat.wrap(backDrawable)
            }
            LinearLayoutType.TRANSPARENT_WITH_RADIUS_LINE -> {

                backDrawable.apply {
                    // A 4 dp radius makes this the only rounded variant that has an outline but no
                    // fill.
                    cornerRadius = Utils.dpToPx(context, 4f).toFloat()
                    setColor(Color.TRANSPARENT)
                    setStroke(
                        Utils.dpToPx(context, LINE_WIDTH), Color.parseColor(TRANSPARENT_WITH_LINE_COLOR)
                    )
                }

                DrawableCompat.wrap(backDrawable)
            }
            LinearLayoutType.INNER_BOX -> {
                DrawableCompat.wrap(backDrawable).also {
                    DrawableCompat.setTint(it, NcStyle.get().innerBoxColor)
                }
            }
            LinearLayoutType.LOGIN_BOX -> {
                // StateListDrawable uses the first entry whose states all match, so pressed is
                // added before enabled. A pressed, enabled layout shows the grey press shape, and
                // a disabled one matches neither entry and draws no background.
                StateListDrawable().apply {
                    val pressColor = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor(LOGIN_BOX_PRESSED_COLOR))
                        cornerRadius = LOGIN_BOX_RADIUS.dpToPx(context)
                    }
                    addState(
                        intArrayOf(android.R.attr.state_pressed),
                        DrawableCompat.wrap(pressColor)
                    )
                    // Reuses the rectangle from the top of the method as the idle look: a white
                    // fill, rounded corners and the theme-dependent outline.
                    addState(intArrayOf(android.R.attr.state_enabled), DrawableCompat.wrap(backDrawable.apply {
                        setColor(Color.WHITE)
                        cornerRadius = LOGIN_BOX_RADIUS.dpToPx(context)
                        setStroke(
                            LOGIN_BOX_STROKE.dpToPx(context).roundToInt(),
                            if (NcStyle.get().themeType == NcStyle.Type.LIGHT) NcStyle.get().scrollLineColor else Color.TRANSPARENT
                        )
                    }))
                }
            }
            LinearLayoutType.LOGIN_OVAL -> {
                StateListDrawable().apply {
                    // The pressed state is a filled grey oval with no outline.
                    val pressColor = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor(LOGIN_BOX_PRESSED_COLOR))
                    }

                    addState(
                        intArrayOf(android.R.attr.state_pressed),
                        DrawableCompat.wrap(pressColor)
                    )
                    addState(intArrayOf(android.R.attr.state_enabled), DrawableCompat.wrap(backDrawable.apply {
                        setColor(Color.WHITE)
                        // The shape is switched to OVAL so the idle outline matches the pressed
                        // oval.
                        shape = GradientDrawable.OVAL
                        setStroke(
                            LOGIN_OVAL_STROKE.dpToPx(context).roundToInt(),
                            if (NcStyle.get().themeType == NcStyle.Type.LIGHT) NcStyle.get().scrollLineColor else Color.TRANSPARENT
                        )
                    }))
                }
            }
        }

        // This replaces the transparent colour set earlier, so the drawable chosen above is what
        // shows.
        setBackground(background)
    }

    /**
     * Each value maps to one branch of applyLinearLayoutStyle; their order has no effect there.
     */
    enum class LinearLayoutType {
        POPUP,
        FULL_SCREEN,
        LINE,
        BOX,
        LINK_BOX,
        INNER_BOX,
        LOGIN_BOX,
        LOGIN_OVAL,
        TRANSPARENT_WITH_LINE,
        TRANSPARENT_WITH_RADIUS_LINE
    }
}
