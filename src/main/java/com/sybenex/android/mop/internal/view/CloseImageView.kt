/*
 * Shows an inflated close image, forwards its taps to one registered listener, and recomputes the
 * image's top and right margins on every layout pass and configuration change. The margins use a
 * 16dp base. On screens the environment reports as not notched, the status bar height is added.
 * Orientation decides which of top and right gets the larger value.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.ResourceUtils

internal class CloseImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val view = ResourceUtils.getLayoutInflater(context, "ncmop_view_close", null)
    private val imageView = view.findViewById<ImageView>(ResourceUtils.getIdResId(context, "img_close"))
    /**
     * Null until setClickListener runs, so earlier taps do nothing; a later call replaces the
     * previous listener.
     */
    private var listener: OnCloseImageClickListener? = null

    /**
     * Flips on each margin update, so requestLayout runs on the first call and then every other
     * call; because onLayout itself calls setStatusBarMargin, the pass a request triggers does not
     * request yet another.
     */
    private var requiredRequestLayoutCalled = true

    init {
        addView(view)
        imageView.setOnClickListener { listener?.onClicked() }
    }

    fun setClickListener(listener: OnCloseImageClickListener) {
        this@CloseImageView.listener = listener
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        setStatusBarMargin(context.resources.configuration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setStatusBarMargin(newConfig)
    }

    private fun setStatusBarMargin(configuration: Configuration?) {
        val margin16dp = Utils.dpToPx(context, 16f)
        // Without a notch the status bar height is added to the base margin
        val statusBarMargin = if (NcEnvironment.get().isNotchScreen.not()) {
            margin16dp + Utils.getStatusBarHeight(context)
        } else {
            margin16dp
        }
        (imageView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Landscape puts the base margin on top and the larger one on the right, e.g. 32 top
            // and 80 right; portrait reverses them; any other orientation leaves the margins
            // unchanged.
            configuration?.apply {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setMargins(0, margin16dp, statusBarMargin, 0)
                } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setMargins(0, statusBarMargin, margin16dp, 0)
                }
            }
            if (requiredRequestLayoutCalled) {
                imageView.requestLayout()
                requiredRequestLayoutCalled = false
            } else {
                requiredRequestLayoutCalled = true
            }
        }
    }

    interface OnCloseImageClickListener {
        fun onClicked()
    }
}
