/*
 * Sets the presenter's state to ShowPinCodeRefresh and shows the refresh screen with the stored
 * PIN code number.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.ui.auth.presenter.ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction

/**
 * 핀코드 refresh가 필요한 상태로 진입하는 action
 */
internal class ShowPinCodeRefreshAction(
        private val presenter: ShowPinCodeForAccountMergingPresenter
) : () -> Unit {

    override fun invoke() {
        presenter.pinCodeAction = PinCodeAction.ShowPinCodeRefresh
        // pinCodeNum must already be set when a view is attached; with a null view, the argument
        // is never evaluated.
        presenter.view?.showPinCodeRefresh(presenter.pinCodeNum!!)
    }
}
