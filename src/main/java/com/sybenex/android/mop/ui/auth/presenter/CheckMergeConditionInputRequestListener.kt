/*
 * Passes the result of a CheckMergeConditionInputOperator request back to the presenter, which
 * either advances the operator chain or handles the error as a PIN code error.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class CheckMergeConditionInputRequestListener(
        private val presenter : ShowPinCodeForAccountMergingPresenter,
        private val operator: CheckMergeConditionInputOperator
) : BaseHttpRequest.Listener {

    override fun onResponse(response: HttpResponse) {
        // The response body is never read, so any successful reply moves straight on to the next
        // operator.
        presenter.perform(operator.nextOperator)
    }

    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
