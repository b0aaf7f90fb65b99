/*
 * Routes the CDST finish reply back to the presenter: an error goes to its PIN code error path,
 * and a success is checked for a two_channel_auth_token field before CdstFinishResponseHandler
 * runs.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class CdstFinishRequestListener(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: CdstFinishOperator
) : BaseHttpRequest.Listener {
    override fun onResponse(response: HttpResponse) {
        presenter.toPinCodeResponse(response, arrayOf("two_channel_auth_token"),
                validAction = CdstFinishResponseHandler(presenter, operator))
    }

    override fun onError(response: HttpResponse) {
        presenter.toPinCodeError(response)
    }
}
