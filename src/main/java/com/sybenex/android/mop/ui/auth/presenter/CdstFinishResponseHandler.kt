/*
 * Takes the validated two-channel auth token from a successful CDST finish reply and passes it as
 * the only argument to the operator that follows CdstFinishOperator.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.NcJSONObject

internal class CdstFinishResponseHandler(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: CdstFinishOperator
) : (List<String>, NcJSONObject) -> Unit {
    override fun invoke(validValues: List<String>, data: NcJSONObject) {
        val twoChannelAuthToken = validValues[0]
        presenter.perform(operator.nextOperator, twoChannelAuthToken)
    }
}
