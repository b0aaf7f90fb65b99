/*
 * Stores user A's session, session secret and user id from a successful login finish reply on the
 * presenter, then continues to the next operator only when a merge session is already set.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject

internal class LoginSessionsResponseHandler(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val operator: LoginSessionsOperator,
    private val response: HttpResponse
) : (List<String>, NcJSONObject) -> Unit {
    override fun invoke(validValues: List<String>, data: NcJSONObject) {
        presenter.userASession = data.optString("session")
        presenter.userASecretSession = data.optString("session_secret")
        presenter.userAUserId = validValues[0]
        // Without a merge session the chain cannot go on, so it ends through the PIN code error
        // path with the original response.
        if (!presenter.currentMergeSession.isNullOrEmpty()) {
            presenter.perform(operator.nextOperator)
        } else {
            presenter.toPinCodeError(response)
        }
    }
}
