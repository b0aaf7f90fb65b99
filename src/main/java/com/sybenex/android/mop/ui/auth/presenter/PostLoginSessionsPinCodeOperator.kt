package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator

/**
 * 로그인 세션 핀코드 요청 후 session, login_session_id 확인
 */
internal class PostLoginSessionsPinCodeOperator(presenter: ShowPinCodeForAccountMergingPresenter) :
    LoginSessionsPinCodeOperator(presenter) {
    override fun perform(vararg data: Any?) {

        // 센션 유효성 확인
        if (!presenter.sessionCheckWithAction()) {
            return
        }

        // A missing first argument reads as null. Like an empty token, it ends the flow with an error
        // before any request is sent.
        val pinCodeToken = data.getOrNull(0) as String?

        if (pinCodeToken.isNullOrEmpty()) {
            presenter.dismissAndCallBackError()
            return
        }

        val session = AuthManagerNew.getSession()

        AuthRequest.postLoginSessionsPinCode(pinCodeToken, session, object : BaseHttpRequest.Listener {

            override fun onResponse(response: HttpResponse) {
                // The response must carry both session and login_session_id. The handler gets this
                // operator so it can continue the chain from here.
                presenter.toPinCodeResponse(response,
                    arrayOf("session", "login_session_id"),
                    LoginSessionsPinCodeResponseHandler(presenter, this@PostLoginSessionsPinCodeOperator)
                )
            }

            override fun onError(response: HttpResponse) {
                presenter.toPinCodeError(response)
            }

        }).execute(presenter.meta)
    }
}
