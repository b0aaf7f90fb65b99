/*
 * Posts the subscribe status request with the current session once the presenter's session check
 * passes; PostSubscribeStatusRequestListener handles the reply.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class PostSubscribeStatusOperator(
        private val presenter : ShowPinCodeForAccountMergingPresenter
) : Operator() {

    override fun perform(vararg data: Any?) {
        // If the check fails, no request is sent and the chain stops here.
        if(!presenter.sessionCheckWithAction()) return

        AuthRequest.postSubscribeStatus(AuthManagerNew.getSession(),
                PostSubscribeStatusRequestListener(presenter, this)
        ).execute(presenter.meta)
    }
}
