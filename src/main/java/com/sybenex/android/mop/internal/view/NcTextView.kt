/*
 * Colours this TextView's text by a TextType, reading the colour from NcStyle each time a type is
 * applied. The view starts with the TITLE colour. The one-argument applyTextType sets a single
 * colour. The clickable overload stores the type first, then builds a pressed/unpressed
 * ColorStateList whose unpressed colour comes from that type.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.ColorInt
import com.sybenex.android.mop.NcStyle

internal class NcTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private var textType: TextType = TextType.TITLE

    init {
        setTextColor(generateTextColor())
    }

    fun applyTextType(textType: TextType) {
        this.textType = textType
        setTextColor(generateTextColor())
    }

    /**
     * TITLE reaches the else branch, so any type not listed here gets the title colour.
     */
    private fun generateTextColor(): Int = when (textType) {
        TextType.POINT -> {
            NcStyle.get().textPointColor
        }
        TextType.CONTENT -> {
            NcStyle.get().textContentColor
        }
        TextType.ERROR -> {
            NcStyle.get().errorTextColor
        }
        else -> {
            NcStyle.get().textTitleColor
        }
    }

    @JvmOverloads
    fun applyTextType(textType: TextType, clickable: Boolean, pressedColor: Int? = null) {
        if (!clickable) {
            applyTextType(textType)
            return
        }
        // This must be set before the list is built, because its unpressed entry calls
        // generateTextColor.
        this.textType = textType
        setTextColor(setTextColorStateList(pressedColor ?: NcStyle.get().buttonConfirmColor))
    }

    /**
     * Entries are matched in order: a pressed state takes the first colour and every other state
     * the second.
     */
    private fun setTextColorStateList(@ColorInt pressedColor: Int): ColorStateList {
        return ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(-android.R.attr.state_pressed)
                ),
                intArrayOf(
                        pressedColor,
                        generateTextColor()
                )
        )
    }

    internal enum class TextType {
        TITLE,
        CONTENT,
        POINT,
        ERROR
    }
}
