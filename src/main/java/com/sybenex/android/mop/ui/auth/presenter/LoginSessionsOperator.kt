/*
 * Finishes a login with the given session, an optional login session id and the device token from
 * ExtraManager, and LoginSessionsRequestListener handles the reply. User A's stored session,
 * secret and user id are blanked first.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.ExtraManager
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class LoginSessionsOperator(
    private val presenter: ShowPinCodeForAccountMergingPresenter) : Operator() {
    override fun perform(vararg data: Any?) {
        AuthManagerNew.let {
            // These are cleared before every request so that values from an earlier run cannot
            // carry over; LoginSessionsResponseHandler fills them in again on success.
            presenter.userASession = ""
            presenter.userASecretSession = ""
            presenter.userAUserId = ""
        }
        // Index 0 must hold a non-empty session. Index 1, the login session id, may be absent and is
        // then passed as null.
        val session = data.getOrNull(0) as String?
        if (session.isNullOrEmpty()) {
            presenter.dismissAndCallBackError()
            return
        }
        val loginSessionId = data.getOrNull(1) as String?
        val loginFinishRequest = AuthRequest.loginFinish(session,
                loginSessionId, ExtraManager.get().deviceToken, LoginSessionsRequestListener(presenter, this))
        // The request runs with the presenter's meta, like the other steps in this flow.
        loginFinishRequest.execute(presenter.meta)
    }
}
