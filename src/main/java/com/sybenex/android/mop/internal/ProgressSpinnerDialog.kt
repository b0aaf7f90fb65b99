/*
 * A dialog built in code that shows a ProgressBar in one of the Style themes with an optional
 * caption, over a transparent window background with the screen behind it dimmed. The constructor
 * builds every view, so the lateinit fields are set before any setter runs. show() reveals the
 * caption only when it has text and registers a lifecycle callback on the owner activity's
 * application; the callback dismisses the dialog when the owner activity is destroyed, and
 * detaching from the window unregisters it. Each time the window gains focus, system UI is set
 * again from the immersive-mode flag in NcEnvironment.
 */
package com.sybenex.android.mop.internal

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.content.Context
import android.content.res.ColorStateList
import android.app.Dialog

import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.utils.LogUtils

class ProgressSpinnerDialog : Dialog {

    /**
     * Defines the possible styles for the ProgressBar
     */
    class Style {
        companion object {
            /**
             * Each value is a theme attribute id passed as defStyleAttr to the ProgressBar
             * constructor in initialize().
             */
            const val NORMAL = android.R.attr.progressBarStyle
            const val INVERSE = android.R.attr.progressBarStyleInverse
            const val SMALL = android.R.attr.progressBarStyleSmall
            const val SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse
            const val LARGE = android.R.attr.progressBarStyleLarge
            const val LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse
        }
    }

    private lateinit var textView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var layout: LinearLayout

    /**
     * One lazy instance, so the object registered in show() is the same one unregistered in
     * onDetachedFromWindow() and onActivityDestroyed().
     */
    private val activityLifecycleCallbacks by lazy {
        ActivityLifecycleCallbacks()
    }

    /**
     * Constructor. Creates a default style spinner with dimming behind it
     */
    constructor(context: Context) : this(context, Style.NORMAL) {}

    /**
     * Constructor
     */
    constructor(context: Context, style: Int) : super(context) {
        // getContext() is the theme wrapper Dialog makes, so the activity is kept as the owner.
        if (context is Activity) setOwnerActivity(context)
        initialize(style)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs on every focus gain, not only the first, passing the immersive-mode setting to
            // Utils.setSystemUI.
            Utils.setSystemUI(window, NcEnvironment.get().isImmersiveModeEnabled())
        }
    }

    private fun initialize(style: Int) {
        // Window features must be requested before content is added, and addContentView at the end
        // of this method adds it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With a transparent background only the spinner and caption are drawn over the dimmed
        // screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDimBehind(true)

        // Create layout and its params
        val layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        // Create progress bar
        progress = ProgressBar(context, null, style)
        // The same WRAP_CONTENT params object is shared by the progress bar, the text view and the
        // layout given to addContentView.
        progress.layoutParams = layoutParams

        // Create text view
        textView =
            TextView(context).apply {
                // Stays GONE until show() finds text set.
                visibility = View.GONE
                setLayoutParams(layoutParams)
                setTextColor(Color.WHITE)
                // Top padding places the caption below the spinner in the default vertical layout;
                // setOrientation moves it to the left edge for horizontal.
                setPadding(0, DEFAULT_PADDING, 0, 0)
            }

        // Create layout
        layout =
            LinearLayout(context).apply {
                gravity = Gravity.CENTER
                orientation = LinearLayout.VERTICAL
                addView(progress)
                addView(textView)
            }

        addContentView(layout, layoutParams)
    }

    /**
     * Set to either dim or not dim the background screen
     */
    fun setDimBehind(isDimBehind: Boolean) {
        try {
            if (isDimBehind) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            } else {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        } catch (ex: IllegalArgumentException) {
            LogUtils.w(TAG, "IllegalArgumentException: ", ex)
        }
    }

    /**
     * Set the orientation
     */
    fun setOrientation(orientation: Int) {
        // Any value other than HORIZONTAL gets the vertical padding, but is still handed to the
        // layout unchanged.
        if (orientation == LinearLayout.HORIZONTAL) {
            textView.setPadding(DEFAULT_PADDING, 0, 0, 0)
        } else {
            textView.setPadding(0, DEFAULT_PADDING, 0, 0)
        }
        layout.orientation = orientation
    }

    /**
     * Show or hide the progress bar
     */
    fun setProgressVisible(visible: Boolean) {
        if (visible) {
            progress.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the spinner's space, so the caption does not shift when the spinner
            // is hidden.
            progress.visibility = View.INVISIBLE
        }
    }

    override fun show() {
        // Hide textView when empty
        textView.visibility = if (TextUtils.isEmpty(textView.text)) View.GONE else View.VISIBLE
        // Visibility is decided at each show(), so text set while the dialog is showing stays
        // hidden until show() is called again.
        try {
            super.show()
            // Runs only if super.show() returned; any exception is logged and swallowed. With no
            // owner activity nothing is registered and the dialog is not dismissed automatically.
            ownerActivity?.application?.registerActivityLifecycleCallbacks(
                activityLifecycleCallbacks
            )
        } catch (e: Exception) {
            LogUtils.w(TAG, "Exception: ", e)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the registration made in show(), so callbacks stop once the dialog leaves the
        // window.
        ownerActivity?.application?.unregisterActivityLifecycleCallbacks(
            activityLifecycleCallbacks
        )
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    fun setTextColor(colors: ColorStateList) {
        textView.setTextColor(colors)
    }

    fun setTextSize(size: Float) {
        textView.textSize = size
    }

    fun setTextSize(unit: Int, size: Float) {
        textView.setTextSize(unit, size)
    }

    fun setProgressDrawable(d: Drawable) {
        progress.progressDrawable = d
    }

    fun setProgressDrawable(resId: Int) {
        progress.progressDrawable = context.resources.getDrawable(resId)
    }

    private inner class ActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The callback hears every activity of the application. Activities are compared by
            // localClassName, so a destroyed activity of the same class as the owner also counts
            // as the owner.
            ownerActivity?.let { owner ->
                LogUtils.d(
                    TAG,
                    "onActivityDestroyed (Activity)mContext: " + owner.localClassName + ", paramActivity: " + activity.localClassName
                )
                if (owner.localClassName != activity.localClassName) {
                    return
                }
            }
            // Dismissing and unregistering here stops the dialog from outliving its owner and ends
            // further callbacks.
            dismiss()
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }
    }

    companion object {
        private val TAG = ProgressSpinnerDialog::class.java.simpleName
        /**
         * setPadding takes pixels, so this is 10 px on every screen density.
         */
        private const val DEFAULT_PADDING = 10
    }
}
