/*
 * Checks the merge-end status for the user A session, user id and merge session stored on the
 * presenter. The chain moves on only when the server reports obligated. The request is issued
 * through presenter.postMergeEnd with this listener, and its response is parsed for the status
 * field. Any other status ends the flow with INVALID_MERGE_STATUS, and a failed request goes to
 * toPinCodeError.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.internal.Operator
import com.sybenex.android.mop.utils.NcResultBuilder

/**
 * 연동종료 상태 확인
 */
internal class LoginPinCodeMergeEndOperator(private val presenter: ShowPinCodeForAccountMergingPresenter) :
    Operator() {
    override fun perform(vararg data: Any?) {
        presenter.postMergeEnd(
            presenter.userASession,
            presenter.userAUserId,
            presenter.currentMergeSession,
            presenter.meta,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    presenter.toPinCodeResponse(
                        response,
                        arrayOf("status")
                    ) { validValues, _ ->
                        if (validValues[0] == "obligated") {
                            // The next operator is performed with no data, because the status is
                            // only checked here and not passed on.
                            presenter.perform(nextOperator)
                        } else {
                            // Any status other than obligated lands here, including completed or
                            // working.
                            presenter.dismissAndCallBackResult(
                                NcResultBuilder.buildError(
                                    presenter.meta.apiDomain,
                                    NcError.Error.INVALID_MERGE_STATUS.errorCode,
                                    NcError.Error.INVALID_MERGE_STATUS.toString()
                                )
                            )
                        }
                    }
                }

                override fun onError(response: HttpResponse) {
                    presenter.toPinCodeError(response)
                }
            })

    }
}
