/*
 * Reads a session and then a login session id from the validated reply values and passes both to
 * the next operator in that order, matching the two arguments LoginSessionsOperator reads.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.NcJSONObject

internal class LoginSessionsPinCodeResponseHandler(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: LoginSessionsPinCodeOperator
) : (List<String>, NcJSONObject) -> Unit {
    override fun invoke(validValues: List<String>, data: NcJSONObject) {
        val session = validValues[0]
        val loginSessionId = validValues[1]
        presenter.perform(operator.nextOperator, session, loginSessionId)
    }
}
