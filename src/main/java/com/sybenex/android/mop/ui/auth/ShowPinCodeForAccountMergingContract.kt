/*
 * View callbacks for the PIN-code screens; showPinCode accepts a null code, and each dismiss call
 * says whether to finish the activity.
 */
package com.sybenex.android.mop.ui.auth

interface ShowPinCodeForAccountMergingContract {
    fun showPinCodeProgress()
    fun showPinCodeRefresh(pinCodeNum: String)
    fun showPinCode(pinCodeNum: String?)
    fun showPinCodeInput()
    fun showPinCodeInputErrorDialog()
    fun dismissShowPinCodeInputUi(isFinishActivity: Boolean)
    fun dismissShowPinCodeUi(isFinishActivity: Boolean)
}
