/*
 * Shows the dialogs of a PIN-code account-merging flow and acts as the view for the presenter held
 * in AuthManagerNew. On creation it attaches itself to that presenter and starts the PIN action,
 * and the presenter then drives the screen through the contract's show and dismiss calls. Each
 * dialog is kept in a field, and dialog events are passed to the presenter's pinCodeActionListener
 * or reported as a USER_CANCELED error. The two dismiss methods close their dialogs and clear
 * those fields, so the next show call builds a new dialog, and they finish the activity when
 * asked.
 */
package com.sybenex.android.mop.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.BaseNcDialogFragment
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.R

class ShowPinCodeForAccountMergingActivity : FragmentActivity(), ShowPinCodeForAccountMergingContract{

    private val TAG = "ShowPinCodeForAccountMergingActivity"

    /**
     * Each field holds the dialog currently in use; null means none has been created since the
     * last dismiss call.
     */
    private var showPinCodeInputErrorAlertFragment: ShowPinCodeForAccountMergingErrorAlertDialog? = null
    private var showPinCodeInputDialogFragment: ShowPinCodeInputForAccountMergingDialogFragment? = null
    private var showPinCodeProgressDialogFragment: ShowPinCodeForAccountMergingProgressDialogFragment? = null
    private var showPinCodeDialogFragment: ShowPinCodeForAccountMergingDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ncmop_view_show_pin_code_for_account_merging_activity)

        // If no presenter is set, nothing is started and the activity shows only its layout.
        val presenter = AuthManagerNew.showPinCodeForAccountMergingPresenter
        presenter?.let {
            it.view = this@ShowPinCodeForAccountMergingActivity
            it.startPinCodeAction()
        }
    }

    override fun showPinCode(pinCodeNum: String?) {
        // Returns early when the PIN dialog is already added, so the same fragment is never added
        // twice.
        val existDialog = showPinCodeDialogFragment?.let {
            it.isAdded
        } ?: false

        if (existDialog) {
            return
        }

        // Closes the progress and PIN dialogs and clears their fields, keeping at most one of them
        // open; false keeps the activity running.
        dismissShowPinCodeUi(false)

        val dialog = showPinCodeDialogFragment?.let {
            it.setPinCodeNum(pinCodeNum)
            it.refreshPinCodeAndTimer()
            it
        } ?: getShowPinCodeDialogFragment(pinCodeNum).also {
            showPinCodeDialogFragment = it
        }
        showDialogFragment(dialog, ShowPinCodeForAccountMergingDialogFragment.DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING)
    }

    override fun showPinCodeRefresh(pinCodeNum: String) {
        // Updates the open PIN dialog in place; when there is none, it falls back to showPinCode,
        // which creates and adds a new one.
        showPinCodeDialogFragment?.let {
            it.setPinCodeNum(pinCodeNum)
            it.refreshPinCodeAndTimer()
        } ?: kotlin.run {
            showPinCode(pinCodeNum)
        }
    }

    override fun showPinCodeProgress() {
        // Same guard as showPinCode: an already added progress dialog is left as it is.
        val existDialog = showPinCodeProgressDialogFragment?.let {
            it.isAdded
        } ?: false

        if (existDialog) {
            return
        }

        dismissShowPinCodeUi(false)

        val dialog = showPinCodeProgressDialogFragment ?: getShowPinCodeProgressDialogFragment().also {
            showPinCodeProgressDialogFragment = it
        }

        showDialogFragment(dialog, ShowPinCodeForAccountMergingProgressDialogFragment.DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING_PROGRESS)
    }

    override fun showPinCodeInput() {
        val existDialog = showPinCodeInputDialogFragment?.let {
            it.isAdded
        } ?: false
        if (existDialog) {
            return
        }

        // The input flow clears only the input dialog and the error alert, not the PIN or progress
        // dialogs.
        dismissShowPinCodeInputUi(false)

        val dialog = showPinCodeInputDialogFragment ?: getShowPinCodeInputDialogFragment().also{
            showPinCodeInputDialogFragment = it
        }

        showDialogFragment(dialog, ShowPinCodeInputForAccountMergingDialogFragment.DIALOG_FRAGMENT_SHOW_PIN_CODE_INPUT_FOR_ACCOUNT_MERGING)
    }

    private fun showDialogFragment(dialogFragment: BaseNcDialogFragment, fragmentTag: String?) {
        // commitAllowingStateLoss lets the add go through even after the state has been saved. If
        // there is no fragmentManager, the chain yields null, and the presenter is told to end
        // with an error.
        fragmentManager?.beginTransaction()?.add(dialogFragment, fragmentTag)?.commitAllowingStateLoss() ?: run {
            val presenter = AuthManagerNew.showPinCodeForAccountMergingPresenter
            presenter?.dismissAndCallBackError(null)
        }
    }

    private fun getShowPinCodeDialogFragment(pinCodeNum: String?): ShowPinCodeForAccountMergingDialogFragment {
        return ShowPinCodeForAccountMergingDialogFragment.newInstance().apply {
            setPinCodeNum(pinCodeNum)

            // Maps the PIN dialog's events onto the presenter: timer expiry asks for a refreshed
            // PIN, and the entry check asks whether the PIN was entered.
            setOnEventHandler {
                when (it) {
                    is ShowPinCodeForAccountMergingDialogFragment.Companion.ShowPinCodeForAccountMergingEvent.TimerLimitExpired -> {
                        AuthManagerNew.showPinCodeForAccountMergingPresenter?.pinCodeActionListener?.showPinCodeRefresh()
                    }
                    is ShowPinCodeForAccountMergingDialogFragment.Companion.ShowPinCodeForAccountMergingEvent.CheckPinCodeEntered -> {
                        AuthManagerNew.showPinCodeForAccountMergingPresenter?.pinCodeActionListener?.checkPinCodeEntered()
                    }
                    is ShowPinCodeForAccountMergingDialogFragment.Companion.ShowPinCodeForAccountMergingEvent.CancelBtnClicked -> {
                        // Cancel is reported with the USER_CANCELED error code and name, the same
                        // way in all three dialogs.
                        AuthManagerNew.showPinCodeForAccountMergingPresenter
                            ?.dismissAndCallBackError(NcError.Error.USER_CANCELED.errorCode, NcError.Error.USER_CANCELED.toString())
                    }
                }
            }
        }
    }

    private fun getShowPinCodeProgressDialogFragment(): ShowPinCodeForAccountMergingProgressDialogFragment {
        return ShowPinCodeForAccountMergingProgressDialogFragment.newInstance().apply {
            // The progress dialog either asks the listener whether the merge has completed or
            // reports a cancel.
            setOnEventHandler {
                when (it) {
                    is ShowPinCodeForAccountMergingProgressDialogFragment.Companion.ShowPinCodeForAccountMergingProgressEvent.CheckPinCodeMergeCompleted -> AuthManagerNew.showPinCodeForAccountMergingPresenter?.pinCodeActionListener?.checkPinCodeMerged()
                    is ShowPinCodeForAccountMergingProgressDialogFragment.Companion.ShowPinCodeForAccountMergingProgressEvent.CancelBtnClicked ->  AuthManagerNew.showPinCodeForAccountMergingPresenter?.dismissAndCallBackError(NcError.Error.USER_CANCELED.errorCode, NcError.Error.USER_CANCELED.toString())
                }
            }
        }
    }

    private fun getShowPinCodeInputDialogFragment(): ShowPinCodeInputForAccountMergingDialogFragment {
        return ShowPinCodeInputForAccountMergingDialogFragment.newInstance().apply {
            setOnEventHandler {
                when (it) {
                    is ShowPinCodeInputForAccountMergingDialogFragment.Companion.ShowPinCodeInputForAccountMergingEvent.PinCodeInputConfirmClicked -> AuthManagerNew.showPinCodeForAccountMergingPresenter?.pinCodeActionListener?.loginPinCode(it.pinCode)
                    is ShowPinCodeInputForAccountMergingDialogFragment.Companion.ShowPinCodeInputForAccountMergingEvent.CancelBtnClicked -> AuthManagerNew.showPinCodeForAccountMergingPresenter?.dismissAndCallBackError(NcError.Error.USER_CANCELED.errorCode, NcError.Error.USER_CANCELED.toString())
                }
            }
        }
    }

    private fun getShowPinCodeInputErrorDialog(): ShowPinCodeForAccountMergingErrorAlertDialog {
        // Both the constructor callback and the dismiss listener turn the input dialog's progress
        // off, so it leaves its progress state whichever way the alert closes.
        return ShowPinCodeForAccountMergingErrorAlertDialog(this, this, { showPinCodeInputDialogFragment?.setProgressStatus(false) }).also { dialog ->
            dialog.setOnDismissListener { showPinCodeInputDialogFragment?.setProgressStatus(false) }
        }
    }

    override fun showPinCodeInputErrorDialog() {
        // The alert is built once and reused. The isShowing check stops a second show while it is
        // already visible.
        val dialog = showPinCodeInputErrorAlertFragment ?: getShowPinCodeInputErrorDialog().also {
            showPinCodeInputErrorAlertFragment = it
        }

        if (dialog.isShowing) {
            return
        }

        dialog.show()
    }

    override fun dismissShowPinCodeUi(isFinishActivity: Boolean) {
        showPinCodeProgressDialogFragment?.let { dialog ->
            dialog.setIsIntendedFinished(true)
            dialog.dismissAllowingStateLoss()
        }
        // The field is cleared even when it was already null, so the next show builds a new
        // dialog.
        showPinCodeProgressDialogFragment = null

        showPinCodeDialogFragment?.let { dialog ->
            dialog.setIsIntendedFinished(true)
            dialog.dismissAllowingStateLoss()
        }
        showPinCodeDialogFragment = null

        if (isFinishActivity) {
            finish()
        }
    }

    override fun dismissShowPinCodeInputUi(isFinishActivity: Boolean) {
        showPinCodeInputDialogFragment?.let { dialog ->
            dialog.setIsIntendedFinished(true)
            dialog.dismissAllowingStateLoss()
        }
        showPinCodeInputDialogFragment = null

        showPinCodeInputErrorAlertFragment?.let { dialog ->
            dialog.dismiss()
        }
        showPinCodeInputErrorAlertFragment = null

        if (isFinishActivity) {
            finish()
        }
    }

    companion object{
        /**
         * Starts the activity with no extras; everything it shows comes from the presenter in
         * AuthManagerNew.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, ShowPinCodeForAccountMergingActivity::class.java))
        }
    }
}
