/*
 * Handles a parsed PIN code reply. If a two-channel auth session is present, it stores the first
 * validated value as the presenter's PIN code and runs the success callback.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject

internal class PostCdstPinCodeResponseHandler(
        private val twoChannelAuthSession: String,
        private val presenter: ShowPinCodeForAccountMergingPresenter,
        private val postCdstSuccessListener: () -> Unit,
        private val response: HttpResponse
) : (List<String>, NcJSONObject) -> Unit {

    override fun invoke(validValues: List<String>, ncJson: NcJSONObject) {
        // Index 0 is read before the session is checked, so an empty list throws even on the error
        // path.
        val pinCodeNum = validValues[0]
        if (twoChannelAuthSession.isNotEmpty()) {
            presenter.pinCodeNum = pinCodeNum
            postCdstSuccessListener()
        } else {
            // An empty session reports the captured response as an error.
            presenter.dismissAndCallBackError(response)
        }
    }
}
