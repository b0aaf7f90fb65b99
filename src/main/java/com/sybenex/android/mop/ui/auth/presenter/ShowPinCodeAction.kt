/*
 * Sets the presenter's PIN code state to ShowPinCode and shows the stored PIN code number on the
 * attached view.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.ui.auth.presenter.ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction

/**
 * 핀코드가 화면에 노출된 상태로 진입하는 action
 */
internal class ShowPinCodeAction(
        private val presenter: ShowPinCodeForAccountMergingPresenter
) : () -> Unit {

    override fun invoke() {
        presenter.pinCodeAction = PinCodeAction.ShowPinCode
        // With no view attached, nothing is displayed, but the state has already changed.
        presenter.view?.showPinCode(presenter.pinCodeNum)
    }
}
