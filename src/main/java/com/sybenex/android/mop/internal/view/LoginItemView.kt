/*
 * Styles a login button for a named provider inside an existing LoginItemView found by id.
 * createUI inflates a square or oval layout into the view, then picks its icon ImageView and its
 * NcLinearLayout background. Nintendo and Steam get their own pressed/enabled drawables and stop
 * there. Other providers show an icon named after the lowercased provider, and guest-enabled
 * buttons also get a pressed/enabled background. Builder only locates the view and passes its
 * fields to createUI, so the LoginItemView must already be in the given view's hierarchy.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.sybenex.android.mop.NcLoginType
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.ResourceUtils
import java.util.Locale

internal class LoginItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {

    init {
        ResourceUtils.setResource(context)
    }

    data class Builder(
            val view: View,
            val id: String,
            val providerName: String,
            var guestEnabled: Boolean = false,
            var displayText: String? = null,
            var shape: Shape? = null
    ) {
        /**
         * Looked up when the Builder is constructed, with id used as a resource name inside view;
         * a null result fails right there, since the property is non-null.
         */
        private val loginItemView: LoginItemView = view.findViewById<LoginItemView>(ResourceUtils.getIdResId(view.context, id))
        /**
         * Each call runs createUI again, which inflates and adds another layout.
         */
        fun build(): LoginItemView {
            loginItemView.createUI(providerName, shape, displayText, guestEnabled)
            return loginItemView
        }
    }

    enum class Shape {
        SQUARE,
        OVAL
    }

    private fun createUI(providerName: String, shape: Shape?, displayText: String?, guestEnabled: Boolean) {
        // If the inflater service is unavailable, the view is left empty.
        if (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) != null) {
            // A null shape is handled like SQUARE.
            val layout = if (shape == Shape.OVAL) {
                "ncmop_view_login_item_oval"
            } else {
                "ncmop_view_login_item"
            }
            val loginItemView = ResourceUtils.getLayoutInflater(context, layout, null).also { addView(it) }
            val (button: ImageView, background: NcLinearLayout) = when (shape == Shape.OVAL) {
                true -> {
                    // The oval layout is stretched to the parent's width; the square one keeps its
                    // inflated width.
                    loginItemView.layoutParams = (loginItemView.layoutParams as LayoutParams).apply {
                        width = LayoutParams.MATCH_PARENT
                    }
                    Pair(
                            loginItemView.findViewById<ImageView>(ResourceUtils.getIdResId(context, "login_item_button_icon_image")),
                            loginItemView.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "login_item_background")).apply {
                                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.LOGIN_OVAL)
                            }
                    )
                }
                false -> {
                    // Only the square layout has a caption; a null displayText leaves it empty.
                    loginItemView.findViewById<TextView>(ResourceUtils.getIdResId(context, "login_item_button_icon_text")).text = displayText
                    Pair(
                            loginItemView.findViewById<ImageView>(ResourceUtils.getIdResId(context, "login_item_button_icon_image")),
                            loginItemView.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "login_item_background")).apply {
                                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.LOGIN_BOX)
                            }
                    )
                }
            }

            var isSpecialType = false

            // Nintendo and Steam use their own pressed/enabled button drawables
            if (NcLoginType.Nintendo.code == providerName.lowercase(Locale.getDefault())
                    ||
                    NcLoginType.Steam.code == providerName.lowercase(Locale.getDefault())) {

                isSpecialType = true

                if (shape == Shape.OVAL) {
                    // The oval form hides the icon and shows the provider drawables as the whole
                    // background instead.
                    button.visibility = View.GONE

                    // StateListDrawable uses the first matching state, so pressed is listed before
                    // enabled; names resolve to ncmop_btn_login_<provider>_pressed and _enabled.
                    val orientationBitmap = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_pressed), ResourcesCompat.getDrawable(resources,
                                ResourceUtils.getDrawableResId(context, "ncmop_btn_login_${providerName.lowercase(Locale.getDefault())}_pressed"), null))
                        addState(intArrayOf(android.R.attr.state_enabled), ResourcesCompat.getDrawable(resources,
                                ResourceUtils.getDrawableResId(context, "ncmop_btn_login_${providerName.lowercase(Locale.getDefault())}_enabled"), null))
                    }

                    background.background = orientationBitmap
                } else {
                    // The square form keeps the background set by applyLinearLayoutType and shows
                    // only the enabled drawable as its icon.
                    button.visibility = View.VISIBLE
                    button.setImageResource(ResourceUtils.getDrawableResId(context, "ncmop_btn_login_${providerName.lowercase(Locale.getDefault())}_enabled"))
                }
            }

            // Special providers skip the generic icon and guest styling below.
            if (isSpecialType) {
                return
            }

            // E.g. providerName "Foo" resolves the drawable ncmop_btn_login_foo.
            val resId = "ncmop_btn_login_${providerName.lowercase(Locale.getDefault())}"

            button.visibility = View.VISIBLE
            button.setImageResource(ResourceUtils.getDrawableResId(context, resId))

            // Without guestEnabled, the background from applyLinearLayoutType stays.
            if (guestEnabled) {
                if (shape == Shape.OVAL) {
                    // The icon just set is hidden again, and the oval guest button relies on the
                    // guest background drawables alone.
                    button.visibility = View.GONE

                    val guestBitmap = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_pressed), context.resources.getDrawable(ResourceUtils.getDrawableResId(context, "ncmop_btn_bg_guest_pressed")))
                        addState(intArrayOf(android.R.attr.state_enabled), context.resources.getDrawable(ResourceUtils.getDrawableResId(context, "ncmop_btn_bg_guest_enabled")))
                    }

                    background.background = guestBitmap
                } else {
                    // The square guest background is built in code from two rectangles with 2dp
                    // corners, one fill for pressed and another for enabled.
                    val guestBitmap = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_pressed), DrawableCompat.wrap(GradientDrawable().apply {
                            setShape(GradientDrawable.RECTANGLE)
                            setColor(Color.parseColor("#939393"))
                            cornerRadius = Utils.dpToPx(context, 2f).toFloat()
                        }))
                        addState(intArrayOf(android.R.attr.state_enabled), DrawableCompat.wrap(GradientDrawable().apply {
                            setShape(GradientDrawable.RECTANGLE)
                            setColor(Color.parseColor("#b8b8b8"))
                            cornerRadius = Utils.dpToPx(context, 2f).toFloat()
                        }))
                    }

                    background.background = guestBitmap
                }
            }
        }
    }
}
