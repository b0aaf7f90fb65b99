/*
 * Polls the merge-end status for the user A session, user id and merge session given to the
 * constructor until the server reports something other than working. Each response is parsed for
 * its status field. A status of completed moves on to nextOperator. A status of working sends the
 * same postMergeEnd request again with this same listener. Any other value ends the flow with
 * INVALID_MERGE_STATUS.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.internal.Operator
import com.sybenex.android.mop.utils.NcResultBuilder

/**
 * 연동 종료 상태를 확인 및 연동완료 유도
 */
internal class MergeAccountMergeEndOperator(
    private val presenter: ShowPinCodeForAccountMergingPresenter,
    private val userASession: String,
    private val userAUserId: String,
    private val currentMergeSession: String
) : Operator() {
    override fun perform(vararg data: Any?) {

        presenter.postMergeEnd(
            userASession,
            userAUserId,
            currentMergeSession,
            presenter.meta,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    presenter.toPinCodeResponse(
                        response,
                        arrayOf("status")
                    ) { validValues, _ ->
                        if (validValues[0] == "completed") {
                            presenter.perform(nextOperator)
                        } else if (validValues[0] == "working") {
                            // Passing this reuses the listener, so the next response goes through
                            // the same three-way check. The loop continues for as long as the
                            // server keeps answering working, and this code adds no wait or count
                            // limit between requests.
                            presenter.postMergeEnd(
                                userASession,
                                userAUserId,
                                currentMergeSession,
                                presenter.meta,
                                this
                            )
                        } else {
                            // For example, a status of obligated reaches this branch here, because
                            // only completed and working are handled above.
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
                    presenter.toPinCodeError(response) // 계정 연동 종료 수신 실패
                }

            })
    }
}
