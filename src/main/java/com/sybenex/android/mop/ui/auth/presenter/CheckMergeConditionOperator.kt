/*
 * Sends the merge condition check for the "target" side using the current session, but only after
 * the presenter's session check passes; CheckMergeConditionRequestListener handles the reply.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class CheckMergeConditionOperator(
        private val presenter : ShowPinCodeForAccountMergingPresenter
) : Operator() {

    override fun perform(vararg data: Any?) {
        // When the session check returns false, no request is sent and the chain stops at this
        // step.
        if(!presenter.sessionCheckWithAction()) return

        AuthRequest.getCheckMergeCondition(AuthManagerNew.getSession(), "target",
                CheckMergeConditionRequestListener(presenter, this)
        ).execute(presenter.meta)
    }
}
