/*
 * Sends the CDST finish request once a ticket is available: after the presenter's session check
 * passes, it posts the ticket with the presenter's options and the current session, and
 * CdstFinishRequestListener handles the reply.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class CdstFinishOperator(private val presenter: ShowPinCodeForAccountMergingPresenter) : Operator() {
    override fun perform(vararg data: Any?) {
        if (!presenter.sessionCheckWithAction())
            return
        // The ticket is read from the first argument; if it is null or empty, the flow ends with
        // an error and no request is sent.
        val ticket = data.getOrNull(0) as String?
        if (ticket.isNullOrEmpty()) {
            presenter.dismissAndCallBackError()
            return
        }
        val session = AuthManagerNew.getSession()
        val cdstFinishRequest = AuthRequest.postCdstFinish(ticket, presenter.options, session, CdstFinishRequestListener(presenter, this))
        cdstFinishRequest.execute(presenter.meta)
    }
}
