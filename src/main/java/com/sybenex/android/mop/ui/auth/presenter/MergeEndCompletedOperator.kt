/*
 * Finishes the merge by making user A's session and secret the current ones, checking that session
 * and then verifying it. Once verification calls back, the flow is dismissed with a success result
 * that carries no data, whatever merged holds.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.NcAuth
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.internal.Operator
import com.sybenex.android.mop.utils.NcResultBuilder

/**
 * 연동완료
 */
internal class MergeEndCompletedOperator(
    private val userASession: String,
    private val userASecretSession: String?,
    private val presenter: ShowPinCodeForAccountMergingPresenter
) :
    Operator() {
    override fun perform(vararg data: Any?) {

        // These values must be stored before the session check below, so that the check runs on
        // user A's session.
        AuthManagerNew.putSession(userASession)
        AuthManagerNew.putSessionSecret(userASecretSession)

        // 세션 유효성 확인
        if (!presenter.sessionCheckWithAction()) {
            return
        }

        NcAuth.verifySession({ merged ->
            run {
                presenter.dismissAndCallBackResult(
                    NcResultBuilder.buildSuccess(null as NcJSONObject?)
                )
            }
        }, presenter.meta)
    }
}
