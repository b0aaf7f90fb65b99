/*
 * Handles account linking, unlinking, merging and switching for the signed-in session, and reports
 * each outcome once through the caller's NcCallback. The merge calls share two fields:
 * showPinCodeInputForAccountMerging sets up showPinCodeDataAfterInputCompleted and the presenter's
 * listener fills it, mergeAccount then reads it, and its completion clears both fields. So the
 * input call is expected to run before mergeAccount. Linking sends Google through the auth
 * module's logout-then-login calls and every other supported provider through a web login, whose
 * result comes back through an InternalCallback registered under WEB_LOGIN. Both paths end in
 * postAccountMyExternalAccount. showStoredSessionsForLogin keeps one stored-sessions dialog in a
 * field, and the login listener registered at init dismisses it on login.
 */
package com.sybenex.android.mop

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64

import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.apigate.requests.AuthRequest
import com.sybenex.android.mop.extensions.logd
import com.sybenex.android.mop.extensions.loge
import com.sybenex.android.mop.internal.InternalCallback
import com.sybenex.android.mop.internal.InternalCallbackHelper
import com.sybenex.android.mop.ui.auth.ShowPinCodeForAccountMergingActivity
import com.sybenex.android.mop.ui.auth.presenter.ShowPinCodeForAccountMergingPresenter
import com.sybenex.android.mop.utils.JsonUtils
import com.sybenex.android.mop.utils.LogUtils
import com.sybenex.android.mop.utils.NcResultBuilder

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton object, so the presenter, the pin data and the dialog fields are shared by every
 * caller and a new flow overwrites the previous one's state.
 */
object AuthManagerNew : BaseManager(), BaseManager.OnLoginStateChangeListener {

    private const val KEY_LOGIN_TYPE = "login_type"

    internal const val TAG = "AuthManagerNew"

    /**
     * Holds at most one dialog. showStoredSessionsForLogin reuses it while it is set, and
     * dismissShowStoredSessionsDialog nulls it.
     */
    private var showStoredSessionsDialog : NcSimpleLoginDialogFragment? = null

    /**
     * The presenter of the flow in progress. Each flow's completion lambda sets this back to null
     * before forwarding the result.
     */
    internal var showPinCodeForAccountMergingPresenter : ShowPinCodeForAccountMergingPresenter? = null

    data class ShowPinCodeDataAfterInputCompleted(
        var currentMergeSession: String? = null,
        var userAUserId: String? = null,
        var userASession: String? = null,
        var userASessionSecret: String? = null,
    )

    /**
     * Null until showPinCodeInputForAccountMerging runs. mergeAccount's completion sets it back to
     * null.
     */
    internal var showPinCodeDataAfterInputCompleted : ShowPinCodeDataAfterInputCompleted? = null

    init {
        // Registers under TAG so that onLoggedIn is called on login.
        addLoginListener(TAG, this)
    }

    @JvmStatic
    fun showPinCodeForAccountMerging(
        activity: Activity,
        options: Map<String, Any>?,
        callback: NcCallback,
        meta: MetaData,
    ) {
        // A second call while a flow is open replaces this reference. The completion clears it
        // first, so the field is null by the time the caller sees the result.
        showPinCodeForAccountMergingPresenter = ShowPinCodeForAccountMergingPresenter(options, meta) {
            showPinCodeForAccountMergingPresenter = null
            callback.onCompleted(it)
        }

        showPinCodeForAccountMergingPresenter?.pinCodeAction = ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction.ShowPinCode

        ShowPinCodeForAccountMergingActivity.open(activity)
    }

    @JvmStatic
    fun showPinCodeInputForAccountMerging(
        activity: Activity,
        options: Map<String, Any>?,
        callback: NcCallback,
        meta: MetaData,
    ) {
        // Set to four empty strings rather than left null, so the listener's let below has an
        // object to fill. If the input never completes, mergeAccount sends these empty strings.
        showPinCodeDataAfterInputCompleted = ShowPinCodeDataAfterInputCompleted("", "", "", "")

        showPinCodeForAccountMergingPresenter = ShowPinCodeForAccountMergingPresenter(options, meta) {
            showPinCodeForAccountMergingPresenter = null
            callback.onCompleted(it)
        }

        showPinCodeForAccountMergingPresenter?.pinCodeAction = ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction.ShowPinCodeInput
        // Copies the four values reported on pin input into the shared holder, where mergeAccount
        // later reads them.
        showPinCodeForAccountMergingPresenter?.pinCodeInputCompletedListener = { currentMergeSession, userAUserId, userASession, userASessionSecret ->
            showPinCodeDataAfterInputCompleted?.let {
                it.currentMergeSession = currentMergeSession
                it.userAUserId = userAUserId
                it.userASession = userASession
                it.userASessionSecret = userASessionSecret
            }
        }

        ShowPinCodeForAccountMergingActivity.open(activity)
    }

    @JvmStatic
    fun mergeAccount(targetGameAccountId: String, callback: NcCallback, meta: MetaData) {
        // No options are passed, and no activity is opened here. The completion clears both the
        // presenter and the pin data, so a later merge needs a fresh pin input.
        val presenter = ShowPinCodeForAccountMergingPresenter(null, meta) {
            showPinCodeForAccountMergingPresenter = null
            showPinCodeDataAfterInputCompleted = null

            callback.onCompleted(it)
        }

        presenter.pinCodeAction = ShowPinCodeForAccountMergingPresenter.Companion.PinCodeAction.MergeAccount
        // Stored before the merge is issued, so a completion that comes at once clears it.
        showPinCodeForAccountMergingPresenter = presenter
        // Each of the four stored values falls back to an empty string when the holder or the
        // field is null, for example when no pin input ran first.
        presenter.pinCodeActionListener.mergeAccount(
            targetGameAccountId,
                        showPinCodeDataAfterInputCompleted?.currentMergeSession ?: "",
                        showPinCodeDataAfterInputCompleted?.userAUserId ?: "",
                        showPinCodeDataAfterInputCompleted?.userASession ?: "",
                        showPinCodeDataAfterInputCompleted?.userASessionSecret ?: ""
        )
    }

    @JvmStatic
    fun loginByTransferAccountSession(callback: NcCallback, meta: MetaData) {
        // Without a stored session, the caller gets the result of logoutInternalWithCallback
        // instead.
        val session = NcPreference.getSession()
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        val createdSessionInfo = AuthManager.get().createdSessionInfo
        // createdSessionInfo is cleared at the end of a successful run, so a second call without a
        // newly created session ends here with SESSION_NOT_CREATED.
        if (createdSessionInfo == null) {
            callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.SESSION_NOT_CREATED))
            return
        }

        // The outgoing account is dropped from the stored user list, along with its guest token
        // when it was a guest login, before logoutInternal runs.
        NcPreference.removeUser(NcPreference.getUserId())

        if (NcLoginType.get(NcPreference.getLoginType()) === NcLoginType.Guest) {
            NcPreference.removeGuestToken()
        }

        logoutInternal()

        // The success payload is taken from createdSessionInfo: its game_account_id, user_name and
        // login_name, each an empty string when absent because optString is used.
        val loginInfo = NcJSONObject()
            .put("game_account_id", createdSessionInfo.optString("game_account_id"))
            .put("user_name", createdSessionInfo.optString("user_name"))
            .put("login_name", createdSessionInfo.optString("login_name"))

        // Logs in with the new session info under the login type saved for the transfer.
        loginInternal(NcPreference.getTempTransferAccountLoginType(), createdSessionInfo)

        AuthManager.get().createdSessionInfo = null

        callback.onCompleted(NcResultBuilder.buildSuccess(loginInfo))
    }

    /**
     * Public wrappers that expose inherited and NcPreference operations to callers outside this
     * object, with no extra logic.
     */
    fun callLogoutInternalWithCallback(domain: Int, callback: NcCallback) {
        logoutInternalWithCallback(domain, callback)
    }

    fun callCheckSessionError(response: HttpResponse, checkSessionCallback: CheckSessionCallback?, meta: MetaData?) {
        checkSessionError(response, checkSessionCallback, meta)
    }

    fun setLanguageCodeInternal(languageCode: String) {
        NcPlatformSdk.setLanguageCodeInternal(languageCode)
    }

    fun getSession(): String? {
        return NcPreference.getSession()
    }

    fun putSession(value: String?) {
        NcPreference.putSession(value)
    }

    fun putSessionSecret(value: String?) {
        NcPreference.putSessionSecret(value)
    }

    @JvmStatic
    fun linkExternalAccount(activity: Activity, paramLoginType: String, callback: NcCallback, meta: MetaData) {
        val session = NcPreference.getSession()
        val loginType: NcLoginType? = NcLoginType.get(paramLoginType)

        // An empty session or an unrecognized login type string is handled as logged out rather
        // than as a parameter error.
        if (TextUtils.isEmpty(session) || loginType == null) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }

        when (loginType) {
            NcLoginType.Google -> {

                // The Google module must be registered under MODULE_GOOGLE_AUTH. The !! throws
                // NullPointerException when the lookup returns null.
                val mopGoogleAuth = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)

                // Two calls into the Google auth module: MODULE_GOOGLE_AUTH_LOGOUT first, then MODULE_GOOGLE_AUTH_LOGIN_GOOGLE to obtain the ID token
                mopGoogleAuth!!.callback(Constants.MODULE_GOOGLE_AUTH_LOGOUT, activity, NcCallback { result : NcResult ->

                    mopGoogleAuth.callback(Constants.MODULE_GOOGLE_AUTH_LOGIN_GOOGLE, activity, NcCallback { result : NcResult ->
                        if (result.hasError()) {
                            loge(TAG, "linkExternalAccount/loginGoogle - Error : " + result.error)
                            setCallbackBuildError(meta.apiDomain, result, callback)
                        } else {
                            val data = result.data
                            logd(TAG, "linkExternalAccount/loginGoogle - Success.")
                            try {
                                // getString throws JSONException when google_id_token is missing,
                                // which the catch below reports as INVALID_JSON_DATA.
                                val googleIdToken = data.getString("google_id_token")
                                // The token is wrapped and Base64-encoded without line breaks. For
                                // example, token abc becomes "id_token=abc", whose 12 UTF-8 bytes
                                // encode to the 16 characters aWRfdG9rZW49YWJj.
                                val googleIdToken_authn = "id_token=$googleIdToken"
                                var data64 : ByteArray = googleIdToken_authn.toByteArray(Charsets.UTF_8)
                                val authnToken = Base64.encodeToString(data64, Base64.NO_WRAP)

                                val loginType = NcLoginType.Google.getCode()
                                val appId = NcPlatformSdk.getAppIdInternal()
                                // Uses the session read at the start of linkExternalAccount, not
                                // one read again after the Google sign-in.
                                AuthRequest.postAccountMyExternalAccount(session, loginType, authnToken, appId, object : BaseHttpRequest.Listener {
                                    override fun onResponse(response: HttpResponse) {
                                        val loginInfo = NcJSONObject()
                                            .put(KEY_LOGIN_TYPE, NcLoginType.Google.code)

                                        callback.onCompleted(NcResultBuilder.buildSuccess(loginInfo))
                                    }

                                    override fun onError(response: HttpResponse) {
                                        // Server errors go through checkSessionError first. The
                                        // caller receives the response that checkSessionError
                                        // hands back.
                                        checkSessionError(response, object : CheckSessionCallback {
                                            override fun onCompleted(errRes: HttpResponse) {
                                                callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errRes))
                                            }
                                        }, meta)
                                    }
                                }).execute(meta)
                            } catch (e: JSONException) {
                                e.printStackTrace()

                                callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_JSON_DATA))
                            }
                        }

                    }, 1, meta)
                }, meta)
            }
            // These providers, including PlayStation, XBox and Steam on the next lines, all take
            // the web login path. The type decides the action values there.
            NcLoginType.Nintendo, NcLoginType.Twitter, NcLoginType.Line, NcLoginType.Appleid, NcLoginType.Facebook, NcLoginType.Vk -> loginThirdPartyAuthWebForLink(activity, session, loginType, callback, meta)
            NcLoginType.PlayStation -> loginThirdPartyAuthWebForLink(activity, session, loginType, callback, meta)
            NcLoginType.XBox -> loginThirdPartyAuthWebForLink(activity, session, loginType, callback, meta)
            NcLoginType.Steam -> loginThirdPartyAuthWebForLink(activity, session, loginType, callback, meta)
            // Types that cannot be linked are rejected with INVALID_PARAMETER and no request is
            // made. The when lists every type explicitly, with no else branch.
            NcLoginType.Plaync, NcLoginType.NpPhone, NcLoginType.NpAccount, NcLoginType.NpEmail, NcLoginType.Beanfun, NcLoginType.Guest, NcLoginType.Np, NcLoginType.Ncj, NcLoginType.Nct, NcLoginType.Unknown -> callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_PARAMETER))
        }
    }

    @JvmStatic
    fun unlinkExternalAccount(paramLoginType: String, callback: NcCallback, meta: MetaData) {
        val session = NcPreference.getSession()
        val loginType: NcLoginType? = NcLoginType.get(paramLoginType)

        // Same guard as linkExternalAccount: a missing session or an unknown type is handled as
        // logged out.
        if (TextUtils.isEmpty(session) || loginType == null) {
            logoutInternalWithCallback(meta.apiDomain, callback)
            return
        }
        AuthRequest.deleteAccountMyExternalAccount(session, loginType.getCode(), object : BaseHttpRequest.Listener {
            override fun onResponse(response: HttpResponse) {
                // On success the payload carries only the login type code that was unlinked.
                val loginInfo = NcJSONObject().put(KEY_LOGIN_TYPE, loginType.getCode())

                callback.onCompleted(NcResultBuilder.buildSuccess(loginInfo))
            }

            override fun onError(response: HttpResponse) {
                checkSessionError(response, object : CheckSessionCallback {
                    override fun onCompleted(errRes: HttpResponse) {
                        callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errRes))
                    }
                }, meta)
            }
        }).execute(meta)
    }

    @JvmStatic
    fun showStoredSessionsForLogin(
        activity: Activity,
        cancelable: Boolean,
        callback: NcCallback,
        meta: MetaData,
    ) {
        // Custom params are reset before the session check. The verifySession result itself is not
        // read in the lambda; only userListSize decides the branch.
        AuthManager.get().initCustomParams()

        AuthManager.get().verifySession({ verifySessionResult ->
            if (userListSize < 1) {
                callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.EMPTY_STORED_SESSIONS))
                dismissShowStoredSessionsDialog()
            } else {
                resetPushData()

                // Reuses the dialog if one is still held. The listener is replaced on every call,
                // so only the latest caller's callback receives events.
                showStoredSessionsDialog = showStoredSessionsDialog ?: NcSimpleLoginDialogFragment.newInstance(null, meta, cancelable)
                showStoredSessionsDialog?.setOnEventListener(object : NcSimpleLoginDialogFragment.OnEventListener {
                    override fun onAddAccountButton() {
                        callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.NEED_ANOTHER_LOGIN))
                        dismissShowStoredSessionsDialog()
                    }

                    override fun onClose() {
                        showStoredSessionsDialog?.let {
                            // Closing reports USER_CANCELED only when the dialog says it was
                            // cancelled. Otherwise it is dismissed without a callback from this
                            // handler.
                            if (it.isCancelled()) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.USER_CANCELED))
                            }
                        }

                        dismissShowStoredSessionsDialog()
                    }

                    override fun onCallbackComplete(result: NcResult?) {
                        if (result?.isSucceed == true) {
                            val loginResult = NcJSONObject()
                            val userId = result.data.optString("user_id")

                            // The environment decides which id key the caller gets. user_id is
                            // still used below to find custom params even when only
                            // game_account_id is returned.
                            if (NcEnvironment.get().isBasedOnUserId) {
                                loginResult.put("user_id", userId)
                            } else {
                                loginResult.put("game_account_id", result.data.optString("game_account_id"))
                            }

                            loginResult.put("login_name", result.data.optString("login_name"))
                            loginResult.put("user_name", result.data.optString("user_name"))

                            val loginCustomParams = getLoginCustomParams(userId)
                            if (loginCustomParams != null && loginCustomParams.length() > 0) {
                                // Stored custom params are merged in after the fixed keys. For
                                // example, stored {"user_name":"x"} would overwrite the user_name
                                // put just above.
                                for ((key, value) in JsonUtils.jsonToMap(loginCustomParams)) {
                                    loginResult.put(key, value)
                                }
                            }

                            callback.onCompleted(NcResultBuilder.buildSuccess(loginResult))
                        } else {
                            setCallbackBuildError(meta.apiDomain, result, callback)
                        }

                        dismissShowStoredSessionsDialog()
                    }
                })

                val fragmentManager = activity.fragmentManager

                if (fragmentManager != null) {
                    // The return after the add is reached only when the dialog was added. When the
                    // dialog is already added, or the fragment manager is null, execution reaches
                    // the error log below instead.
                    if (!(showStoredSessionsDialog?.isAdded ?: false)) {
                        fragmentManager
                            .beginTransaction()
                            .add(showStoredSessionsDialog, "nc_simple_login_dialog_fragment_key")
                            .commitAllowingStateLoss()

                        return@verifySession
                    }
                }

                LogUtils.e(TAG, "SimpleLoginDialogFragment is already added.")
            }
        }, meta)
    }

    /**
     * Linear scan of the stored users. It returns the first user whose user_id matches, and null
     * when none match or that user has no login_custom_params object.
     */
    private fun getLoginCustomParams(userId: String): JSONObject? {
        val userList = NcPreference.getUserList()

        for (i in userList.indices) {
            val user = userList[i]

            if (TextUtils.equals(userId, user.optString("user_id"))) {
                return user.optJSONObject("login_custom_params")
            }
        }

        return null
    }

    /**
     * Clears stored ad and night push values, each only when one is present, before a stored
     * session is chosen.
     */
    private fun resetPushData() {
        if (PushManager.get().getAdPushValue() != null) {
            PushManager.get().removeAdPushValue()
        }

        if (PushManager.get().getNightPushValue() != null) {
            PushManager.get().removeNightPushValue()
        }
    }

    private fun dismissShowStoredSessionsDialog() {
        // Dismissal allows state loss, so it can run after the activity has saved its state.
        // Nulling the field makes the next call build a new dialog.
        showStoredSessionsDialog?.let {
            it.dismissAllowingStateLoss()
            showStoredSessionsDialog = null
        }
    }

    private fun loginThirdPartyAuthWebForLink(activity: Activity, session: String, loginType: NcLoginType, callback: NcCallback, meta: MetaData) {
        // Without a third-party auth URL the flow stops with NOT_SET_SERVER_URL, before any
        // cookies are cleared or callbacks registered.
        if (isEmptyThirdPartyAuthWebUrl) {
            responseLoginUrlError(meta.apiDomain, callback)
            return
        }

        // Cookies are cleared, and the caller plus the WEB_LOGIN listener are registered before
        // the web UI starts, so the result has somewhere to go.
        Utils.removeAllCookies()
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback)
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, object : InternalCallback {
            // Expected arguments are a Boolean success flag first, then an Int error code on
            // failure, or a login token string at index 2 on success. Missing elements give
            // INVALID_RESPONSE_DATA.
            override fun callback(vararg objects: Any?): Any? {
                if (objects.isEmpty()) {
                    sendErrorCallback(meta.apiDomain, NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA), callback)
                    return null
                }

                val result = objects[0] as Boolean

                logd(TAG, "loginThirdPartyAuthWeb - result : $result")
                if (!result) {
                    if (objects.size < 2) {
                        sendErrorCallback(meta.apiDomain, NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA), callback)
                        return null
                    }

                    val error = objects[1] as Int

                    // On failure, a running login status is stopped and its spinner dismissed, if
                    // any, before the mapped error is returned.
                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false)
                        if (NcLoginDialogFragment.ShowLoginStatus.progressSpinner != null) {
                            NcLoginDialogFragment.ShowLoginStatus.progressSpinner.dismiss()
                        }
                    }

                    callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, NcError.Error.getError(error)))
                    return null
                } else if (objects.size < 3) {
                    sendErrorCallback(meta.apiDomain, NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA), callback)
                    return null
                } else {
                    // A non-string third element becomes an empty string and is rejected by the
                    // next check.
                    val loginToken = objects[2] as? String ?: ""

                    if (TextUtils.isEmpty(loginToken)) {
                        sendErrorCallback(meta.apiDomain, NcResultBuilder.buildError(meta.apiDomain, NcError.Error.INVALID_RESPONSE_DATA), callback)
                        return null
                    } else {
                        logd(TAG, "loginThirdPartyAuthWebForLink/loginType: $loginType")
                        // This shadows the NcLoginType parameter with its string code, which is
                        // both sent to the server and returned as login_type.
                        val loginType = loginType.getCode()
                        val appId = NcPlatformSdk.getAppIdInternal()
                        AuthRequest.postAccountMyExternalAccount(session, loginType, loginToken, appId, object : BaseHttpRequest.Listener {
                            override fun onResponse(response: HttpResponse) {
                                val loginInfo = NcJSONObject()
                                                        .put(KEY_LOGIN_TYPE, loginType)

                                callback.onCompleted(NcResultBuilder.buildSuccess(loginInfo))
                            }

                            override fun onError(response: HttpResponse) {
                                checkSessionError(response, object : CheckSessionCallback {
                                    override fun onCompleted(errRes: HttpResponse) {
                                        callback.onCompleted(NcResultBuilder.buildError(meta.apiDomain, errRes))
                                    }
                                }, meta)
                            }
                        }).execute(meta)
                    }
                }

                return null
            }
        })

        val webAuthLoginAction: Int
        val webAuthLoginActionCode: Int

        // Maps each provider to a web action and action code. Unlisted types fall back to action
        // 99 with ACTION_CODE_UNKNOWN, which goes to the custom tab path.
        when (loginType) {
            // For example, Vk maps to action 9 with ACTION_CODE_VK_LOGIN and opens the web view,
            // while Twitter maps to action 4 with ACTION_CODE_UNKNOWN and opens the custom tab.
            NcLoginType.Twitter -> {
                webAuthLoginAction = 4
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
            NcLoginType.Appleid -> {
                webAuthLoginAction = 6
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_APPLE_LOGIN
            }
            NcLoginType.PlayStation -> {
                webAuthLoginAction = 12
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
            NcLoginType.XBox -> {
                webAuthLoginAction = 13
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_XBOX_LOGIN
            }
            NcLoginType.Steam -> {
                webAuthLoginAction = 14
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_STEAM_LOGIN
            }
            NcLoginType.Nintendo -> {
                webAuthLoginAction = 15
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
            NcLoginType.Line -> {
                webAuthLoginAction = 5
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
            NcLoginType.Facebook -> {
                webAuthLoginAction = 2
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
            NcLoginType.Vk -> {
                webAuthLoginAction = 9
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_VK_LOGIN
            }
            else -> {
                webAuthLoginAction = 99
                webAuthLoginActionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN
            }
        }

        // ACTION_CODE_UNKNOWN opens the login page in a custom tab instead of the web view
        if (webAuthLoginActionCode == NcWebViewFragment.ACTION_CODE_UNKNOWN) {
            startCustomTabLoginWeb(activity, webAuthLoginAction, loginType.getCode())
        } else {
            startLoginWeb(activity, webAuthLoginAction, webAuthLoginActionCode, loginType.getCode())
        }
    }

    /**
     * The custom tab is started single-top and is marked as a transfer through
     * extra_key_is_transfer. The login type is added only when it is non-empty.
     */
    private fun startCustomTabLoginWeb(activity: Activity, action: Int, loginType: String) {
        val args = Bundle()

        args.putInt("extra_action", action)

        if (!TextUtils.isEmpty(loginType)) {
            args.putString("extra_key_login_type", loginType)
        }

        args.putBoolean("extra_key_is_transfer", true)

        Utils.startNcSingleTopActivity(activity, NcCustomTabFragment::class.java, args)
    }

    /**
     * Unlike the custom tab path, this passes the action code and sets no transfer flag.
     */
    private fun startLoginWeb(activity: Activity, action: Int, actionCode: Int, loginType: String) {
        val args = Bundle()

        args.putInt("extra_action", action)
        args.putInt("action_code", actionCode)

        if (!TextUtils.isEmpty(loginType)) {
            args.putString("extra_key_login_type", loginType)
        }

        Utils.startNcActivity(activity, NcWebViewFragment::class.java, args)
    }

    /**
     * Read from the environment on each access, so a URL set later is seen by the next link
     * attempt.
     */
    private val isEmptyThirdPartyAuthWebUrl: Boolean
        get() {
            val env = NcEnvironment.get()
            return TextUtils.isEmpty(env.thirdpartyAuthWebUrl)
        }

    private fun responseLoginUrlError(domain: Int, callback: NcCallback) {
        val errorMessage = "Third party login web url is not set."
        loge(TAG, errorMessage)

        sendErrorCallback(domain, NcResultBuilder.buildError(domain, NcError.Error.NOT_SET_SERVER_URL, errorMessage), callback)
    }

    /**
     * Public entry point to the inherited error reporting, used by the web login listener and by
     * responseLoginUrlError.
     */
    fun sendErrorCallback(domain: Int, result: NcResult, callback: NcCallback) {
        setCallbackBuildError(domain, result, callback)
    }

    override fun onLoggedIn() {
        // A completed login closes any stored-sessions dialog left open, without invoking its
        // listener's callback.
        dismissShowStoredSessionsDialog()
    }

    override fun onLoggedOut() {

    }
}
