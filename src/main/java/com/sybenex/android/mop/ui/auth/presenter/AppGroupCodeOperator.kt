/*
 * Looks up the app group code for the running app and passes it along the merge chain. The app id
 * is read first, and a null or empty id ends the flow with an UNKNOWN error. If the id is present,
 * the presenter's session check must pass before the stored session is read and the request is
 * sent. On success the app_group_code value goes to nextOperator through the presenter, and any
 * request error goes to toPinCodeError.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator
import com.sybenex.android.mop.utils.NcResultBuilder

/**
 * AppGroupCode 조회
 */
internal class AppGroupCodeOperator(private val presenter: ShowPinCodeForAccountMergingPresenter) :
    Operator() {
    override fun perform(vararg data: Any?) {

        val appId = NcPlatformSdk.getAppId()

        if (appId.isNullOrEmpty()) {
            presenter.dismissAndCallBackResult(
                NcResultBuilder.buildError(
                    presenter.meta.apiDomain,
                    NcError.Error.UNKNOWN.errorCode,
                    NcError.Error.UNKNOWN.toString()
                )
            )
            // Returning here means neither the session check nor the request runs for a missing
            // app id.
            return
        }

        // 센션 유효성 확인
        if (!presenter.sessionCheckWithAction()) {
            return
        }

        val session = AuthManagerNew.getSession()

        AuthRequest.getAppIdGroupCode(
            session,
            appId,
            object : BaseHttpRequest.Listener {

                override fun onResponse(response: HttpResponse) {
                    // Only one key is requested, so validValues[0] holds the app_group_code value.
                    presenter.toPinCodeResponse(
                        response,
                        arrayOf("app_group_code")
                    ) { validValues, _ ->
                        presenter.perform(nextOperator, validValues[0])
                    }
                }

                override fun onError(response: HttpResponse) {
                    presenter.toPinCodeError(response)
                }
            }).execute(presenter.meta)
    }
}
