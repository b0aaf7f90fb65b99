/*
 * Image view that shows one of a fixed set of tinted icons, most of them with a pressed tint.
 * setIconDesign stores the icon type, and setIcon rebuilds the drawable for it. Most types go
 * through getStateDrawable, which decodes the named resource once and tints two bitmap wrappers,
 * one for normal and one for pressed. DROP_DOWN and LINK instead load a single resource drawable
 * with one tint, so they show no pressed change. Colors come from NcStyle or, for some icons, from
 * fixed values that switch on the LIGHT theme.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.core.graphics.drawable.DrawableCompat

import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.utils.ResourceUtils

class NcIconImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    enum class IconType {
        DELETE, DROP_DOWN, EDIT, SIMPLE_LOGIN_EDIT, CLOSE, COUNTRY, LINK, RIGHT, LEFT
    }

    private var _iconType = IconType.EDIT

    /**
     * Clickable and focusable so the view receives the pressed state that the state list drawables
     * react to.
     */
    init {
        isClickable = true
        isFocusable = true
        setIcon()
    }

    /**
     * Can be called at any time after construction; it replaces the drawable set in init.
     */
    fun setIconDesign(iconType: IconType) {
        _iconType = iconType
        setIcon()
    }

    private fun setIcon() {
        // Only DELETE reaches the else branch, as it is the one type not listed.
        val drawable: Drawable?  = when (_iconType) {
            IconType.SIMPLE_LOGIN_EDIT -> getSimpleLoginEditDrawable()
            IconType.DROP_DOWN ->         ResourceUtils.getDrawableFromResource(context, "ncmop_ic_dropdown").apply {
                DrawableCompat.setTint(this,
                        if (NcStyle.get().themeType == NcStyle.Type.LIGHT) Color.parseColor("#B3000000")
                        else Color.parseColor("#B3FFFFFF"))
            }
            IconType.CLOSE ->  getCloseDrawable()
            IconType.COUNTRY -> getCountryDrawable()
            IconType.LINK ->   ResourceUtils.getDrawableFromResource(context,"ncmop_ic_link").apply {
                DrawableCompat.setTint(this, Color.parseColor("#868686"))
            }
            IconType.RIGHT ->  getRightDrawable()
            IconType.LEFT -> getLeftDrawable()
            IconType.EDIT ->   getEditDrawable()
            else ->       getDeleteDrawable()
        }
        setImageDrawable(drawable)
    }

    private fun getDeleteDrawable(): StateListDrawable {
        // DELETE and EDIT share one color pair, choosing the LIGHT value or the other value for
        // both normal and pressed.
        return getStateDrawable("ncmop_ic_delete",
                if (NcStyle.get().themeType == NcStyle.Type.LIGHT) Color.parseColor("#805A5B5D")
                else Color.parseColor("#80FFFFFF"),
                if (NcStyle.get().themeType == NcStyle.Type.LIGHT) Color.parseColor("#B3000000")
                else Color.parseColor("#FFFFFF"))
    }

    private fun getEditDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_edit",
                if (NcStyle.get().themeType == NcStyle.Type.LIGHT) Color.parseColor("#805A5B5D")
                else Color.parseColor("#80FFFFFF"),
                if (NcStyle.get().themeType == NcStyle.Type.LIGHT) Color.parseColor("#B3000000")
                else Color.parseColor("#FFFFFF"))
    }

    private fun getLeftDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_left",
                NcStyle.get().textTitleColor,
                NcStyle.get().textPointColor)
    }

    private fun getRightDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_right",
                NcStyle.get().textTitleColor,
                NcStyle.get().textPointColor)
    }

    private fun getCountryDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_country",
                NcStyle.get().textContentColor,
                NcStyle.get().textPointColor)
    }

    /**
     * Reuses the edit image with fixed colors that do not change with the theme.
     */
    private fun getSimpleLoginEditDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_edit",
                Color.parseColor("#CCB3B3B3"),
                Color.parseColor("#8F000000"))
    }

    private fun getCloseDrawable(): StateListDrawable {
        return getStateDrawable("ncmop_ic_campaign_close",
                NcStyle.get().textTitleColor,
                NcStyle.get().buttonConfirmColor)
    }

    private fun getStateDrawable(name: String, normalColor: Int, pressColor: Int): StateListDrawable {
        // decodeResource can return null when the resource cannot be decoded, and assigning that
        // to the non-null Bitmap type throws here.
        val image: Bitmap = BitmapFactory.decodeResource(ResourceUtils.getResource(context),
                ResourceUtils.getDrawableResId(context, name))
        // Both wrappers share the one decoded bitmap but are separate drawables, so each keeps its
        // own tint.
        val normal = BitmapDrawable(ResourceUtils.getResource(context), image)
        val pressed = BitmapDrawable(ResourceUtils.getResource(context), image)
        DrawableCompat.setTint(normal, normalColor)
        DrawableCompat.setTint(pressed, pressColor)
        val drawableList = StateListDrawable()
        // Pressed is added first so it wins over enabled; a disabled icon matches neither entry.
        drawableList.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        drawableList.addState(intArrayOf(android.R.attr.state_enabled), normal)
        return drawableList
    }
}
