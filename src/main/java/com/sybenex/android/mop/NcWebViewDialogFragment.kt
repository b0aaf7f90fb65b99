/*
 * Shows a full-screen WebView dialog for web login, sign-up and custom pages, and turns the page's
 * navigations into SDK callbacks. `initialize` runs when `settingView` is built inside
 * `onCreateDialog`. It reads `action` and `actionCode` from the arguments and picks the first URL,
 * either from `UrlBuilder`, from a third-party auth URL, or from a caller URL that may first be
 * wrapped in an SSO URL. `BaseWebViewClient` catches every navigation: http(s) pages are reloaded
 * in place, the `ncmop` scheme goes to `NcWebViewClient.processUrl`, which fires
 * `InternalCallbackHelper` callbacks and closes, and other schemes become intents. File picks come
 * back through `onActivityResult`. Closing through `finish` sets `isFinished`, so `onDestroy` can
 * tell a deliberate close from a cancel.
 */
package com.sybenex.android.mop

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.UnsupportedSchemeException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.apigate.MultiPartClient
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.extensions.logd
import com.sybenex.android.mop.extensions.loge
import com.sybenex.android.mop.extensions.logw
import com.sybenex.android.mop.internal.EventReceiverHandler
import com.sybenex.android.mop.internal.ImageFileUploadHelper
import com.sybenex.android.mop.internal.InternalCallbackHelper
import com.sybenex.android.mop.internal.view.CloseImageView
import com.sybenex.android.mop.utils.ResourceUtils
import com.sybenex.android.mop.utils.UriBuilder
import com.android.volley.VolleyError
import org.json.JSONException
import java.net.URISyntaxException
import java.net.URLEncoder
import java.util.Locale

/**
 * Every exit path goes through `finish`, so that `onDestroy` can tell a close the code asked for
 * apart from one it did not.
 */
internal class NcWebViewDialogFragment : BaseNcDialogFragment() {

    companion object {
        private val TAG = NcWebViewDialogFragment::class.java.simpleName
        private const val EXTRA_KEY_ACTION = "extra_action"
        private const val EXTRA_KEY_ACTION_CODE = "action_code"
        /**
         * Used as the `return_url` of the login pages; `onPageFinished` looks for its URL-encoded
         * form, `ncmop%3A%2F%2Flogin_token`, to spot the login page.
         */
        private const val SCHEME_LOGIN_TOKEN = "ncmop://login_token"
        /**
         * Used both as a host matched in `processUrl` and as the name of the sign-up token query
         * parameter.
         */
        private const val LOGIN_TOKEN = "login_token"
        private const val SIGN_UP = "sign-up"
        private const val OPEN_EXTERNAL_BROWSER = "open_external_browser"
        /**
         * Prefix for callback schemes; with the package name appended it forms the per-app scheme,
         * for example `ncmopcom.example.app`.
         */
        private const val SCHEME_NC_MOP = "ncmop"

        /**
         * `initialize` reads these two keys with a default of true, and `newInstance` never puts
         * them, so fragments made by it always show the close button and honour the back key.
         */
        private const val EXTRA_KEY_SHOW_CLOSE_BTN = "extra_key_show_close_btn"
        private const val EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url"
        private const val EXTRA_KEY_CUSTOM_METADATA = "extra_key_custom_metadata"
        private const val EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required"
        private const val EXTRA_KEY_BACK_KEY_EVENT = "extra_key_back_key_event"

        /**
         * Host of the `ncmop` URI that the page's file-upload button navigates to.
         */
        private const val OPEN_FINDER = "open_finder"
        /**
         * Only the part before the slash, `image`, is compared with the page's `type` parameter.
         */
        private const val TYPE_IMAGE = "image/*"
        /**
         * The two request codes route results in `onActivityResult`: 102 feeds the WebView file
         * chooser, 101 starts the inquiry upload.
         */
        private const val REQUEST_CODE_INPUT_FILE = 102
        private const val REQUEST_INQUIRY_GALLERY = 101
        /**
         * Divisor that turns byte counts into whole megabytes for the size dialog; with integer
         * division, 5,500,000 bytes gives 5.
         */
        private const val ONE_MEGABYTE = 1048576

        /**
         * Matched against `actionCode` in `onDialogFragmentBackPressed` to choose the cancel
         * callback channel; `ACTION_CODE_UNKNOWN` instead makes `initialize` fail at once.
         */
        private const val ACTION_CODE_PLAYNC_LOGIN = 101
        private const val ACTION_CODE_SIGN_UP = 104
        private const val ACTION_CODE_VK_LOGIN = 109
        private const val ACTION_CODE_XBOX_LOGIN = 111
        private const val ACTION_CODE_PLAY_STATION_LOGIN = 110
        private const val ACTION_CODE_STEAM_LOGIN = 112
        private const val ACTION_CODE_NINTENDO_ACCOUNT_LOGIN = 114
        private const val ACTION_CODE_APPLE_LOGIN = 107
        private const val ACTION_CODE_UNKNOWN = 199

        /**
         * Packs the launch arguments; `extra_params` and `extra_key_login_type` are not set here,
         * so `initialize` falls back to no params and a lookup of the empty login-type string.
         */
        @JvmStatic
        fun newInstance(
            action: Int,
            actionCode: Int,
            url: String,
            authRequired: Boolean,
            meta: MetaData
        ): NcWebViewDialogFragment {
            val args = bundleOf().apply {
                putInt(EXTRA_KEY_ACTION, action)
                putInt(EXTRA_KEY_ACTION_CODE, actionCode)
                putString(EXTRA_KEY_CUSTOM_URL, url)
                putBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED, authRequired)
                putSerializable(EXTRA_KEY_CUSTOM_METADATA, meta)
            }

            return NcWebViewDialogFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Both views are looked up in `settingView`, and `webView` is nulled in `onDestroy`, so every
     * later use goes through `?.`.
     */
    private var webView: WebView? = null
    private var closeImageView: CloseImageView? = null
    private var filePathCallback: ValueCallback<Uri>? = null
    /**
     * Holds the pending WebView file-chooser callback between `onShowFileChooser` and
     * `onActivityResult`; it must get exactly one value and is then cleared.
     */
    private var filesPathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Keeps the `open_finder` URI from the gallery launch until `handleInquiryFileUpload` reads
     * its size, extensions and service parameters; it is cleared after the upload attempt.
     */
    private var finderUri: Uri? = null
    private var actionCode = -1
    private var backKeyEvent: Boolean = true
    private var loginType: NcLoginType? = null
    private var action = -1
    private var metaData: MetaData? = null
    private var useCutoutArea = true

    // Page load start times keyed by URL
    private val loadingStartMap = mutableMapOf<String, Long>()

    /**
     * Language and resources are set first because `settingView` inflates the layout by resource
     * name and also runs `initialize`, which can already load a URL.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        NcPlatformSdk.setLanguageCodeInternal(mContext, NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)

        // Hardware acceleration is forced on this window for the WebView content.
        dialog.window?.run {
            setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        }
        // Reading `settingView` inflates a new layout and reruns `initialize` on each access, so
        // it is read only here, once per dialog.
        dialog.setContentView(settingView)
        // Only the key-up of BACK is handled; `onDialogFragmentBackPressed` always returns true,
        // so the dialog's own cancel-on-back is consumed and the custom cancel callbacks run
        // instead.
        dialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                return@setOnKeyListener onDialogFragmentBackPressed()
            }
            return@setOnKeyListener false
        }

        return dialog
    }

    private val settingView: View
        get() {
            val layout = ResourceUtils.getLayoutInflater(mContext, "ncmop_fragment_webview", null)
            NcPlatformSdk.setLanguageCodeInternal(mContext, NcPlatformSdk.getLanguageCodeInternal())

            // The spinner does not dim the screen, so the page stays visible while it loads.
            mProgressSpinner?.setDimBehind(false)
            webView = layout.findViewById(ResourceUtils.getIdResId(activity, "webview"))

            closeImageView = layout.findViewById(ResourceUtils.getIdResId(activity, "close"))
            // The close button takes the same path as the back key, including the `backKeyEvent`
            // check and the cancel callbacks.
            closeImageView?.setClickListener(object : CloseImageView.OnCloseImageClickListener {
                override fun onClicked() {
                    onDialogFragmentBackPressed()
                }
            })

            initialize()

            return layout
        }

    /**
     * Order matters here: the metadata and action must be known before the WebView is set up and
     * the first URL is chosen. Missing arguments close the dialog at once with no callback.
     */
    private fun initialize() {
        // Check arguments
        val args = arguments
        if (args == null) {
            finish()
            return
        }

        // From TIRAMISU on, the typed `getSerializable` is used; older versions use a safe cast.
        // In both cases a missing or wrong value falls back to `MetaData.get()`.
        metaData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            args.getSerializable(EXTRA_KEY_CUSTOM_METADATA, MetaData::class.java)
        } else {
            (args.getSerializable(EXTRA_KEY_CUSTOM_METADATA) as? MetaData?)
        } ?: MetaData.get()

        action = args.getInt(EXTRA_KEY_ACTION)
        // -1 marks an absent action code; the later checks compare it only with positive
        // constants.
        actionCode = args.getInt(EXTRA_KEY_ACTION_CODE, -1)
        logd("initialize: $action, $actionCode, $metaData")

        // 99: unknown action
        if (action == 99 || actionCode == ACTION_CODE_UNKNOWN) {
            // Fails the web login with UNKNOWN before `setupWebView`, so an unknown action never
            // configures or loads the WebView.
            InternalCallbackHelper.executeCallback(
                InternalCallbackHelper.CallbackId.WEB_LOGIN, false, NcError.Error.UNKNOWN.errorCode
            )
            dismissProgress()
            finish()

            return
        }

        // The safe cast checks only that the value is a `MutableMap`; its key and value types are
        // not checked at run time, so any map passes.
        val _params = args.getSerializable("extra_params")
        val params = if (_params is Map<*, *>) {
            _params as? MutableMap<String, String>?
        } else null

        // Used only for the third-party URL path and as the fallback provider in the
        // `nc_authn_token` branch.
        loginType = NcLoginType.get(args.getString("extra_key_login_type", ""))

        // Setup WebView
        setupWebView()

        // Show CloseImageView
        val hasCloseView = args.getBoolean(EXTRA_KEY_SHOW_CLOSE_BTN, true)
        // Hidden with GONE rather than INVISIBLE, so it takes no layout space.
        closeImageView?.visibility = if (hasCloseView) View.VISIBLE else View.GONE

        backKeyEvent = args.getBoolean(EXTRA_KEY_BACK_KEY_EVENT, true)

        // Load initial URL
        when (action) {
            // PLAYNC login, Google login, NP phone, NP email
            1, 3, 7, 8 -> {
                // Inside this branch, actions 1, 7 and 8 clear `useCutoutArea`; action 3 keeps it
                // true.
                if (listOf(1, 8, 7).contains(action)) {
                    useCutoutArea = false
                }
                // `actionCode` -1 is passed on purpose, because `UrlBuilder.build` appends
                // `action_code` only when it is above zero.
                loadUrl(UrlBuilder.build(action, params, -1), false)
            }
            // Custom web URL, sign up
            50, 104 -> {
                // Only action 50 gets the extra web params appended by `loadUrl`; action 104 loads
                // the caller's URL unchanged.
                val openWebUrl = action == 50
                val customWebUrl = args.getString(EXTRA_KEY_CUSTOM_URL)
                val isAuthRequired = args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED)
                // An empty URL closes the dialog with only a log entry and no failure callback
                // here; action 50 still reports through `onDestroy`.
                if (customWebUrl.isNullOrEmpty()) {
                    logd(TAG, "The url cannot be null or empty.")
                    finish()
                    return
                }


                if (isAuthRequired){
                    // The page is loaded later, from the token response, wrapped in an SSO URL.
                    loadUrlWithSso(customWebUrl)
                } else {
                    loadUrl(customWebUrl, openWebUrl)
                }
            }
            // Third-party login
            4, 5, 6, 9, 12, 13, 14, 15 -> {
                val url = buildThirdPartyAuthWebUrl(loginType, false)
                loadUrl(url.toString(), false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Stretches the window to full screen with a transparent, undimmed background.
        dialog?.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * The WebView is torn down before `super.onDestroy`. Actions 1, 7 and 8 report a user cancel
     * only when the dialog closed without `finish`. Action 50 reports `OPEN_WEB_VIEW` success on
     * every destroy, however the dialog was closed.
     */
    override fun onDestroy() {
        logd(TAG, "onDestroy: $action")
        // Loading is stopped before the view is destroyed; nulling the field turns later client
        // callbacks that use `webView?.` into no-ops.
        webView?.run {
            stopLoading()
            removeAllViews()
            clearView()
            destroy()
        }
        webView = null
        when (action) {
            // PLAYNC login, NP phone, NP email
            1, 7, 8 -> {
                if (!isFinished) {
                    useCutoutArea = true
                    InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN)
                }
            }
            // Custom web URL
            50 -> InternalCallbackHelper.executeCallback(
                InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW,
                true
            )
        }
        super.onDestroy()
    }

    /**
     * Cache, history and form data are cleared so that each dialog starts with no leftover state.
     * `resumeTimers` applies to all WebViews in the process, so timers paused elsewhere restart
     * here. JavaScript must stay on for the `javascript:` calls in `focusEmailInput` and the
     * upload callback.
     */
    private fun setupWebView() {
        webView?.run {
            webChromeClient = NcWebChromeClient()
            webViewClient = NcWebViewClient()
            setHorizontalScrollBarEnabled(false)
            isVerticalScrollBarEnabled = true
            setVerticalScrollbarOverlay(true)
            clearCache(true)
            clearHistory()
            resumeTimers()
            clearFormData()
            settings.run {
                // The user-agent string comes from `Utils`, using this WebView.
                userAgentString = Utils.getCustomUserAgentForWebView(webView)
                logd(TAG, "Web User-Agent: $userAgentString")

                javaScriptEnabled = true
                savePassword = false
                @Suppress("DEPRECATION")
                saveFormData = false
                domStorageEnabled = true
            }
        }
    }

    /**
     * Inside `webView?.run`, the one-argument `loadUrl(webUrl)` resolves to `WebView.loadUrl`, not
     * to this two-argument method, so there is no recursion.
     */
    private fun loadUrl(url: String?, setExtraParams: Boolean) {
        var builder = UriBuilder.create().path(url)
        if (setExtraParams){
            builder.param(PlatformSdkManager.get().webExtraParams)
        }

        val webUrl = builder.toString()
        webView?.run {
            logd(TAG, "WEB LoadUrl: $webUrl")
            loadUrl(webUrl)
        }
    }

    /**
     * Starts the page-load log for an intercepted URL; `sendScvLogEnd` closes it once
     * `onPageFinished` sees the same string.
     */
    private fun sendScvLogStart(url: String) {
        val apiLogManager = ApiLogManager.get()
        val json = NcJSONObject().apply {
            put("browser", "webview")
            put("url", url)
        }
        apiLogManager.npLogStart(metaData, json)
    }

    private fun sendScvLogEnd(url: String) {
        // The log sequence comes from the metadata, or 1 when there is no metadata; the end log
        // always reports success.
        val scvLogSequenceId = metaData?.nextLogSequenceId() ?: 1

        val apiLogManager = ApiLogManager.get()
        val host = Uri.parse(url).host

        val chromeType = "webview"
        val status = true
        val json = NcJSONObject().apply {
            put("browser", chromeType)
            put("url", url)
        }
        apiLogManager.npLogEnd(scvLogSequenceId, host, url, status, json, metaData)
    }

    /**
     * The progress spinner covers the token request. On success the token is wrapped with
     * `returnUrl` into an SSO URL; a missing `authn_token` field becomes an empty string. On error
     * the caller gets an `OPEN_WEB_VIEW` failure and the dialog closes.
     */
    private fun loadUrlWithSso(returnUrl: String){
        showProgress()
        AuthManager.get().authnToken(NcEnvironment.get().playncAppId, object : BaseHttpRequest.Listener{
            override fun onResponse(response: HttpResponse) {

                dismissProgress()
                val authnToken = response.data?.optString("authn_token") ?: ""
                val url = PlatformSdkManager.get().getSsoUrl(authnToken, returnUrl)
                loadUrl(url, false)

            }

            override fun onError(response: HttpResponse) {
                InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, false, response)
                dismissProgress()
                finish()
            }

        }, metaData)

    }

    /**
     * Shared navigation handling; subclasses supply only `processUrl` for `ncmop` hosts other than
     * `close` and `alert`.
     */
    private abstract inner class BaseWebViewClient : WebViewClient() {
        /**
         * Timing and the start log are recorded for every intercepted URL, before the scheme
         * decides how it is handled.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
            logd(TAG, "WEB OverUrl: $url")

            val startTime = System.currentTimeMillis()
            val strUrl = url.toString()
            // The map key is the exact URL string, so the end log is sent only if `onPageFinished`
            // reports an identical string.
            loadingStartMap[strUrl] = startTime
            logd(TAG, "PageLoading::shouldOverrideUrlLoading: $startTime: $strUrl")

            sendScvLogStart(strUrl)

            // Null or empty schemes are kept as they are, so they match no branch and fall through
            // to `sendUrlActionIntent` with flags 0.
            val scheme = if (url.scheme.isNullOrEmpty()) url.scheme else url.scheme?.lowercase()

            if (scheme == "http" || scheme == "https") {
                val ext_browser = url.getQueryParameter("ext_browser") ?: ""
                val wvClose = url.getQueryParameter("wv_close") ?: ""
                val urlStr = url.toString()
                val final = extractObsoleteParamFromUri(urlStr)
                if ("yes" == ext_browser.lowercase()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(final))
                    getActivity()?.startActivity(intent)
                } else {
                    loadUrl(final, false)
                }
                if ("yes" == wvClose.lowercase()) {
                    finish()
                }
                return true
            } else if (scheme == "ncmop") {
                val host = url.host
                if ("close" == host) {
                    finish()
                    return true
                } else if ("alert" == host) {
                    // Shows a native alert built from the `title` and `content` query parameters,
                    // with a single confirm button.
                    val alertDialog = NcAlertDialog(getActivity() as Context)
                    alertDialog.setTitle(url.getQueryParameter("title"))
                    alertDialog.setMessage(url.getQueryParameter("content"))
                    alertDialog.setPositiveButton(getString(ResourceUtils.getStringResId(activity, "ncmop_common_confirm")), null)
                    alertDialog.show()
                    return true
                }

                processUrl(url)
                return true
            } else {
                // `intent:` URIs are parsed in intent-URI form; any other scheme is parsed with
                // flags 0 as a plain data URI.
                return if ("intent" == scheme) {
                    sendUrlActionIntent(url.toString(), Intent.URI_INTENT_SCHEME)
                } else {
                    sendUrlActionIntent(url.toString(), 0)
                }
            }
        }

        /**
         * Adding BROWSABLE and clearing the component and selector means the page cannot name a
         * target component; the intent resolves only through intent filters. If no app matches,
         * the store page of the intent's package opens; with no package, false hands the URL back
         * to the WebView.
         */
        private fun sendUrlActionIntent(url: String, flags: Int): Boolean {
            return try {
                val intent = Intent.parseUri(url, flags)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                try {
                    getActivity()?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val packageName = intent.getPackage()
                    if (packageName.isNullOrEmpty()) {
                        return false
                    }

                    Utils.showAppStore(getActivity(), packageName)
                }
                // True is returned even when `getActivity()` is null and nothing was started.
                true
            } catch (e: URISyntaxException) {
                loge(TAG, "sendUrlActionIntent: ", e)
                false
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Each page start shows the spinner and each page finish dismisses it, so redirects
            // toggle it repeatedly.
            showProgress()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            dismissProgress()

            // `remove` both reads the start time and drops the entry; a URL with no recorded start
            // yields 0 and skips the end log.
            val startTime = loadingStartMap.remove(url) ?: 0L
            if (startTime != 0L) {
                val gap = System.currentTimeMillis() - startTime
                logd(TAG, "PageLoading::onPageFinished: ${gap}ms: $url")
                url?.run { sendScvLogEnd(this) }
            }

            // PLAYNC login, NP email, NP phone
            if (action == 1 || action == 8 || action == 7) {
                // For login actions 1, 7 and 8, a finished URL that contains the encoded
                // login-token return URL is taken to be the login form, and its email field is
                // focused.
                if (url != null) {
                    try {
                        val encodedUrl = URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8")
                        if (url.contains(encodedUrl)) {
                            focusEmailInput(view)
                        }
                    } catch (e: UnsupportedSchemeException) {
                        loge(TAG, "onPageFinished: ", e)
                    }
                }
            }
        }

        /**
         * Runs a `javascript:` URL that focuses the first input whose type attribute is `email`.
         */
        private fun focusEmailInput(view: WebView?) {
            view?.loadUrl("javascript:var inputs = document.getElementsByTagName(\"input\"); for(var i = 0; i < inputs.length; i++) {if( inputs[i].getAttribute(\"type\") == \"email\") { inputs[i].focus(); break;} }")
        }

        private fun extractObsoleteParamFromUri(originalUrl: String): String {
            var final = originalUrl
            try {
                final = originalUrl
                    .replace("(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)".toRegex(), "")
                    .replace("(\\?&)".toRegex(), "\\?")
                    .trim()

                // Drop a trailing '?', e.g. http://google.com/search? -> http://google.com/search
                if (final[final.length - 1] == '?') {
                    final = final.substring(0, final.length - 1)
                }
                final = Uri.parse(final).toString()
            } catch (e: Exception) {
                loge(TAG, "extractObsoleteParamFromUri: ", e)
            }
            return final
        }

        protected abstract fun processUrl(uri: Uri)
    }

    private inner class NcWebViewClient : BaseWebViewClient() {
        /**
         * Hosts are compared case-insensitively; the first matching branch wins.
         */
        override fun processUrl(uri: Uri) {
            // Login return: an empty token closes the dialog with no callback. Only
            // `ACTION_CODE_PLAYNC_LOGIN` reports the token; for any other `actionCode`, this
            // branch does nothing more after showing progress.
            if (LOGIN_TOKEN.equals(uri.host, ignoreCase = true)) {
                val authnToken = uri.getQueryParameter("authn_token")
                val adPushEnable = uri.getQueryParameter("ad_push_enable")
                val nightPushEnable = uri.getQueryParameter("night_push_enable")
                val consentValue = uri.getQueryParameter("consent_value")

                if (authnToken.isNullOrEmpty()) {
                    finish()
                    return
                }

                showProgress()
                if (actionCode == ACTION_CODE_PLAYNC_LOGIN) {
                    // The provider code follows the action: 8 gives `NpEmail`, 7 gives `NpPhone`,
                    // and anything else gives `Plaync`.
                    val customAuthProvider =
                        if (action == 8) NcLoginType.NpEmail.code else if (action == 7) NcLoginType.NpPhone.code else NcLoginType.Plaync.code

                    savePushData(adPushEnable, nightPushEnable)
                    if (consentValue != null) {
                        // Uses the shared `UrlBuilder.addGdprPolicy` flag; the sign-up branch
                        // passes the flag from `AuthManager` instead.
                        saveConsentValue(UrlBuilder.addGdprPolicy, consentValue)
                    }
                    InternalCallbackHelper.executeCallback(
                        InternalCallbackHelper.CallbackId.PLAYNC_LOGIN,
                        true,
                        authnToken,
                        customAuthProvider
                    )

                    dismissProgress()
                    finish()
                }
            } else if (OPEN_EXTERNAL_BROWSER.equals(uri.host, ignoreCase = true)) {
                // Opens the `url` parameter outside the app; `wv_close=yes`, in any letter case,
                // also closes the dialog.
                val urlParam = uri.getQueryParameter("url")
                val flagParam = uri.getQueryParameter("wv_close")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlParam))
                startActivity(intent)
                if ("yes".equals(flagParam, ignoreCase = true)) {
                    finish()
                }
            } else if (OPEN_FINDER.equals(uri.host, ignoreCase = true)) {
                // File upload button in the web page
                finderUri = uri
                logd(TAG, "File Upload Button Scheme Uri[uri=${finderUri}]")
                // Only `type=image`, in any letter case, opens the gallery. `service_type`
                // `general` or `inquiry` uses `REQUEST_INQUIRY_GALLERY`; other service types use
                // request code 0, which `onActivityResult` ignores.
                val type = finderUri?.getQueryParameter("type")
                val serviceType = finderUri?.getQueryParameter("service_type")
                if (TYPE_IMAGE.split("/")[0].equals(type, ignoreCase = true)) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "vnd.android.cursor.dir/image"
                    )

                    var requestCode = 0
                    when (serviceType) {
                        "general", "inquiry" -> {
                            requestCode = REQUEST_INQUIRY_GALLERY
                        }
                    }

                    startActivityForResult(intent, requestCode)
                }
            } else if (SIGN_UP.equals(uri.host, ignoreCase = true)) {
                // Sign-up return, acted on only when `action` is 104. The token comes from the
                // `login_token` query parameter; an empty token reports a `NO_DATA` failure on
                // `SIGN_UP`. Push settings are saved whether or not a token is present.
                val loginToken = uri.getQueryParameter(LOGIN_TOKEN)
                val adPushEnable = uri.getQueryParameter("ad_push_enable")
                val nightPushEnable = uri.getQueryParameter("night_push_enable")
                val consentValue = uri.getQueryParameter("consent_value")
                // Sign up action
                if (action == 104) {
                    savePushData(adPushEnable, nightPushEnable)
                    if (loginToken.isNullOrEmpty()) {
                        logd(TAG, "loginToken is null or empty.")
                        InternalCallbackHelper.executeCallback(
                            InternalCallbackHelper.CallbackId.SIGN_UP, false, NcError.Error.NO_DATA.errorCode
                        )
                    } else {
                        InternalCallbackHelper.executeCallback(
                            InternalCallbackHelper.CallbackId.SIGN_UP, true, loginToken
                        )
                    }
                    if (consentValue != null) {
                        saveConsentValue(AuthManager.get().addGdprPolicy, consentValue)
                    }

                    dismissProgress()
                    finish()
                }
            } else if ("nc_authn_token".equals(uri.host, ignoreCase = true)) {
                // Return URI of the third-party login built in `buildThirdPartyAuthWebUrl`. Only
                // whether the token is empty is logged; the token itself is passed on even when
                // null.
                val token = uri.getQueryParameter("authn_token")
                logd(TAG, "uri authn_token: " + if (token.isNullOrEmpty()) "(empty)" else "(hidden)")
                val loginTypeStr = uri.getQueryParameter("auth_provider_code")
                logd(TAG, "uri loginType: $loginTypeStr")

                // Provider precedence: the `auth_provider_code` parameter first, then the login
                // type from the arguments, then `Unknown`. An unrecognised code is logged and also
                // becomes `Unknown`.
                val type = if (loginTypeStr.isNullOrEmpty()) {
                    loginType?.code ?: NcLoginType.Unknown.code
                } else {
                    val loginType = NcLoginType.get(loginTypeStr)
                    if (loginType?.code == null) {
                        loge(TAG, "Invalid loginType: $loginTypeStr")
                    }
                    loginType?.code ?: NcLoginType.Unknown.code
                }
                response(true, false, token, type)
            } else {
                // Any other host with a name is passed to `EventReceiverHandler` with id 0;
                // `wv_close=yes` then closes the dialog. A URI without a host is dropped.
                if (!uri.host.isNullOrEmpty()) {
                    EventReceiverHandler.onReceive(0, uri)
                    val wvCloseParam = uri.getQueryParameter("wv_close")
                    val flag = wvCloseParam?.lowercase(Locale.ROOT)
                    if ("yes" == flag) {
                        finish()
                    }
                }
            }
        }

        /**
         * Sends the arguments unchanged as the `WEB_LOGIN` payload, here success, a false flag,
         * the token and the provider code, and then closes the dialog.
         */
        private fun response(vararg data: Any?) {
            showProgress(false, false)
            InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, *data)
            dismissProgress()
            finish()
        }
    }

    /**
     * Each push setting is stored only when its query parameter is present; an absent one leaves
     * the stored value unchanged.
     */
    private fun savePushData(adPushEnable: String?, nightPushEnable: String?) {
        adPushEnable?.run {
            PushManager.get().setAdPushValue(this)
        }
        nightPushEnable?.run {
            PushManager.get().setNightPushValue(this)
        }
    }

    /**
     * `isFinished` must be set before `dismiss`, so that `onDestroy` sees a deliberate close and
     * skips its cancel callback.
     */
    private fun finish() {
        isFinished = true
        dismiss()
    }

    /**
     * When `backKeyEvent` is false, back is consumed and the dialog stays open. Otherwise
     * `USER_CANCELED` goes to the channel matching `actionCode`; codes not listed, such as -1,
     * send nothing here. The dialog then always closes.
     */
    private fun onDialogFragmentBackPressed(): Boolean {
        if (!backKeyEvent) {
            return true
        }

        when (actionCode) {
            ACTION_CODE_PLAYNC_LOGIN -> InternalCallbackHelper.executeCallback(
                InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, false, NcError.Error.USER_CANCELED.errorCode
            )
            ACTION_CODE_XBOX_LOGIN, ACTION_CODE_STEAM_LOGIN, ACTION_CODE_APPLE_LOGIN, ACTION_CODE_VK_LOGIN, ACTION_CODE_PLAY_STATION_LOGIN, ACTION_CODE_NINTENDO_ACCOUNT_LOGIN -> InternalCallbackHelper.executeCallback(
                InternalCallbackHelper.CallbackId.WEB_LOGIN, false, NcError.Error.USER_CANCELED.errorCode
            )
            ACTION_CODE_SIGN_UP -> {
                InternalCallbackHelper.executeCallback(
                    InternalCallbackHelper.CallbackId.SIGN_UP, false, NcError.Error.USER_CANCELED.errorCode
                )
            }
        }
        finish()
        return true
    }


    /**
     * Gallery results are not checked against `resultCode`; a null `data`, as on cancel, does
     * nothing. File-chooser results deliver one URI on success. Every other outcome sends null,
     * which ends the WebView's pending chooser, and both callbacks are cleared so each is used
     * only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_INQUIRY_GALLERY) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    handleInquiryFileUpload(uri)
                } else {
                    logw(TAG, "Request Inquiry Gallery[uri is  null]")
                    showCannotFindFileDialog()
                }
            }
        } else if (requestCode == REQUEST_CODE_INPUT_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                logd(TAG, "data: ${data.dataString}")
                val resultUri = getResultUri(data)
                if (resultUri != null) {
                    logd(TAG, "resultUri: $resultUri")
                    if (filesPathCallback != null) {
                        filesPathCallback?.onReceiveValue(arrayOf(resultUri))
                    } else {
                        showFailDialog()
                    }
                } else {
                    loge(TAG, "resultUri is null")
                    showCannotFindFileDialog()
                }
            } else {
                filesPathCallback?.onReceiveValue(null)
                filePathCallback?.onReceiveValue(null)

                if (data != null) {
                    loge(
                        TAG,
                        "result code: $resultCode, data : ${data.dataString}"
                    )
                    showCannotFindFileDialog()
                } else {
                    loge(
                        TAG,
                        "result code: $resultCode, data: null"
                    )
                }
            }

            filesPathCallback = null
            filePathCallback = null
        }
    }

    /**
     * Rebuilds the URI from the intent's data string.
     */
    private fun getResultUri(data: Intent?): Uri? {
        return if (data != null) Uri.parse(data.dataString) else null
    }

    /**
     * Upload limits come from the `open_finder` URI: `size`, `extensions`, and `upload_url` inside
     * the `service_parameter` JSON. A parse failure leaves the URL empty. Only a pre-check result
     * of 0 starts the upload; unlisted codes do nothing. `finderUri` is cleared at the end in
     * every case, and the response callbacks use only `imageFileUploadHelper`.
     */
    private fun handleInquiryFileUpload(uri: Uri) {
        val size = finderUri?.getQueryParameter("size") ?: ""
        val extensions = finderUri?.getQueryParameter("extensions") ?: ""
        val serviceParameterString = finderUri?.getQueryParameter("service_parameter")

        var uploadUrl = ""

        try {
            val serviceParameter = NcJSONObject(serviceParameterString)
            uploadUrl = serviceParameter.optString("upload_url", "")
        } catch (e: JSONException) {
            loge(TAG, "uploadUrl handleInquiryFileUpload: ", e)
        }

        val imageFileUploadHelper = ImageFileUploadHelper(uri, size, extensions, uploadUrl)
        var doNext = false
        // Result codes of the pre-upload check
        when (imageFileUploadHelper.checkBeforeImageFileUpload().toInt()) {
            -1 -> showFailDialog()
            -2,
            -3,
            -4 -> showCannotFindFileDialog()
            -5 -> showInvalidExtensionDialog(
                imageFileUploadHelper.extensions
            )
            -6 -> showSizeOverflowDialog(imageFileUploadHelper.getFileSize() / ONE_MEGABYTE)
            0 -> doNext = true
        }

        if(!doNext) return
        showProgress()

        try {
            imageFileUploadHelper.sendImageFile(object : MultiPartClient.IResponseHandler {
                override fun onResponse(response: String) {
                    dismissProgress()

                    logd(TAG, "Multipart onResponse[response=$response]")

                    try {
                        val obj = NcJSONObject(response)
                        // The `successed` field carries either `true` or an error code name, each
                        // mapped to its own dialog.
                        val successed = obj.optString("successed")
                        if (successed != null) {
                            when(successed){
                                "true" -> {
                                    // On success the raw response JSON goes back to the page
                                    // through its `setUploadedFileInfo` function, placed inside
                                    // single quotes.
                                    webView?.loadUrl("javascript:setUploadedFileInfo('$response')")
                                }
                                "INVALID_REQUEST" -> {
                                    showFailDialog(NcError.Error.INQUIRY_INVALID_REQUEST)
                                }
                                "INVALID_TOKEN" -> {
                                    showFailDialog(NcError.Error.INQUIRY_INVALID_TOKEN)
                                }
                                "INVALID_CHANNEL" -> {
                                    showFailDialog(NcError.Error.INQUIRY_INVALID_CHANNEL)
                                }
                                "EXPIRED_TOKEN" -> {
                                    showFailDialog(NcError.Error.INQUIRY_EXPIRED_TOKEN)
                                }
                                "FILESERVER_ERROR" -> {
                                    showFailDialog(NcError.Error.INQUIRY_FILESERVER_ERROR)
                                }
                                "EXCEED_FILE_SIZE" -> {
                                    showSizeOverflowDialog(imageFileUploadHelper.getFileSize() / ONE_MEGABYTE)
                                }
                                "EXCEED_MAX_UPLOAD" -> {
                                    showFailDialog(NcError.Error.INQUIRY_EXCEED_MAX_UPLOAD)
                                }
                                "INVALID_FILE_TYPE" -> {
                                    showInvalidExtensionDialog(imageFileUploadHelper.extensions)
                                }
                                 else -> showFailDialog()
                            }
                        } else {
                            showFailDialog()
                        }
                    } catch (e: JSONException) {
                        loge(TAG, "executeMultiPartRequest response JSONException", e)
                        showFailDialog()
                    }
                }

                override fun onErrorResponse(error: VolleyError) {
                    dismissProgress()
                    loge(TAG, "Volley Error: $error")
                    showFailDialog()
                }
            })
        } catch (e: Exception) {
            // An exception thrown while starting the request shows the generic failure dialog.
            loge(TAG, "executeMultiPartRequest request Exception: ", e)
            showFailDialog()
        }
        finderUri = null
    }

    /**
     * Without an argument, the message is built from the display form of the `UNKNOWN` error code.
     */
    private fun showFailDialog(errorDomain: NcError.Error = NcError.Error.UNKNOWN) {
        showAlertDialog(
            ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_server_error",
                NcError.getDisplayError(errorDomain.errorCode)
            )
        )
    }

    private fun showCannotFindFileDialog() {
        showAlertDialog(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_inquiry_cannot_find_file"))
    }

    private fun showSizeOverflowDialog(maxSizeMb: Long) {
        showAlertDialog(
            ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_exceed_file_size",
                maxSizeMb
            )
        )
    }



    private fun showInvalidExtensionDialog(extensions: String) {
        showAlertDialog(
            ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_invalid_file_type",
                extensions
            )
        )
    }

    /**
     * Logs every message at error level. A null activity makes the `Context` cast throw, and that
     * exception, like any other from the builder, is caught and logged.
     */
    private fun showAlertDialog(message: String) {
        loge(TAG, "showAlertDialog: $message")
        try {
            val builder = AlertDialog.Builder(activity as Context)
            builder.setTitle(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice"))
            builder.setMessage(message)
            builder.setPositiveButton(
                ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_common_confirm"
                )
            ) { dialogInterface, i -> dialogInterface.dismiss() }
            builder.show()
        } catch (e: Exception) {
            loge(TAG, "showAlertDialog Exception: ", e)
        }
    }

    /**
     * Stores the consent only when `addGdprPolicy` is true and at least one pair was parsed. A
     * missing GDPR entry is stored as `UNKNOWN`. `UrlBuilder.addGdprPolicy` is then cleared, even
     * when the flag passed in came from `AuthManager`.
     */
    private fun saveConsentValue(addGdprPolicy: Boolean, value: String) {
        val parsed = consentValueToMap(value)
        if (addGdprPolicy && parsed.isNotEmpty()) {
            try {
                val consentValue = parsed[NcPolicyType.GDPR.type]
                NcPreference.putGdprConsentMode(consentValue ?: NcPolicyConsentValue.UNKNOWN.status)
                UrlBuilder.addGdprPolicy = false
            } catch (e: Exception) {
                loge(TAG, "saveConsentValue: ", e)
            }
        }
    }

    /**
     * Parses comma-separated `key_value` pairs; for example, `a_1,b_0` maps `a` and `b` to the
     * statuses of 1 and 0. Pairs with no underscore or more than one are skipped. A non-numeric
     * value makes `toInt` throw, and `saveConsentValue` calls this outside its try.
     */
    private fun consentValueToMap(value: String): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        value.split(",").forEach {
            val keyValue = it.split("_")
            if (keyValue.size == 2) {
                map[keyValue[0]] =
                    NcPolicyConsentValue.toPolicyConsentValue(keyValue[1].toInt()).status
            }
        }

        return map
    }

    private fun buildThirdPartyAuthWebUrl(paramLoginType: NcLoginType?, useUniqueScheme: Boolean): UriBuilder {
        val loginType = paramLoginType ?: NcLoginType.Unknown
        val authWebUrl = NcEnvironment.get().thirdpartyAuthWebUrl
        val scheme = if (useUniqueScheme) "$SCHEME_NC_MOP${NcPlatformSdk.getApplicationContext().packageName}" else SCHEME_NC_MOP
        var callbackUri = "$scheme://nc_authn_token"
        try {
            callbackUri = URLEncoder.encode(callbackUri, "UTF-8")
        } catch (e: UnsupportedSchemeException) {
            loge(TAG, "buildThirdPartyAuthWebUrl: ", e)
        }
        val path = "$authWebUrl/${loginType.code}/login/authntoken"
        val builder = UriBuilder.create()
        builder.path(path)
        builder.param("return_uri", callbackUri)
        builder.param("app_id", NcPlatformSdk.getAppId())

        when (loginType) {
            NcLoginType.Ncj, NcLoginType.Nct -> {
                builder.param("custom_scheme", getCustomScheme())
                builder.param("callback_type", "callback_available")
            }
            NcLoginType.PlayStation -> {
                if (TextUtils.isEmpty(NcEnvironment.get().playstationNetworkEnvironment)) {
                    return builder
                }
                try {
                   builder.param("custom_params",
                       URLEncoder.encode(
                           "env=" + NcEnvironment.get().playstationNetworkEnvironment,
                           "UTF-8"
                       ))
                } catch (e: UnsupportedSchemeException) {
                    loge(TAG, "You could not encode PlayStationNetworkEnvironment.", e)
                }
            }
            else -> {}
        }

        return builder
    }

    /**
     * Same form as the unique scheme above: the prefix joined directly to the package name, with
     * no separator.
     */
    private fun getCustomScheme(): String {
        return SCHEME_NC_MOP + NcPlatformSdk.getApplicationContext().packageName
    }

    private inner class NcWebChromeClient : WebChromeClient() {
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        /**
         * Any earlier pending callback receives null first, so that its chooser completes.
         * `fileChooserParams` is ignored and the image chooser always opens; returning true tells
         * the WebView the callback will be answered later.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            logd(TAG, "onShowFileChooser (API Version: ${Build.VERSION.SDK_INT})")

            this@NcWebViewDialogFragment.filesPathCallback?.onReceiveValue(null)
            this@NcWebViewDialogFragment.filesPathCallback = filePathCallback

            imageChooser()

            return true
        }

        /**
         * Wraps a GET_CONTENT request for openable images in a system chooser; the result comes
         * back to `onActivityResult` as `REQUEST_CODE_INPUT_FILE`.
         */
        private fun imageChooser() {
            val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
            getContentIntent.type = "image/*"

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")

            this@NcWebViewDialogFragment.startActivityForResult(chooserIntent, REQUEST_CODE_INPUT_FILE)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
        }

        /**
         * A show request while a custom view is already present hides that view instead of
         * stacking a second one. The new view fills the activity's decor view (-1 is
         * `MATCH_PARENT`), and the system UI switches to full-screen mode.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            super.onShowCustomView(view, callback)
            if (customView != null) {
                onHideCustomView()
                return
            }

            val activity = getActivity() ?: return

            customView = view
            customViewCallback = callback
            val rootParent = activity.window.decorView
            if (rootParent is FrameLayout) {
                rootParent.addView(customView, FrameLayout.LayoutParams(-1, -1))
            }
            Utils.setSystemUI(activity.window, true)
        }

        /**
         * Removes the custom view, restores the system UI to the configured immersive setting,
         * then tells the WebView through the stored callback that the view is gone.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            val activity = getActivity() ?: return

            val rootParent = activity.window.decorView
            if (rootParent is FrameLayout) {
                rootParent.removeView(customView)
            }
            customView = null
            Utils.setSystemUI(activity.window, NcEnvironment.get().isImmersiveModeEnabled)
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

    }

    /**
     * `addGdprPolicy` is shared state for the whole process; the login-token branch passes it to
     * `saveConsentValue`, which clears it once consent is stored.
     */
    object UrlBuilder {
        var addGdprPolicy = false
        /**
         * Actions 1, 7 and 8, 2 and 3 each pick a base URL; `params` is then appended, and
         * `action_code` is added only when `actionCode` is above zero.
         */
        fun build(action: Int, params: MutableMap<String, String>?, actionCode: Int): String {
            var url: String? = null
            when (action) {
                // PLAYNC login, NP phone, NP email
                1, 7, 8 -> {
                    // The action number itself is passed as the `actionCode` argument;
                    // `buildPlayncLoginUrl` checks it for 7 and 8.
                    url = buildPlayncLoginUrl("/nclogin/signin", action)
                }
                // Facebook login
                2 -> {
                    url = buildLoginUrl("/login/facebook/signin")
                }
                // Google login
                3 -> {
                    url = buildLoginUrl("/login/google/signin")
                }
            }

            var loginUrl = Utils.addParameterToUrl(url, params)
            loginUrl = if (actionCode > 0) Utils.addParameterToUrl(
                loginUrl,
                mutableMapOf("action_code" to actionCode.toString())
            ) else loginUrl
            return loginUrl
        }

        private fun buildPlayncLoginUrl(path: String, actionCode: Int): String {
            val loginWebUrl = NcEnvironment.get().loginWebUrl
            val url = try {
                URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8")
            } catch (e: UnsupportedSchemeException) {
                loge(TAG, "buildPlayncLoginUrl: ", e)
                null
            }

            val baseUrl = loginWebUrl + path
            val builder = UriBuilder.create()
                .path(baseUrl)

            if (actionCode == 7) {
                builder.param("login_type", "np_phone")
            } else if (actionCode == 8) {
                builder.param("login_type", "np_email")
            }

            builder.param("app_id", NcPlatformSdk.getAppIdInternal())
            builder.param("target_app_id", NcPlatformSdk.getAppIdInternal())
            builder.param("return_url", url)
            builder.param("hide_external_login_button", "true")
            builder.param(PlatformSdkManager.get().getWebExtraParams())

            val fullUrl = builder.toString()
            logd(TAG, "requestUrl: $fullUrl")
            return fullUrl
        }

        /**
         * The query is built by hand: the app ids are appended unencoded and only `return_url` is
         * URL-encoded, giving
         * `<loginWebUrl><path>?app_id=X&target_app_id=X&return_url=ncmop%3A%2F%2Flogin_token`.
         */
        private fun buildLoginUrl(path: String): String {
            val loginWebUrl = NcEnvironment.get().loginWebUrl
            val builder = StringBuilder()
            builder.append(loginWebUrl)
            builder.append(path)
            try {
                builder.append("?")
                builder.append("app_id=").append(NcPlatformSdk.getAppIdInternal()).append("&")
                builder.append("target_app_id=").append(NcPlatformSdk.getAppIdInternal()).append("&")
                builder.append("return_url=")
                    .append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"))
            } catch (e: UnsupportedSchemeException) {
                builder.loge(TAG, "buildLoginUrl: ", e)
            }
            return builder.toString()
        }
    }

}
