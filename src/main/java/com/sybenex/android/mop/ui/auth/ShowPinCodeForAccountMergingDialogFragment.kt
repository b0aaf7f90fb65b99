/*
 * Shows a pin code one character per box in a full-screen dialog, with a countdown of
 * PIN_CODE_TIMER_LIMIT_SECONDS, and reports the back key, the cancel button, every tick and expiry
 * through onEventHandler. getSettingView builds the layout, collects the eight digit views and the
 * timer view, then calls refreshPinCodeAndTimer, which fills the boxes from pinCode and, if a code
 * is set, restarts a java.util.Timer whose task posts countdown text to the main thread.
 * setPinCodeNum only stores the code, so call it before the view is built or call
 * refreshPinCodeAndTimer afterwards. isIntendedFinished is set on both cancel paths, and onDestroy
 * reads it to decide whether to reopen ShowPinCodeForAccountMergingActivity.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.BaseNcDialogFragment
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils
import java.util.Timer
import java.util.TimerTask

class ShowPinCodeForAccountMergingDialogFragment : BaseNcDialogFragment() {

    /**
     * Main-looper handler the timer task uses to move countdown text updates off the Timer's
     * background thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Called on the main thread for CancelBtnClicked but on the Timer thread for TimerLimitExpired
     * and CheckPinCodeEntered, so a handler that touches views must switch threads itself.
     */
    internal var onEventHandler: ((ShowPinCodeForAccountMergingEvent) -> Unit)? = null

    internal var timer: Timer? = null

    /**
     * Holds views tv_pin_code_num_1 to tv_pin_code_num_8 in order, so index i shows character i of
     * pinCode; it must be filled by getSettingView before refreshPinCodeAndTimer runs.
     */
    private lateinit var tvPinCodeNums: MutableList<NcTextView>
    private lateinit var tvPinCodeTimer: NcTextView

    private var pinCode: String? = null
    private var task: TimerTask? = null

    private var rootLayout: NcLinearLayout? = null

    private var showPinCodeForAccountMergingGuideDialogFragment: ShowPinCodeForAccountMergingGuideDialogFragment? = null

    /**
     * True only after the back key or cancel button; onDestroy reopens the activity when it is
     * false and then clears it.
     */
    private var isIntendedFinished: Boolean = false

    fun setPinCodeNum(pinCode: String? = null) {
        this.pinCode = pinCode
    }

    fun setOnEventHandler(handler: (ShowPinCodeForAccountMergingEvent) -> Unit) {
        onEventHandler = handler
    }

    fun setIsIntendedFinished(isIntendedFinished: Boolean) {
        this.isIntendedFinished = isIntendedFinished
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        AuthManagerNew.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)

        dialog.setContentView(getSettingView())

        // The listener returns false for every key, so the back key event is not marked as
        // consumed.
        dialog.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Set before dismissing so that onDestroy, if it follows, does not reopen the
                    // activity.
                    this.isIntendedFinished = true
                    this.onEventHandler?.invoke(ShowPinCodeForAccountMergingEvent.CancelBtnClicked)
                    dialog.dismiss()
                }
            }
            false
        }

        return dialog

    }
    /**
     * Inside with(mContext), this@with is the context used to look up ids by name; the root, digit
     * and timer views are cast with "as" and must exist, while the other views are optional
     * through ?.
     */
    private fun getSettingView(): View = with(mContext) {
        val view = ResourceUtils.getLayoutInflater(this, "ncmop_view_show_pin_code_for_account_merging", null)

        (view.findViewById<View>(ResourceUtils.getIdResId(this, "ll_show_pin_code_root")) as NcLinearLayout).apply {
            applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN)

            findViewById<NcTextView>(ResourceUtils.getIdResId(this@with, "tv_title"))?.apply {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(this@with, "tv_guide1"))?.apply {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(this@with, "tv_guide2"))?.apply {
                applyTextType(NcTextView.TextType.CONTENT)
            }
            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(this@with, "ll_pin_code_box"))?.apply {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
            }

            // Recreated on each build so the list holds only the current layout's eight views.
            tvPinCodeNums = mutableListOf<NcTextView>()
            (1..8).forEach {
                (this.findViewById<View>(ResourceUtils.getIdResId(this@with, "tv_pin_code_num_$it")) as NcTextView).apply {
                    this.applyTextType(NcTextView.TextType.TITLE)
                    tvPinCodeNums.add(this)
                }
            }

            tvPinCodeTimer = (this.findViewById<View>(ResourceUtils.getIdResId(this@with, "tv_pin_code_timer")) as NcTextView).apply {
                applyTextType(NcTextView.TextType.POINT)
            }

            // If pinCode was set beforehand, the countdown starts as soon as the view is built.
            refreshPinCodeAndTimer()

            findViewById<NcButton>(ResourceUtils.getIdResId(this@with, "btn_cancel"))?.apply {
                applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
                setOnClickListener {
                    this@ShowPinCodeForAccountMergingDialogFragment.isIntendedFinished = true
                    this@ShowPinCodeForAccountMergingDialogFragment.onEventHandler?.invoke(ShowPinCodeForAccountMergingEvent.CancelBtnClicked)
                    dismiss()
                }
            }

            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(this@with, "ll_connect_guide"))?.apply {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.INNER_BOX)
                setOnClickListener {
                    // Created once and reused; the isAdded check stops repeated taps from adding
                    // the same guide fragment twice.
                    if (showPinCodeForAccountMergingGuideDialogFragment == null) {
                        showPinCodeForAccountMergingGuideDialogFragment = ShowPinCodeForAccountMergingGuideDialogFragment.newInstance()
                    }
                    if (showPinCodeForAccountMergingGuideDialogFragment!!.isAdded) return@setOnClickListener
                    activity.fragmentManager.beginTransaction()
                        .add(
                            showPinCodeForAccountMergingGuideDialogFragment!!,
                            ShowPinCodeForAccountMergingGuideDialogFragment.DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING_GUIDE
                        )
                        .commitAllowingStateLoss()
                    // Runs the commit at once so that isAdded is already true on the next tap.
                    activity.fragmentManager.executePendingTransactions()
                }
            }

            findViewById<NcTextView>(ResourceUtils.getIdResId(this@with, "tv_connect_guide"))?.apply {
                applyTextType(NcTextView.TextType.TITLE)
            }

            this@ShowPinCodeForAccountMergingDialogFragment.rootLayout = this
        }

        view

    }

    /**
     * Example: pinCode "1234" fills boxes 1 to 4, leaves 5 to 8 blank and restarts the countdown
     * from 20; null or "" blanks every box and leaves any running timer as it is.
     */
    fun refreshPinCodeAndTimer() {
        setPinCodeNumView(pinCode)

        if (!pinCode.isNullOrEmpty()) {
            startPinCodeTimerCounter()
        }
    }

    private fun setPinCodeNumView(pinCode: String?) {
        tvPinCodeNums.forEachIndexed { index, textView ->
            textView.post {
                textView.text = getPinCodeNumber(pinCode, index)
            }
        }
    }

    private fun startPinCodeTimerCounter() {
        setPinCodeTimerCounterView(PIN_CODE_TIMER_LIMIT_SECONDS)

        startTimer()
    }

    private fun setPinCodeTimerCounterView(limitSeconds: Int) {
        tvPinCodeTimer.post {
            tvPinCodeTimer.text = ResourceUtils.getString(
                mContext,
                "ncmop_account_merge_show_pin_code_seconds",
                limitSeconds.toString()
            )
        }
    }

    /**
     * getOrNull returns null past the end of the string, giving "", so a short code leaves
     * trailing boxes blank.
     */
    private fun getPinCodeNumber(codeNumbers: String?, index: Int): String {
        return (codeNumbers?.getOrNull(index))?.toString() ?: ""
    }

    private fun startTimer() {
        // Cancels any earlier countdown first, so a restart never runs two timers at once.
        stopAndResetTimer()

        timer = Timer()

        val timerTask = object : TimerTask() {
            // The first run comes at 0 ms, so there are 20 runs about one second apart; on the
            // 20th, count drops to 0, the timer is cancelled and TimerLimitExpired fires, followed
            // by that run's CheckPinCodeEntered.
            var count = PIN_CODE_TIMER_LIMIT_SECONDS
            override fun run() {
                handler.post {
                    setPinCodeTimerCounterView(count)
                }

                if (--count < 1) {
                    timer?.cancel()

                    onEventHandler?.invoke(ShowPinCodeForAccountMergingEvent.TimerLimitExpired)
                }

                onEventHandler?.invoke(ShowPinCodeForAccountMergingEvent.CheckPinCodeEntered)
            }
        }
        task = timerTask

        // runs immediately, then every second
        timer?.scheduleAtFixedRate(timerTask, 0, 1000)
    }

    /**
     * Handles null fields, so it can be called before any timer has started.
     */
    private fun stopAndResetTimer() {
        task?.cancel()
        timer?.cancel()

        timer = null
        task = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so that no timer events arrive after destruction, then closes any
        // open guide dialog.
        stopAndResetTimer()

        showPinCodeForAccountMergingGuideDialogFragment?.dismissAllowingStateLoss()
        showPinCodeForAccountMergingGuideDialogFragment = null

        if (!this.isIntendedFinished) {
            ShowPinCodeForAccountMergingActivity.open(activity)
        }

        this.isIntendedFinished = false
    }

    companion object {
        const val DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING = "dialog_fragment_show_pin_code_for_account_merging"

        /**
         * The number of one-second ticks before TimerLimitExpired is sent.
         */
        private const val PIN_CODE_TIMER_LIMIT_SECONDS = 20

        fun newInstance(): ShowPinCodeForAccountMergingDialogFragment {
            return ShowPinCodeForAccountMergingDialogFragment()
        }

        /**
         * CheckPinCodeEntered is sent on every tick, and TimerLimitExpired once, when the
         * countdown reaches zero.
         */
        sealed class ShowPinCodeForAccountMergingEvent {
            object TimerLimitExpired : ShowPinCodeForAccountMergingEvent()
            object CheckPinCodeEntered : ShowPinCodeForAccountMergingEvent()
            object CancelBtnClicked : ShowPinCodeForAccountMergingEvent()
        }
    }
}
