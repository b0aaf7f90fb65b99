/*
 * Submits the PIN code the user entered as a CDST present request with the current session, and
 * CdstPresentRequestListener handles the reply; nothing is sent unless the presenter's session
 * check passes.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class CdstPresentOperator(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val pinCodeNum: String?
) : Operator() {
    override fun perform(vararg data: Any?) {
        if (!presenter.sessionCheckWithAction()) {
            return
        }
        // The PIN is fixed when the operator is built, so an empty one ends the flow with an error
        // instead of prompting again.
        if (pinCodeNum.isNullOrEmpty()) {
            presenter.dismissAndCallBackError()
            return
        }

        val request = AuthRequest.postCdstPresent(
                pinCodeNum, AuthManagerNew.getSession(),
                CdstPresentRequestListener(presenter, this))
        request.execute(presenter.meta)
    }
}
