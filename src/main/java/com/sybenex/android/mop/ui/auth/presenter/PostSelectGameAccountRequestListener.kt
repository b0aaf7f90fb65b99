/*
 * Passes the result of a PostSelectGameAccountOperator request back to the presenter: success
 * advances the operator chain, and failure goes to the PIN code error handling.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class PostSelectGameAccountRequestListener(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: PostSelectGameAccountOperator
) : BaseHttpRequest.Listener {

    override fun onResponse(response: HttpResponse) {
        // The reply content is ignored, and the presenter runs whichever operator follows.
        presenter.perform(operator.nextOperator)
    }

    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
