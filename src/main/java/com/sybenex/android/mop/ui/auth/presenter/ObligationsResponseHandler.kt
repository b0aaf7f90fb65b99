/*
 * Ends the merge flow from the obligations reply. When the presenter can parse it, the merge
 * session and user A's credentials go to the completion listener, and a success result built from
 * the parsed value closes the flow.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.utils.NcResultBuilder

internal class ObligationsResponseHandler(
        private val presenter: ShowPinCodeForAccountMergingPresenter) : (List<String>, NcJSONObject) -> Unit {
    override fun invoke(validValues: List<String>, data: NcJSONObject) {
        presenter.parseObligationsResult(data)?.let {
            // The listener is called before the dismissal, so it receives the stored session
            // values while the flow is still open.
            presenter.pinCodeInputCompletedListener.invoke(presenter.currentMergeSession,
                    presenter.userAUserId, presenter.userASession, presenter.userASecretSession)
            presenter.dismissAndCallBackResult(NcResultBuilder.buildSuccess(it))
        } ?: run {
            presenter.dismissAndCallBackResult(NcResultBuilder.buildError(presenter.meta.apiDomain,
                    NcError.Error.UNMERGEABLE_ACCOUNT.errorCode, NcError.Error.UNMERGEABLE_ACCOUNT.toString()))
        }
    }
}
