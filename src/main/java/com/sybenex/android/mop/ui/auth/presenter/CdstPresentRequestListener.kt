/*
 * Handles the reply to the CDST present request: a success carrying a ticket field moves on
 * through CdstPresentResponseHandler, while an error either asks for the PIN again or closes the
 * flow with an error.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingConstants
import com.sybenex.android.mop.ui.auth.presenter.ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction

internal class CdstPresentRequestListener(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: CdstPresentOperator
) : BaseHttpRequest.Listener {
    override fun onResponse(response: HttpResponse) {
        presenter.toPinCodeResponse(response, arrayOf("ticket"), validAction = CdstPresentResponseHandler(presenter, operator))
    }

    override fun onError(response: HttpResponse) {
        // If the response has no error body, this check is skipped and the flow ends with the
        // generic error below.
        response.error?.optInt("error")?.let {
            // Error 75718: show the PIN code input error and let the user enter it again
            if (it == ShowPinCodeForAccountMergingConstants.INCORRECT_PIN_CODE_ERROR) {
                presenter.view?.showPinCodeInputErrorDialog()
                // Setting the action back to PIN input keeps the flow open for a new attempt, and
                // the return skips the dismissal below.
                presenter.pinCodeAction = PinCodeAction.ShowPinCodeInput
                return
            }
        }
        // Any other error code closes the flow and passes the response on with the error.
        presenter.dismissAndCallBackError(response)
    }
}
