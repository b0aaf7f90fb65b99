/*
 * Stores the first validated value as the presenter's subscription ID, then runs the next operator
 * with no arguments.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.NcJSONObject

internal class PostSubscribeStatusResponseHandler(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: PostSubscribeStatusOperator
) : (List<String>, NcJSONObject) -> Unit {

    override fun invoke(validValues: List<String>, ncJson: NcJSONObject) {
        presenter.subscriptionId = validValues[0]
        presenter.perform(operator.nextOperator)
    }
}
