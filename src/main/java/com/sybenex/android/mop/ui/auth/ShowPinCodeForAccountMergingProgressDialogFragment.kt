/*
 * Shows a progress dialog while an account merge is pending and polls the caller once a second
 * through an event handler until the dialog is ended. The caller registers a handler with
 * setOnEventHandler. Building the view starts a Timer that sends CheckPinCodeMergeCompleted on
 * each tick, and the cancel button, after confirmation, sends CancelBtnClicked and dismisses.
 * isIntendedFinished decides what onDestroy does: when it is false, the merging activity is opened
 * again, so a caller that ends the dialog on purpose should call setIsIntendedFinished first.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Dialog
import android.content.Context
import android.os.Bundle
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

class ShowPinCodeForAccountMergingProgressDialogFragment : BaseNcDialogFragment() {
    companion object {
        const val DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING_PROGRESS =
            "dialog_fragment_show_pin_code_for_account_merging_progress"

        fun newInstance() = ShowPinCodeForAccountMergingProgressDialogFragment()

        sealed class ShowPinCodeForAccountMergingProgressEvent {
            object CheckPinCodeMergeCompleted : ShowPinCodeForAccountMergingProgressEvent()
            object CancelBtnClicked : ShowPinCodeForAccountMergingProgressEvent()
        }
    }

    private var rootLayout: NcLinearLayout? = null
    private var timer: Timer? = null
    private var task: TimerTask? = null

    /**
     * Set true by setIsIntendedFinished or by a confirmed cancel; onDestroy reads it and resets it
     * to false.
     */
    private var isIntendedFinished = false

    private var onEventHandler: ((ShowPinCodeForAccountMergingProgressEvent) -> Unit)? = null

    // Polls every second for the merge to be completed
    private fun startTimer() {
        // Clears any earlier timer first, so repeated calls never leave two pollers running.
        stopAndResetTimer()

        timer = Timer()
        task = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not the main thread, so the handler
                // must not touch views directly. If no handler is set yet, the tick is dropped and
                // a later tick reaches the handler once it is set.
                onEventHandler?.invoke(ShowPinCodeForAccountMergingProgressEvent.CheckPinCodeMergeCompleted)
            }
        }
        // Delay 0 and period 1000 ms: the first poll fires at once, then at a fixed rate. If one
        // run is held up by 2.5 s, the missed runs fire back to back to catch up.
        timer?.scheduleAtFixedRate(task, 0, 1000)
    }

    private fun stopAndResetTimer() {
        task?.cancel()
        // A cancelled Timer cannot be scheduled again, which is why startTimer creates a new one
        // instead of reusing it.
        timer?.cancel()
        timer = null
        task = null
    }

    fun setOnEventHandler(handler : (event: ShowPinCodeForAccountMergingProgressEvent) -> Unit) {
        onEventHandler = handler
    }

    fun setIsIntendedFinished(afterFinishIntendedFinish : Boolean) {
        isIntendedFinished = afterFinishIntendedFinish
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        AuthManagerNew.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)

        dialog.setContentView(getSettingView())
        // Consume the back key so the dialog cannot be closed with it
        dialog.setOnKeyListener { dialog, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> true
                else -> false
            }
        }

        return dialog
    }

    private fun getSettingView(): View {
        val view = ResourceUtils.getLayoutInflater(
            mContext,
            "ncmop_view_show_pin_code_for_account_merging_progress",
            null
        )

        view.findViewById<NcLinearLayout>(
            ResourceUtils.getIdResId(
                mContext,
                "ll_show_pin_code_complete_progress_root"
            )
        ).apply {
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_guide1"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }

            findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_cancel"))?.run {
                applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
                setOnClickListener {
                    // cancel confirm alert
                    val dialog = ShowPinCodeForAccountMergingCancelConfirmAlertDialog(
                        activity,
                        activity
                    ) {
                        // The flag is set before dismiss so that the later onDestroy does not
                        // reopen the merging activity.
                        isIntendedFinished = true
                        onEventHandler?.invoke(ShowPinCodeForAccountMergingProgressEvent.CancelBtnClicked)
                        dismiss()
                    }
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                }
            }

            rootLayout = this

            // Polling starts as soon as the view is built, which happens during onCreateDialog.
            startTimer()
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        stopAndResetTimer()

        if (!isIntendedFinished) {
            // Any destroy not marked as intended reopens the merging activity; otherwise the flag
            // is cleared so the next destroy starts unmarked.
            ShowPinCodeForAccountMergingActivity.open(activity as Context)
        } else {
            isIntendedFinished = false
        }
    }
}
