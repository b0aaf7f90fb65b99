/*
 * Sends the check-merge-condition request with the stored session, but only once the presenter's
 * session check passes. The response goes to a listener that holds both the presenter and this
 * operator.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class CheckMergeConditionInputOperator(private val presenter: ShowPinCodeForAccountMergingPresenter) : Operator() {
    override fun perform(vararg data: Any?) {
        if (!presenter.sessionCheckWithAction()) return
        val request = AuthRequest.getCheckMergeCondition(AuthManagerNew.getSession(), "source", CheckMergeConditionInputRequestListener(presenter, this))
        request.execute(presenter.meta)
    }

}
