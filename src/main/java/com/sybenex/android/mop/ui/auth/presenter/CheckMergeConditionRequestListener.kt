/*
 * Passes the result of a CheckMergeConditionOperator request back to the presenter: success
 * advances the operator chain, and failure goes to the PIN code error handling.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse

internal class CheckMergeConditionRequestListener(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: CheckMergeConditionOperator
) : BaseHttpRequest.Listener {

    override fun onResponse(response: HttpResponse) {
        // Only success matters here; the reply content is ignored and the presenter runs the next
        // operator.
        presenter.perform(operator.nextOperator)
    }

    override fun onError(response: HttpResponse) = presenter.toPinCodeError(response)
}
