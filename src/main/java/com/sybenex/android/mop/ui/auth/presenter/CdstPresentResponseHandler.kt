/*
 * Passes the ticket from a successful CDST present reply to the next operator as its first
 * argument, the position CdstFinishOperator reads a ticket from.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.NcJSONObject

internal class CdstPresentResponseHandler(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: CdstPresentOperator
) : (List<String>, NcJSONObject) -> Unit {
    override fun invoke(validValues: List<String>, data: NcJSONObject) {
        val ticket = validValues[0]
        presenter.perform(operator.nextOperator, ticket)
    }
}
