/*
 * Starts the two-channel auth flow by posting the given options with the current session once the
 * presenter's session check passes; PostCdstStartRequestListener handles the reply.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

internal class PostCdstStartOperator(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val options: Map<String, Any>
) : Operator() {

    override fun perform(vararg data: Any?) {
        // If the check fails, nothing is sent.
        if(!presenter.sessionCheckWithAction()) return

        AuthRequest.postCdstStart(options, AuthManagerNew.getSession(),
                PostCdstStartRequestListener(presenter, this)
        ).execute(presenter.meta)
    }
}
