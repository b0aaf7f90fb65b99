/*
 * Handles the reply to a request that starts account merging. On success it stores the returned
 * merge session and switches the presenter to PIN entry. Errors go to the presenter's PIN error
 * handling.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class MergeStartResponseListener(private val presenter: ShowPinCodeForAccountMergingPresenter) : BaseHttpRequest.Listener {

    override fun onResponse(response: HttpResponse) {
        // Only one key is requested, so only index 0 of the values passed to the callback is read.
        presenter.toPinCodeResponse(response, arrayOf("merge_session")) { validValues, _ ->
            presenter.currentMergeSession = validValues[0]
            // The action is set before the view is told, so the presenter's state holds even when
            // the view is null.
            presenter.pinCodeAction = ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction.ShowPinCodeInput
            presenter.view?.showPinCodeInput()
        }
    }

    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
