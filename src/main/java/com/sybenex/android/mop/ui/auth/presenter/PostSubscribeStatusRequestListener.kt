/*
 * Hands the subscribe status reply to the presenter, which is asked to validate the
 * subscription_id field and pass the result to PostSubscribeStatusResponseHandler; errors go to
 * the PIN code error handler.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class PostSubscribeStatusRequestListener(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: PostSubscribeStatusOperator
) : BaseHttpRequest.Listener {

    //API 응답
    override fun onResponse(response: HttpResponse) = presenter.toPinCodeResponse(response,
            arrayOf("subscription_id"),
            PostSubscribeStatusResponseHandler(presenter, operator))

    //error
    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
