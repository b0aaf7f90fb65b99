/*
 * Runs the account-merging PIN code flow as a state machine. pinCodeAction records the current
 * step, startPinCodeAction dispatches on it to pinCodeActionListener, and each listener method
 * runs a private step and then records the new state. The display side posts for a PIN code, polls
 * whether it was entered and then polls the merge subscription. The input side starts a merge,
 * logs in with the entered PIN, reads obligations and ends the merge for a chosen game account.
 * Steps are either Operator chains linked with setNext and started from their first link, or
 * single AuthRequest calls whose listeners move the state on or end the flow. The flow ends
 * through dismissUi, which picks the screen to close from the current state, followed by the
 * NcCallback, or through an internal logout when there is no auth session.
 */
package com.sybenex.android.mop.ui.auth.presenter

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.MetaData
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcResult
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.internal.Operator
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingConstants
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingContract
import com.sybenex.android.mop.utils.NcResultBuilder

import org.json.JSONArray
import org.json.JSONObject

/**
 * meta is passed to every request's execute call, and callback receives the final result of the
 * flow, including the result of an internal logout.
 */
internal class ShowPinCodeForAccountMergingPresenter (
    internal var options: Map<String, Any>? = null, internal var meta: MetaData, private var callback: NcCallback
) {
    /**
     * Every view call is null-safe, so the steps still run and send results when no view is
     * attached.
     */
    var view: ShowPinCodeForAccountMergingContract? = null
    /**
     * twoChannelAuthSession must be set before a refresh and must be non-empty before the entered
     * check, otherwise the flow ends with an unknown error. subscriptionId gates
     * checkPinCodeMerged in the same way.
     */
    var twoChannelAuthSession: String? = null
    var pinCodeNum: String? = null
    var currentMergeSession: String? = null
    var subscriptionId: String? = null

    var userAUserId: String? = null
    var userASession: String? = null
    var userASecretSession: String? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var pinCodeInputCompletedListener: (String?, String?, String?, String?) -> Unit

    /**
     * Once true, postCdstPinCode returns at once and checkPinCodeEntered runs only when forced.
     * Nothing in this class sets it back to false after it becomes true.
     */
    private var stopCdstPinCode: Boolean? = false
    /**
     * Holds the error response from an invalid two-channel session, so that a later not-entered
     * result can be reported with it. It is cleared each time a new PIN code is posted.
     */
    private var cdstPinCodeResponse: HttpResponse? = null

    companion object {
        /**
         * ShowPinCode through ShowPinCodeCompleted belong to the PIN code display screen, and
         * ShowPinCodeInput and LoginPinCode belong to the input screen. dismissUi uses this split
         * to choose which screen to close.
         */
        sealed class PinCodeAction {
            object ShowPinCode  : PinCodeAction()
            object ShowPinCodeRefresh  : PinCodeAction()
            object CheckPinCodeEntered  : PinCodeAction()
            object ShowPinCodeProgress : PinCodeAction()
            object CheckPinCodeMerged  : PinCodeAction()
            object ShowPinCodeCompleted  : PinCodeAction()
            object ShowPinCodeInput : PinCodeAction()
            object LoginPinCode : PinCodeAction()
            object MergeAccount : PinCodeAction()
        }
    }

    /**
     * Starts at ShowPinCode, so the first startPinCodeAction call begins the display flow.
     */
    private var _pinCodeAction : PinCodeAction = PinCodeAction.ShowPinCode

    var pinCodeAction : PinCodeAction
        get() = this._pinCodeAction


    set(value) {
        this._pinCodeAction = value
    }

    /**
     * Each method runs the private step first and assigns the state afterwards. An error raised
     * synchronously inside the step is therefore dismissed by dismissUi using the previous state.
     */
    val pinCodeActionListener : PinCodeActionListener = object : PinCodeActionListener {
        override fun showPinCode(options: Map<String, Any>?) {
            this@ShowPinCodeForAccountMergingPresenter.showPinCode(options)
            pinCodeAction = PinCodeAction.ShowPinCode
        }

        override fun showPinCodeRefresh() {
            // A refresh is ignored unless the display flow is still waiting for the PIN to be
            // entered. A new PIN code with a valid pin_code runs ShowPinCodeRefreshAction.
            if (pinCodeAction is PinCodeAction.ShowPinCode ||
                pinCodeAction is PinCodeAction.ShowPinCodeRefresh ||
                pinCodeAction is PinCodeAction.CheckPinCodeEntered) {

                postCdstPinCode(twoChannelAuthSession!!, ShowPinCodeRefreshAction(this@ShowPinCodeForAccountMergingPresenter))
                pinCodeAction = PinCodeAction.ShowPinCodeRefresh
            }
        }

        override fun checkPinCodeEntered() {
            if (pinCodeAction is PinCodeAction.ShowPinCode ||
                pinCodeAction is PinCodeAction.ShowPinCodeRefresh ||
                pinCodeAction is PinCodeAction.CheckPinCodeEntered) {
                // Shows the stored pinCodeNum again before polling, so the screen keeps the same
                // code.
                view?.showPinCode(pinCodeNum)
                this@ShowPinCodeForAccountMergingPresenter.checkPinCodeEntered()
                pinCodeAction = PinCodeAction.CheckPinCodeEntered
            }
        }

        // Moves to progress without checking the current state.
        override fun showPinCodeProgress() {
            view?.showPinCodeProgress()
            pinCodeAction = PinCodeAction.ShowPinCodeProgress
        }

        override fun checkPinCodeMerged() {
            // Polling the merge status is allowed only once progress has been reached.
            if (pinCodeAction is PinCodeAction.ShowPinCodeProgress ||
                pinCodeAction is PinCodeAction.CheckPinCodeMerged) {
                view?.showPinCodeProgress()
                this@ShowPinCodeForAccountMergingPresenter.checkPinCodeMerged()
                pinCodeAction = PinCodeAction.CheckPinCodeMerged
            }

        }

        override fun showPinCodeCompleted() {
            // TODO: PinCode 입력 완료 후 액션
        }

        override fun showPinCodeInput() {
            this@ShowPinCodeForAccountMergingPresenter.showPinCodeInput()
            pinCodeAction = PinCodeAction.ShowPinCodeInput
        }

        override fun loginPinCode(pinCodeNum: String?) {
            // Switches the view to the input screen before the login chain starts.
            view?.showPinCodeInput()
            this@ShowPinCodeForAccountMergingPresenter.loginPinCode(pinCodeNum)
            pinCodeAction = PinCodeAction.LoginPinCode
        }

        override fun mergeAccount(
            targetGameAccountId: String?,
            currentMergeSession: String?,
            userAUserId: String?,
            userASession: String?,
            userASessionSecret: String?
        ) {
            this@ShowPinCodeForAccountMergingPresenter.mergeAccount(
                targetGameAccountId,
                currentMergeSession,
                userAUserId,
                userASession,
                userASessionSecret
            )
            pinCodeAction = PinCodeAction.MergeAccount
        }
    }

    /**
     * Dispatches on the current state. LoginPinCode reads params[0] as the PIN. MergeAccount reads
     * params 0 to 4 as target game account id, merge session, user A id, user A session and
     * session secret. Missing positions become null: passing one param in MergeAccount leaves the
     * merge session null, and the flow ends with MERGE_PREREQUISITE_REQUIRED.
     */
    fun startPinCodeAction(vararg params: String?) {
        when (pinCodeAction) {
            is PinCodeAction.ShowPinCode ->
                pinCodeActionListener?.showPinCode(options)
            is PinCodeAction.ShowPinCodeRefresh ->
                pinCodeActionListener?.showPinCodeRefresh()
            is PinCodeAction.CheckPinCodeEntered ->
                pinCodeActionListener?.checkPinCodeEntered()
            is PinCodeAction.ShowPinCodeProgress ->
                pinCodeActionListener?.showPinCodeProgress()
            is PinCodeAction.CheckPinCodeMerged ->
                pinCodeActionListener?.checkPinCodeMerged()
            is PinCodeAction.ShowPinCodeCompleted ->
                pinCodeActionListener?.showPinCodeCompleted()
            is PinCodeAction.ShowPinCodeInput ->
                pinCodeActionListener?.showPinCodeInput()
            is PinCodeAction.LoginPinCode ->
                pinCodeActionListener?.loginPinCode(params?.getOrNull(0))
            is PinCodeAction.MergeAccount ->
                pinCodeActionListener?.mergeAccount(params?.getOrNull(0), params?.getOrNull(1), params?.getOrNull(2), params?.getOrNull(3), params?.getOrNull(4))
        }

    }

    /**
     * Chain order is merge condition check, subscribe status post, CDST start with the options (an
     * empty map when null), then the PIN code post. The last link reads its first datum as the
     * two-channel auth session code.
     */
    private fun showPinCode(options: Map<String, Any>? = null) {
        val oprtCheckCredential = CheckMergeConditionOperator(this)
        val oprtPostSubscribeCheck = PostSubscribeStatusOperator(this)
        val oprtPostCdstCheck = PostCdstStartOperator(this, options ?: emptyMap())

        val oprtPostCdstPinCode = object: Operator() {
            override fun perform(vararg data: Any?) {
                // Without an auth session the flow ends here through an internal logout.
                if (!sessionCheckWithAction()) return

                val code = data.getOrNull(0) as? String

                // A null or empty code ends the flow with an unknown error instead of posting.
                if (code.isNullOrEmpty()) {
                    dismissAndCallBackError()
                    return
                }

                postCdstPinCode(code, ShowPinCodeAction(this@ShowPinCodeForAccountMergingPresenter))
            }
        }

        val connect = oprtCheckCredential
            .setNext(oprtPostSubscribeCheck)
            ?.setNext(oprtPostCdstCheck)
            ?.setNext(oprtPostCdstPinCode)

        // A null chain from setNext ends the flow with an unknown error.
        connect ?: kotlin.run { dismissAndCallBackError() }

        oprtCheckCredential.perform()
    }

    /**
     * Requests a new PIN code. The response must carry a non-empty pin_code before
     * PostCdstPinCodeResponseHandler runs; otherwise the flow ends with that response as the
     * error.
     */
    private fun postCdstPinCode(twoChannelAuthSession: String, postCdstSuccessListener: () -> Unit) {
        // After either of the two CDST error codes handled below, further posts are dropped.
        if (this.stopCdstPinCode == true) return

        this.cdstPinCodeResponse = null
        this.stopCdstPinCode = false

        val authSession = AuthManagerNew.getSession()

        val request = AuthRequest.postCdstPinCode(
            twoChannelAuthSession,
            authSession,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    toPinCodeResponse(
                        response,
                        arrayOf("pin_code"),
                        PostCdstPinCodeResponseHandler(twoChannelAuthSession, this@ShowPinCodeForAccountMergingPresenter, postCdstSuccessListener, response)
                    )
                }

                override fun onError(response: HttpResponse) {
                    // Gives -1 when the error object is null. org.json optInt yields 0 when the
                    // field is missing.
                    val errorCode = response.error?.optInt("error") ?: -1

                    when (errorCode) {
                        // 응답을 보관하고 핀 코드 입력 여부 확인
                        ShowPinCodeForAccountMergingConstants.INVALID_TWO_CHANNEL_AUTH_SESSION -> {
                            cdstPinCodeResponse = response
                            stopCdstPinCode = true
                            // The check is forced because stopCdstPinCode is now true, and an
                            // unforced check would return immediately.
                            checkPinCodeEntered(true)
                        }

                        // 핀 코드 입력 여부 확인
                        ShowPinCodeForAccountMergingConstants.INVALID_TWO_CHANNEL_AUTH_STEP -> {
                            stopCdstPinCode = true
                            checkPinCodeEntered(true)
                        }

                        else -> toPinCodeError(response)
                    }
                }
            })

        request.execute(meta)
    }

    /**
     * A true "result" moves to progress. A false result with a stored invalid-session response
     * ends the flow with that error. A false result without one leaves the state as it is, so a
     * later call can poll again. A missing field reads as false through optBoolean.
     */
    private fun checkPinCodeEntered(forceCheckEntered: Boolean = false) {
        if (forceCheckEntered.not() && stopCdstPinCode == true) {
            return
        }

        if (this.twoChannelAuthSession.isNullOrEmpty()) {
            dismissAndCallBackError()
            return
        }

        if (sessionCheckWithAction().not()) return

        val authSession = AuthManagerNew.getSession()

        val request = AuthRequest.getCdstResult(
            twoChannelAuthSession!!,
            authSession,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    response.data?.apply {
                        val isPinCodeEnrolled = this.optBoolean("result")

                        if (isPinCodeEnrolled) {
                            pinCodeAction = PinCodeAction.ShowPinCodeProgress
                            view?.showPinCodeProgress()
                        } else {
                            cdstPinCodeResponse?.apply {
                                dismissAndCallBackError(this)
                            }
                        }
                    }
                }

                override fun onError(response: HttpResponse) {
                    // The lambda is empty, so this presenter sends no result of its own for a
                    // failed poll.
                    AuthManagerNew.callCheckSessionError(response, {
                        // 재시도하지 않음
                    }, meta)
                }

            }
        )

        request.execute(meta)
    }

    /**
     * Only the exact status "completed" moves to ShowPinCodeCompleted and sends success with null
     * data. Any other status changes nothing, and a request error goes through toPinCodeError.
     */
    private fun checkPinCodeMerged() {
        if (this.subscriptionId.isNullOrEmpty()) {

            dismissAndCallBackError()
            return
        }

        if (sessionCheckWithAction().not()) return

        val authSession = AuthManagerNew.getSession()

        val request = AuthRequest.getMergeSubscription(
            this.subscriptionId!!,
            authSession,
            object : BaseHttpRequest.Listener {
                override fun onResponse(response: HttpResponse) {
                    response.data?.apply {
                        val subscribeStatus = this.optString("subscribed_status")

                        if (!subscribeStatus.isNullOrEmpty() && subscribeStatus == "completed") {
                            pinCodeAction = PinCodeAction.ShowPinCodeCompleted
                            dismissAndCallBackResult(NcResultBuilder.buildSuccess(null as NcJSONObject?))
                        }
                    }
                }

                override fun onError(response: HttpResponse) {
                    toPinCodeError(response)
                }
            }
        )

        request.execute(meta)
    }

    private fun showPinCodeInput() {
        // Cleared at the start so a session from an earlier round is not reused. While it stays
        // empty, loginPinCode's obligations step ends in logout.
        currentMergeSession = ""

        // Checks the merge conditions, then posts merge start, whose response goes to
        // MergeStartResponseListener.
        val oprtCheckCredential = CheckMergeConditionInputOperator(this)
        val oprtPostMergeStart = object: Operator() {
            override fun perform(vararg data: Any?) {
                if (sessionCheckWithAction().not()) return

                val authSession = AuthManagerNew.getSession()

                val request = AuthRequest.postMergeStart(
                    authSession, MergeStartResponseListener(this@ShowPinCodeForAccountMergingPresenter)
                )

                request.execute(meta)
            }
        }

        oprtCheckCredential
            .setNext(oprtPostMergeStart)

        oprtCheckCredential.perform()
    }

    /**
     * Chain order is CDST present with the entered PIN, CDST finish, PIN code login, session
     * login, merge end, then the obligations request. Session login runs before merge end, even
     * though the two are declared in the opposite order.
     */
    private fun loginPinCode(pinCode: String?) {
        val obPresent = CdstPresentOperator(this, pinCode)
        val obFinish = CdstFinishOperator(this)
        val obPinCodeLogin = PostLoginSessionsPinCodeOperator(this)
        val obModeEnd = LoginPinCodeMergeEndOperator(this)
        val obSessionLogin = LoginSessionsOperator(this)
        val obGetObligations = object: Operator() {
            override fun perform(vararg data: Any?) {
                // Obligations cannot be requested without a merge session, so an empty one ends
                // the flow with an internal logout.
                if (currentMergeSession.isNullOrEmpty()) {
                    dismissPinCodeAndCallbackWithInternalLogout()
                    return
                }

                val authSession = AuthManagerNew.getSession()

                val request = AuthRequest.getObligations(
                    authSession, currentMergeSession!!, ObligationsRequestListener(
                        this@ShowPinCodeForAccountMergingPresenter
                    )
                )

                request.execute(meta)
            }
        }

        val connect = obPresent
            .setNext(obFinish)
            ?.setNext(obPinCodeLogin)
            ?.setNext(obSessionLogin)
            ?.setNext(obModeEnd)
            ?.setNext(obGetObligations)

        connect ?: kotlin.run { dismissAndCallBackError() }

        obPresent.perform()
    }

    /**
     * Converts the response only when it holds exactly one obligation. For example, one obligation
     * whose game_accounts hold ids a and b gives
     * {"conflicted_accounts":[{"game_account_id":"a"},{"game_account_id":"b"}]}. No obligations
     * array, zero obligations or two obligations give null.
     */
    internal fun parseObligationsResult(response: NcJSONObject) : NcJSONObject? {
        val obligations = response.optJSONArray("obligations")

        var data: NcJSONObject? = null

        if (obligations != null && obligations.length() == 1) {

            val gameAccounts = obligations.getJSONObject(0).getJSONArray("game_accounts")

            // The loop runs from 0 to lastIndex inclusive, so 3 game accounts give indexes 0..2 and none gives no index.
            val lastIndex = gameAccounts.length().let {
                if (it > 0) {
                    return@let it.minus(1)
                } else {
                    return@let -1
                }
            }

            val accounts = JSONArray()

            for (index in 0..lastIndex) {
                accounts.put(
                    JSONObject().put(
                        "game_account_id",
                        gameAccounts.getJSONObject(index).optString("game_account_id") ?: ""
                    )
                )
            }

            data = NcJSONObject()
            data.put("conflicted_accounts", accounts)

            return data
        }

        return null
    }

    /**
     * Posts merge end only when user A session, user A id and merge session are all non-empty;
     * otherwise it dismisses the screen and logs out internally. The listener is passed through as
     * given, even when it is null.
     */
    fun postMergeEnd(
        userASession: String?, userAId: String?, mergeSession: String?,
        meta: MetaData, listener: BaseHttpRequest.Listener?) {

        if (userAId.isNullOrEmpty() ||
            mergeSession.isNullOrEmpty() ||
            userASession.isNullOrEmpty()) {
            dismissPinCodeAndCallbackWithInternalLogout()
            return
        }

        AuthRequest.postMergeEnd(userASession, userAId, mergeSession, listener).execute(meta)
    }

    /**
     * An empty merge session, user A id or user A session ends with MERGE_PREREQUISITE_REQUIRED,
     * and an empty target id ends with an unknown error. The secret is not checked and is used
     * only by the last link. Chain order is app group code, select game account, merge end, then
     * merge end completed.
     */
    private fun mergeAccount(
        targetGameAccountId: String?,
        currentMergeSession: String?,
        userAUserId: String?,
        userASession: String?,
        userASecretSession: String?
    ) {
        if (currentMergeSession.isNullOrEmpty() || userAUserId.isNullOrEmpty() || userASession.isNullOrEmpty()) {
            dismissAndCallBackResult(
                NcResultBuilder.buildError(
                    meta.apiDomain,
                    NcError.Error.MERGE_PREREQUISITE_REQUIRED.errorCode,
                    NcError.Error.MERGE_PREREQUISITE_REQUIRED.toString()
                )
            )
            return
        }

        if (targetGameAccountId.isNullOrEmpty()) {
            dismissAndCallBackError()
            return
        }

        val oprtGetAppGroupCode = AppGroupCodeOperator(this)
        val oprtSelectGameAccount = PostSelectGameAccountOperator(this, currentMergeSession, targetGameAccountId)
        val oprtMergeEnd = MergeAccountMergeEndOperator(this, userASession, userAUserId, currentMergeSession)
        val oprtMergeEnded = MergeEndCompletedOperator(userASession, userASecretSession, this)

        val connect = oprtGetAppGroupCode
            .setNext(oprtSelectGameAccount)
            ?.setNext(oprtMergeEnd)
            ?.setNext(oprtMergeEnded)

        connect ?: kotlin.run { dismissAndCallBackError() }

        oprtGetAppGroupCode.perform()
    }

    /**
     * Returns true when a non-empty auth session exists. Otherwise it dismisses the screen, logs
     * out internally and returns false, so callers only need to return.
     */
    internal fun sessionCheckWithAction() : Boolean {
        return AuthManagerNew.getSession().takeIf { it.isNullOrEmpty().not() }?.run {
            return@run true
        } ?: run {
            dismissPinCodeAndCallbackWithInternalLogout()
            return@run false
        }
    }

    /**
     * The screen closes first, and then the callback receives the outcome of the internal logout.
     */
    private fun dismissPinCodeAndCallbackWithInternalLogout() {
        dismissUi()
        AuthManagerNew.callLogoutInternalWithCallback(meta.apiDomain, callback)
    }

    /**
     * A null operator ends the flow with an unknown error. perform returns Unit, so the fallback
     * runs only for a null operator.
     */
    internal fun perform(operator: Operator?, vararg data: Any?) {
        operator?.perform(*data) ?: kotlin.run {
            dismissAndCallBackError()
        }
    }

    /**
     * Null or empty keys are skipped, and values are collected in key order. For keys ["pin_code"]
     * and data {"pin_code":"5821"}, validAction gets ["5821"] and the data. Null data, or any
     * missing or empty value, sends this response as the error; the loop still finishes before
     * that happens.
     */
    internal fun toPinCodeResponse(response: HttpResponse, validCheckKeys: Array<String?>, validAction: (List<String>, NcJSONObject) -> Unit) {
        val validValues = mutableListOf<String>()

        var validBlock = response.data != null

        if (validBlock) {
            for (checkKey in validCheckKeys) {
                if (checkKey.isNullOrEmpty()) {
                    continue
                }
                val value = response.data!!.optString(checkKey)

                if (value.isNullOrEmpty()) {
                    validBlock = false
                } else {
                    validValues.add(value)
                }
            }
        }

        if (validBlock) {
            validAction(validValues, response.data!!)
        } else {
            dismissAndCallBackError(response)
        }

    }

    /**
     * The optional action runs before the error result, inside the lambda handed to
     * callCheckSessionError.
     */
    internal fun toPinCodeError(response: HttpResponse, beforeCallbackAction: (() -> Unit)? = null) {
        AuthManagerNew.callCheckSessionError(response, { callbackResponse ->
            beforeCallbackAction?.invoke()
            dismissAndCallBackError(callbackResponse)
        }, meta)
    }

    /**
     * Builds the error from the response when one is given, and otherwise uses UNKNOWN.
     */
    fun dismissAndCallBackError(response: HttpResponse? = null) {
        dismissUi()

        callback.onCompleted(
            response?.let {
                return@let NcResultBuilder.buildError(meta.apiDomain, it)
            } ?: run {
                return@run NcResultBuilder.buildError(meta.apiDomain, NcError.Error.UNKNOWN)
            }
        )
    }

    fun dismissAndCallBackResult(ncResult: NcResult) {
        dismissUi()
        callback.onCompleted(ncResult)
    }

    fun dismissAndCallBackError(error: Int, message: String?) {
        dismissUi()
        callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain,error, message))
    }

    /**
     * Closes the screen that matches the current state. MergeAccount closes nothing, so results
     * from the merge chain reach the callback without a dismiss here.
     */
    private fun dismissUi() {
        when (pinCodeAction) {
            is PinCodeAction.ShowPinCode,
            is PinCodeAction.ShowPinCodeRefresh,
            is PinCodeAction.CheckPinCodeEntered,
            is PinCodeAction.ShowPinCodeProgress,
            is PinCodeAction.CheckPinCodeMerged,
            is PinCodeAction.ShowPinCodeCompleted -> {
                view?.dismissShowPinCodeUi(true)
            }

            is PinCodeAction.ShowPinCodeInput,
            is PinCodeAction.LoginPinCode -> {
                view?.dismissShowPinCodeInputUi(true)
            }

            is PinCodeAction.MergeAccount -> {

            }
        }
    }

    /**
     * The state checks live in pinCodeActionListener's implementation, not in this contract, so
     * callers should go through startPinCodeAction.
     */
    public interface PinCodeActionListener {
        fun showPinCode(options: Map<String,Any>? = null)
        fun showPinCodeRefresh()
        fun showPinCodeInput()
        fun loginPinCode(pinCodeNum: String? = null)
        fun checkPinCodeEntered()
        fun showPinCodeProgress()
        fun checkPinCodeMerged()
        fun showPinCodeCompleted()

        // Account Merge
        fun mergeAccount(
            targetGameAccountId: String?,
            currentMergeSession: String?,
            userAUserId: String?,
            userASession: String?,
            userASessionSecret: String?
        )

    }
}
