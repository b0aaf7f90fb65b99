/*
 * Saves the first validated value on the presenter as the two-channel auth session, then runs the
 * next operator with that session as its argument.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.NcJSONObject

internal class PostCdstStartResponseHandler(
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val operator: PostCdstStartOperator
) : (List<String>, NcJSONObject) -> Unit {

    override fun invoke(validValues: List<String>, ncJson: NcJSONObject) {
        presenter.twoChannelAuthSession = validValues[0]
        presenter.perform(operator.nextOperator, presenter.twoChannelAuthSession)
    }
}
