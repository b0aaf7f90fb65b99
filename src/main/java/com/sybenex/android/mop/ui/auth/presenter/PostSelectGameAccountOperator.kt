package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class PostSelectGameAccountOperator(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val currentMergeSession: String,
        private val targetGameAccountId: String
) : Operator() {

    override fun perform(vararg data: Any?) {
        if (!presenter.sessionCheckWithAction()) return

        // The app group code must be the first vararg and a String, or this throws.
        val appGroupCode = data[0] as String
        // An empty merge session or app group code ends the flow before any request is sent.
        if (currentMergeSession.isEmpty() || appGroupCode.isEmpty()) {
            presenter.dismissAndCallBackError()
            return
        }

        AuthRequest.postMergeSessionGameAccount(AuthManagerNew.getSession(), currentMergeSession, appGroupCode,
                targetGameAccountId, PostSelectGameAccountRequestListener(presenter, this)
        ).execute(presenter.meta)
    }
}
