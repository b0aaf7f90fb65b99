/*
 * Hands the start reply to the presenter, which is asked to validate the two_channel_auth_session
 * field and pass the result to PostCdstStartResponseHandler; errors go to the PIN code error
 * handler.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class PostCdstStartRequestListener(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: PostCdstStartOperator
) : BaseHttpRequest.Listener {

    //API 응답
    override fun onResponse(response: HttpResponse) = presenter.toPinCodeResponse(response,
            arrayOf("two_channel_auth_session"),
            PostCdstStartResponseHandler(presenter, operator))

    //error
    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
