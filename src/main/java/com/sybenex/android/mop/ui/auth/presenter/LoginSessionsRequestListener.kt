/*
 * Routes the login finish reply to the presenter: an error takes the PIN code error path, and a
 * success carrying user_id goes to LoginSessionsResponseHandler, which also receives the raw
 * response.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class LoginSessionsRequestListener(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: LoginSessionsOperator
) : BaseHttpRequest.Listener {
    override fun onResponse(response: HttpResponse) {
        presenter.toPinCodeResponse(response, arrayOf("user_id"),
            validAction = LoginSessionsResponseHandler(presenter, operator, response))
    }

    override fun onError(response: HttpResponse) {
        presenter.toPinCodeError(response)
    }
}
