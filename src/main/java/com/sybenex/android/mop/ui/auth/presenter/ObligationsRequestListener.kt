/*
 * Sends the obligations reply to the presenter; no fields are required, so a success goes straight
 * to ObligationsResponseHandler and an error takes the PIN code error path.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class ObligationsRequestListener(
    private val presenter: ShowPinCodeForAccountMergingPresenter
) : BaseHttpRequest.Listener {
    override fun onResponse(response: HttpResponse) {
        presenter.toPinCodeResponse(response, emptyArray(), validAction = ObligationsResponseHandler(presenter))
    }

    override fun onError(response: HttpResponse) {
        presenter.toPinCodeError(response)
    }
}
