/*
 * Hosts a WebView in a fragment that opens a start page chosen by the "extra_action" argument,
 * then watches navigations for custom-scheme links that report login tokens, sign-up results,
 * file-picker requests and close or alert commands back to the SDK. onCreateView finds the views
 * and calls initialize, which reads the arguments, configures the WebView and picks the start URL.
 * The nested clients route each URL offered to shouldOverrideUrlLoading, and results leave through
 * InternalCallbackHelper callbacks, usually followed by finish. Page-load timing lives in
 * loadingStartMap, keyed by URL, filled by loadUrl and by the override and drained in
 * onPageFinished. File picks come back through onActivityResult, which either answers the
 * WebView's pending callbacks or uploads an image using parameters saved from the last open_finder
 * link.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.EventReceiverHandler;
import com.sybenex.android.mop.internal.ImageFileUploadHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.view.CloseImageView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.android.mop.utils.UriBuilder;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Web 화면.<br/>
 *
 */
public class NcWebViewFragment extends BaseNcWebFragment {
    private static final String TAG = NcWebViewFragment.class.getSimpleName();

    /**
     * Read from the "action_code" argument in initialize, where -1 means none was given.
     * onBackPressed and the login_token link compare it with the ACTION_CODE constants below to
     * choose which callback fires.
     */
    private int mActionCode = -1;

    // codes
    static final int ACTION_CODE_LOGIN_SELECT_VIEW_PLAYNC_LOGIN = 103;
    static final int ACTION_CODE_SIGN_UP = 104;
    static final int ACTION_CODE_APPLE_LOGIN = 107;
    static final int ACTION_CODE_UNKNOWN = 199;
    static final int ACTION_CODE_PIN_CODE_MERGE_ACCOUNT_RESOLVE = 113;
    static final int ACTION_CODE_NINTENDO_ACCOUNT_LOGIN = 114;

    /**
     * Request code for the gallery picker that an open_finder link starts when its service_type is
     * inquiry or general; onActivityResult answers it by uploading the chosen image. It has the
     * same value as ACTION_CODE_PLAYNC_LOGIN, but one is compared with request codes and the other
     * with mActionCode.
     */
    private static final int REQUEST_INQUIRY_GALLERY = 101;
    /**
     * With this action code, a login_token link fires the PLAYNC_LOGIN success callback, and a
     * back press cancels through the same callback id.
     */
    static final int ACTION_CODE_PLAYNC_LOGIN = 101;
    static final int ACTION_CODE_VK_LOGIN = 109;
    static final int ACTION_CODE_PLAY_STATION_LOGIN = 110;
    static final int ACTION_CODE_XBOX_LOGIN = 111;
    static final int ACTION_CODE_STEAM_LOGIN = 112;

    // bundle
    static final String EXTRA_KEY_SHOW_CLOSE_BTN = "extra_key_show_close_btn";
    /**
     * Default true. When false, onBackPressed does nothing, and that also disables the close
     * button, which calls onBackPressed.
     */
    static final String EXTRA_KEY_BACK_KEY_EVENT = "extra_key_back_key_event";
    /**
     * Read only for actions 50 and 104; an empty value makes initialize finish without loading
     * anything.
     */
    static final String EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url";
    /**
     * When true, the custom URL is opened through loadUrlWithSso, which fetches an authn token
     * before loading.
     */
    static final String EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required";
    /**
     * Optional serialized MetaData; when absent, initialize falls back to MetaData.get(). The same
     * object goes to the auth call and to every start and end log.
     */
    static final String EXTRA_KEY_CUSTOM_METADATA = "extra_key_custom_metadata";
    /**
     * Read only for action 113, whose URL is loaded with the common query parameters appended.
     */
    static final String EXTRA_KEY_PIN_CODE_MERGE_ACCOUNT_RESOLVE_URL = "extra_key_pin_code_merge_account_resolve_url";

    // scheme / host / path
    static final String SCHEME_NC_MOP = "ncmop";
    static final String SCHEME_LOGIN_TOKEN = SCHEME_NC_MOP + "://" + "login_token";
    /**
     * Host compared case-insensitively in processUrl; on sign-up links the same string is also the
     * query key that carries the token.
     */
    static final String LOGIN_TOKEN = "login_token";
    static final String SCHEME_SHOW_PIN_CODE_FOR_ACCOUNT_MERGE = "ncmoppincodemerge";
    /**
     * Host of links that ask the app to pick an image for upload; see processUrl and
     * handleInquiryFileUpload.
     */
    static final String OPEN_FINDER = "open_finder";
    static final String OPEN_EXTERNAL_BROWSER = "open_external_browser";
    static final String SIGN_UP = "sign-up";

    // file upload
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request code for the chooser started by imageChooser; its result is delivered to the
     * WebView's pending file callbacks.
     */
    private static final int REQUEST_CODE_INPUT_FILE = 102;
    /**
     * Divisor that turns a byte count into whole megabytes for the size dialog, e.g. 5,242,880 /
     * 1,048,576 = 5, and anything under 1 MB gives 0.
     */
    static final int ONE_MEGABYTE = 1024 * 1024;

    private WebView mWebView;
    private CloseImageView mCloseImageView;

    /**
     * Pending callback from onShowFileChooser. It is answered once and then cleared: a new chooser
     * request first answers the old one with null, and onActivityResult clears it after every
     * chooser result.
     */
    private ValueCallback<Uri[]> mFilesPathCallback;
    /**
     * Callback from the older openFileChooser entry point; onActivityResult answers it only with
     * null, on a cancelled or failed pick.
     */
    private ValueCallback<Uri> mFilePathCallback;
    /**
     * The open_finder link seen last. handleInquiryFileUpload reads size, extensions and
     * service_parameter from it and resets it to null once an upload request has been issued.
     */
    private Uri mFinderUri;

    private boolean backKeyEvent = true;

    /**
     * Start times in milliseconds, keyed by the url argument as given, before any common query
     * parameters are appended. onPageFinished removes the entry for the URL it reports and sends
     * the end log only when an entry was found.
     */
    private Map<String, Long> loadingStartMap;

    /**
     * Passed to the SSO token request and to the start and end API logs; sendScvLogEnd also draws
     * log sequence ids from it.
     */
    private MetaData mMetaData;

    @Override
    public int getLayoutResId() {
        // The layout is looked up by name at runtime rather than through a generated R constant.
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onCreateView() {
        // Re-applies the current language code to the context before any page is built or loaded.
        NcPlatformSdk.setLanguageCodeInternal(mContext, NcPlatformSdk.getLanguageCodeInternal());
        /*
         * webview를 로딩 완료가 된후 hide 시키기 때문에 여기서는 progress를 dim 처리하지 않도록 함
         * 로딩이 되기 전까지는 web view의 background가 dim 처리 되도록 한다.
         */
        if (mProgressSpinner != null) mProgressSpinner.setDimBehind(false);
        // Has to exist before initialize runs, because loadUrl and shouldOverrideUrlLoading write
        // to it without a null check.
        loadingStartMap = new HashMap<>();
        mWebView = mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));
        mCloseImageView = mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "close"));
        // The close button goes through onBackPressed, so it fires the same cancel callbacks and
        // obeys backKeyEvent.
        mCloseImageView.setClickListener(new CloseImageView.OnCloseImageClickListener() {
			@Override
			public void onClicked() {
				onBackPressed();
			}
		});
        // Runs last because initialize needs mWebView and mCloseImageView, which were found just
        // above.
        initialize();
    }

    private void initialize() {
        final Bundle args = getArguments();
        // Without arguments there is nothing to load, so the fragment closes at once and fires no
        // callback.
        if (args == null) {
            finish();
            return;
        }
        mMetaData = (MetaData) args.getSerializable(EXTRA_KEY_CUSTOM_METADATA);
        if (mMetaData == null) mMetaData = MetaData.get();

        // getInt returns 0 when the key is missing; 0 reaches the default branch of the switch
        // below and loads nothing.
        mAction = args.getInt("extra_action");
        mActionCode = args.getInt("action_code", -1);
        // Action 99 or ACTION_CODE_UNKNOWN reports UNKNOWN through WEB_LOGIN and closes before the
        // WebView is set up.
        if (mAction == 99 || mActionCode == ACTION_CODE_UNKNOWN) {
            InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, false,
                    NcError.Error.UNKNOWN.getErrorCode());
            dismissProgress();
            finish();
            return;
        }

        @SuppressWarnings("unchecked")
        final Map<String, String> extraParams = (Map<String, String>) args.getSerializable("extra_params");
        // Kept for the third-party auth URLs below and as the fallback login type when an
        // nc_authn_token link carries no auth_provider_code.
        mLoginType = NcLoginType.get(args.getString("extra_key_login_type", ""));

        // Must run before any loadUrl below, because it installs the clients; a page loaded first
        // would bypass the link routing in BaseWebViewClient.
        setupWebView();

        final boolean showCloseBtn = args.getBoolean(EXTRA_KEY_SHOW_CLOSE_BTN, true);
        if (showCloseBtn) mCloseImageView.setVisibility(View.VISIBLE);
        else mCloseImageView.setVisibility(View.GONE);
        backKeyEvent = args.getBoolean(EXTRA_KEY_BACK_KEY_EVENT, true);

        // Each action chooses where the start URL comes from: a URL passed in the arguments, one
        // built by UrlBuilder, or a third-party auth URL.
        switch (mAction) {
            case 113:
                loadUrl(args.getString(EXTRA_KEY_PIN_CODE_MERGE_ACCOUNT_RESOLVE_URL), true);
                break;
            case 7:
            case 8:
                // Actions 1, 7 and 8 switch the cutout area off; onDestroy turns it back on when
                // these actions end without isFinished set.
                mUseCutoutArea = false;
                // An actionCode of -1 keeps UrlBuilder from adding an action_code parameter.
                loadUrl(UrlBuilder.build(mAction, extraParams, -1), false);
                break;
            case 3:
                loadUrl(UrlBuilder.build(mAction, extraParams, -1), false);
                break;

            case 50:
            case 104:
                final String customUrl = args.getString(EXTRA_KEY_CUSTOM_URL);
                final boolean isCustomAuthRequired = args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED);
                // only action 50 appends the common query parameters
                final boolean addCommonQueryParams = mAction == 50;

                if (TextUtils.isEmpty(customUrl)) {
                    LogUtils.d(TAG, "The url cannot be null or empty.");
                    finish();
                    return;
                }

                if (isCustomAuthRequired) loadUrlWithSso(customUrl, addCommonQueryParams);
                else loadUrl(customUrl, addCommonQueryParams);
                break;

            case 1:
                mUseCutoutArea = false;
                loadUrl(UrlBuilder.build(mAction, extraParams, -1), false);
                break;

            case 4:
            case 5:
            case 6:
            case 9:
                // Actions 4, 5, 6 and 9, and 12 to 15 below, all build the same LOGIN auth URL;
                // only mLoginType, read from the arguments, tells the providers apart.
                loadUrl(buildThirdPartyAuthWebUrl(mLoginType, false, WebViewAuthType.LOGIN).toString(), false);
                break;

            case 12:
            case 13:
            case 14:
            case 15:
                loadUrl(buildThirdPartyAuthWebUrl(mLoginType, false, WebViewAuthType.LOGIN).toString(), false);
                break;

            // Any other action, including the 0 from a missing key, leaves the WebView blank and
            // the fragment open.
            default:
                break;
        }


    }

    @Override
    public void onDestroy() {
        // Teardown goes stop, drop child views, clear, destroy. Setting the field to null
        // afterwards lets loadUrl and the upload response see that the view is gone.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();
            mWebView.destroy();
            mWebView = null;
        }

        // With action 50, closing the screen is reported as OPEN_WEB_VIEW success.
        if (mAction == 50) {
            InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, true);
        } else if ((mAction == 1
                || mAction == 8
                || mAction == 7)
                && isFinished == false){
            // For the login actions, a destroy while isFinished is still false counts as the user
            // backing out, so the cancel callback is fired here.
            mUseCutoutArea = true;
            InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN);
        }

        super.onDestroy();
    }

    /**
     * 웹뷰 초기화
     */
    private void setupWebView() {
        // NcWebViewClient handles navigation and custom links; NcWebChromeClient handles file
        // choosers and fullscreen custom views.
        mWebView.setWebChromeClient(new NcWebChromeClient());
        mWebView.setWebViewClient(new NcWebViewClient());

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);

        // Cache and history are cleared on every setup, so each opening starts without earlier
        // pages or cached content.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();

        // Uses a custom user agent built from the WebView's own, which the pages can read.
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());

        // JavaScript has to stay on, because focusEmailInput and the upload result handler both
        // run javascript: URLs in the page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.clearFormData();
        // Password and form-data saving are off, so credentials typed into the login pages are not
        // kept by the WebView.
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setDomStorageEnabled(true);
    }

    /**
     * Appends the common query parameters when asked, records the start time and sends the start
     * log under the raw url, then loads. Once mWebView is null, nothing is logged or loaded.
     */
    private void loadUrl(final String url, final boolean addCommonQueryParams) {
        final UriBuilder uriBuilder = UriBuilder.create().path(url);
        if (addCommonQueryParams) uriBuilder.param(PlatformSdkManager.get().getWebExtraParams());
        final String uriString = uriBuilder.toString();
        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : " + uriString);
            final long start = System.currentTimeMillis();
            // Keyed by url rather than uriString, so when parameters were appended, onPageFinished
            // only matches the entry if it reports the same raw string.
            loadingStartMap.put(url, start);
            LogUtils.d(TAG, "PageLoading::loadUrl: " + start + ": " + url);
            sendScvLogStart(url);
            mWebView.loadUrl(uriString);
        }
    }

    /**
     * Shows the spinner while the authn token is fetched, then loads the SSO URL that
     * PlatformSdkManager builds from the token and the target URL, without extra query parameters.
     */
    private void loadUrlWithSso(final String url, final boolean addCommonQueryParams) {
        showProgress();
        AuthManager.get().authnToken(NcEnvironment.get().getPlayncAppId(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(final HttpResponse httpResponse) {
                dismissProgress();
                final String authnToken = httpResponse.getData().optString("authn_token");

                final String ssoUrl = PlatformSdkManager.get().getSsoUrl(authnToken, url);
                loadUrl(ssoUrl, false);
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                // On failure, the error response is passed to OPEN_WEB_VIEW, the spinner is hidden
                // and the fragment closes without loading.
                InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, false, httpResponse);
                dismissProgress();
                finish();
            }
        }, mMetaData);
    }

    /**
     * A null value means the link did not carry that setting, so only settings that are present
     * overwrite the stored push values.
     */
    private void savePushData(final String adPush, final String nightPush) {
        if (adPush != null) PushManager.get().setAdPushValue(adPush);
        if (nightPush != null) PushManager.get().setNightPushValue(nightPush);
    }

    @Override
    protected boolean onBackPressed() {
        // Back presses and close taps are ignored here: no callback and no finish.
        if (!backKeyEvent) return true;

        // The action code picks which callback receives USER_CANCELED; codes without a case, such
        // as 113, only finish.
        switch (mActionCode) {
            case ACTION_CODE_PLAYNC_LOGIN:
                InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, false,
                        NcError.Error.USER_CANCELED.getErrorCode());
                break;
            case ACTION_CODE_APPLE_LOGIN:
            case ACTION_CODE_NINTENDO_ACCOUNT_LOGIN:
            case ACTION_CODE_PLAY_STATION_LOGIN:
            case ACTION_CODE_STEAM_LOGIN:
            case ACTION_CODE_XBOX_LOGIN:
            case ACTION_CODE_VK_LOGIN:
                InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, false,
                        NcError.Error.USER_CANCELED.getErrorCode());
                break;
            case ACTION_CODE_SIGN_UP:
                InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.SIGN_UP, false,
                        NcError.Error.USER_CANCELED.getErrorCode());
                break;
        }

        finish();
        return true;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery result is handled whenever data is non-null, whatever the resultCode; a
        // missing URI shows the not-found dialog.
        if (requestCode == REQUEST_INQUIRY_GALLERY && data != null) {
            final Uri uri = data.getData();

            if (uri != null) {
                handleInquiryFileUpload(uri);

            } else {
                LogUtils.w(TAG, "Request Inquiry Gallery[uri is  null]");
                showCannotFindFileDialog();
            }
        }

        // Result of the chooser started by imageChooser; both pending file callbacks are cleared
        // at the end of this block in every case.
        if (requestCode == REQUEST_CODE_INPUT_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtils.d(TAG, "data : %s", data.getDataString());
                // getResultUri takes the URI from the intent's data string.
                final Uri resultUri = getResultUri(data);

                if (resultUri == null) {
                    LogUtils.e(TAG, "resultUri is null");
                    showCannotFindFileDialog();

                } else {
                    LogUtils.d(TAG, "resultUri : %s", resultUri.toString());

                    // Success goes only to the array callback from onShowFileChooser; without one,
                    // a fail dialog is shown.
                    if (mFilesPathCallback != null) {
                        mFilesPathCallback.onReceiveValue(new Uri[]{resultUri});
                    } else {
                        showFailDialog();
                    }
                }

            } else {
                // On a cancelled or empty pick both callbacks receive null, which ends the page's
                // pending chooser request.
                Uri[] resultUris = null;

                if (mFilesPathCallback != null) {
                    mFilesPathCallback.onReceiveValue(resultUris);
                }

                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                // A non-OK result that still carries data shows the not-found dialog; null data is
                // only logged.
                if (data != null) {
                    LogUtils.e(TAG, "result code : %d, data : %s", resultCode, data.getDataString());
                    showCannotFindFileDialog();
                } else {
                    LogUtils.e(TAG, "result code : %d, data : null", resultCode);
                }
            }

            // Clearing here stops a later result from being delivered to a callback that has
            // already been answered.
            mFilesPathCallback = null;
            mFilePathCallback = null;
        }
    }


    /**
     * Returns null only when the intent is null; otherwise it parses the intent's data string.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;

        if (data != null) {
            result = Uri.parse(data.getDataString());
        }

        return result;
    }

    /**
     * Reads the upload limits and target from the open_finder link saved in mFinderUri, checks the
     * file locally, then posts it as multipart and reports the outcome to the page or in a dialog.
     */
    private void handleInquiryFileUpload(Uri uri) {
        // 파일업로드를 위한 파라미터 설정

        final String fileSize;
        final String extensions;
        String uploadUrl = "";

        // size and extensions are handed to ImageFileUploadHelper as raw strings; the helper does
        // the parsing.
        fileSize = mFinderUri.getQueryParameter("size");
        extensions = mFinderUri.getQueryParameter("extensions");

        // service_parameter holds JSON whose upload_url names the target; a parse failure is
        // logged and leaves uploadUrl empty.
        final String serviceParameter = mFinderUri.getQueryParameter("service_parameter");
        try {
            final NcJSONObject uriJsonResult = new NcJSONObject(serviceParameter);
            uploadUrl = uriJsonResult.optString("upload_url", "");

        } catch (JSONException e) {
            LogUtils.e(TAG, "uploadUrl JSONException : %s", e);
        }

        final ImageFileUploadHelper interceptor = new ImageFileUploadHelper(uri, fileSize, extensions, uploadUrl);
        // preCheck
        boolean isRequest = false;

        // The precheck result maps to a dialog: 0 allows the upload, -5 shows the extension
        // dialog, -6 the size dialog, -2 to -4 the not-found dialog, -1 the fail dialog, and any
        // other value shows nothing and does not upload.
        switch (interceptor.checkBeforeImageFileUpload()) {
            case 0:
                isRequest = true;
                break;
            case -5:
                showInvalidExtensionDialog(interceptor.getExtensions());
                break;
            case -6:
                // Integer division, e.g. a byte count of 10,485,760 gives 10 MB; anything under 1
                // MB shows as 0.
                final long m = interceptor.getFileSize() / ONE_MEGABYTE;
                showSizeOverflowDialog(m);
                break;
            case -4:
            case -3:
            case -2:
                showCannotFindFileDialog();
                break;
            case -1:
                showFailDialog();
                break;
            default:
                break;
        }

        // Only a precheck result of 0 continues. Returning here also skips the reset of mFinderUri
        // at the end.
        if (!isRequest) return;
        // The spinner is dismissed in both the error and the response callback.
        showProgress();
        // 서버로 파일전송
        try {
            interceptor.sendImageFile(new MultiPartClient.IResponseHandler() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgress();

                    LogUtils.e(TAG, "Volley Error : " + error.toString());
                    showFailDialog();
                }

                @Override
                public void onResponse(String response) {
                    dismissProgress();
                    LogUtils.d(TAG, "Multipart onResponse[response=%s]", response);

                    try {
                        final NcJSONObject jsonObject = new NcJSONObject(response);
                        // The "successed" field decides the outcome. getString throws
                        // JSONException when the field is missing, and the catch below turns that
                        // into the fail dialog.
                        String successValue = jsonObject.getString("successed");

                        switch (successValue) {
                            case "true":
                                if (mWebView != null) {
                                    // On success, the whole JSON response text is handed to the
                                    // page's setUploadedFileInfo function inside single quotes.
                                    mWebView.loadUrl(String.format("javascript:setUploadedFileInfo('%s')", response));
                                }
                                break;
                            case "EXCEED_FILE_SIZE":
                                // A size rejection from the server reuses the same dialog as the
                                // local precheck.
                                showSizeOverflowDialog(interceptor.getFileSize() / ONE_MEGABYTE);
                                break;
                            case "INVALID_FILE_TYPE":
                                showInvalidExtensionDialog(interceptor.getExtensions());
                                break;
                            case "EXCEED_MAX_UPLOAD":
                                showFailDialog(NcError.Error.INQUIRY_EXCEED_MAX_UPLOAD);
                                break;
                            case "INVALID_TOKEN":
                                showFailDialog(NcError.Error.INQUIRY_INVALID_TOKEN);
                                break;
                            case "EXPIRED_TOKEN":
                                showFailDialog(NcError.Error.INQUIRY_EXPIRED_TOKEN);
                                break;
                            case "FILESERVER_ERROR":
                                showFailDialog(NcError.Error.INQUIRY_FILESERVER_ERROR);
                                break;
                            case "INVALID_CHANNEL":
                                showFailDialog(NcError.Error.INQUIRY_INVALID_CHANNEL);
                                break;
                            case "INVALID_REQUEST":
                                showFailDialog(NcError.Error.INQUIRY_INVALID_REQUEST);
                                break;
                            default:
                                showFailDialog();
                                break;
                        }

                    } catch (JSONException e) {
                        LogUtils.e(TAG, "executeMultiPartRequest response JSONException : %s", e);
                        showFailDialog();
                    }
                }
            });

        } catch (Exception e) {
            LogUtils.e(TAG, "executeMultiPartRequest request Exception : %s", e);
            showFailDialog();
        }

        // Reset once the request is issued, without waiting for the response.
        mFinderUri = null;
    }

    private void showFailDialog() {
        // Falls back to INQUIRY_UNKNOWN when no specific server error applies.
        showFailDialog(NcError.Error.INQUIRY_UNKNOWN);
    }

    private void showFailDialog(NcError.Error error) {
        // The message template receives the display form of the error code.
        final String errorMsg = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_server_error",
                NcError.getDisplayError(error.getErrorCode()));
        showAlertDialog(errorMsg);
    }

    private void showCannotFindFileDialog() {
        final String errorMsg = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_cannot_find_file");
        showAlertDialog(errorMsg);
    }

    private void showSizeOverflowDialog(long maxSizeMBCount) {
        final String errorMsg = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_exceed_file_size",
                maxSizeMBCount);
        showAlertDialog(errorMsg);
    }

    private void showInvalidExtensionDialog(String extensions) {
        final String errorMsg = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_inquiry_invalid_file_type",
                extensions);
        showAlertDialog(errorMsg);
    }

    private void showAlertDialog(String alertMessage) {
        LogUtils.e(TAG, "AlertDialog Message : %s", alertMessage);

        // An exception while building or showing the dialog is logged and dropped, so a failing
        // dialog does not reach the caller.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String title = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_common_notice");

            final String positiveButtonText = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_common_confirm");

            builder.setTitle(title);
            builder.setMessage(alertMessage);
            // The confirm button only dismisses the dialog; no further action follows.
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        } catch (Exception e) {
            LogUtils.e(TAG, "AlertDialog Exception", e);
        }
    }

    /**
     * Ignores a null consent value. The GDPR mode is stored only when addGdprPolicy is set and the
     * parsed map is non-empty; a map without a gdpr key stores UNKNOWN. The UrlBuilder flag is
     * then cleared, so later login URLs are built without it.
     */
    private void saveConsentValue(boolean addGdprPolicy, String consentValue) {
        if (consentValue == null) return;

        Map<String, Integer> consentValueMap = consentValueToHashMap(consentValue);
        if (addGdprPolicy && !consentValueMap.isEmpty()) {
            try {
                NcPreference.putGdprConsentMode(consentValueMap.get(NcPolicyType.GDPR.getType()) == null ? NcPolicyConsentValue.UNKNOWN.getStatus() : consentValueMap.get(NcPolicyType.GDPR.getType()));
                UrlBuilder.setAddGdprPolicy(false);
            } catch (Exception e) {
                LogUtils.e(TAG, "consentValueToHashMap Exception : ", e);
            }
        }
    }

    //    "gdpr_01,plaync_01,wqe_01"
    private Map<String, Integer> consentValueToHashMap(String consentValue) {
        Map<String, Integer> consentValueMap = new HashMap<>();
        final String consentDataSplitBy = ",";
        final String keyAndValueSplitBy = "_";

        String[] consentDatas = consentValue.split(consentDataSplitBy);
        for (String consentData : consentDatas) {
//            gdpr_01
            String[] consents = consentData.split(keyAndValueSplitBy);
            if (consents.length == 2) {
                int value = NcPolicyConsentValue.Companion.toPolicyConsentValue(Integer.parseInt(consents[1])).getStatus();
                consentValueMap.put(consents[0], value);
            }
        }
        return consentValueMap;
    }

    /**
     * Sends the start log with the browser kind and the URL, paired with the end log from
     * onPageFinished.
     */
    private void sendScvLogStart(final String url) {
        final NcJSONObject params = new NcJSONObject();
        params.put("browser", "webview");
        params.put("url", url);
        ApiLogManager.get().npLogStart(mMetaData, params);
    }

    private void sendScvLogEnd(final String url) {
        final NcJSONObject params = new NcJSONObject();
        params.put("browser", "webview");
        params.put("url", url);

        // Uses sequence 1 when there is no MetaData; otherwise takes the next id from it.
        int sequence = 1;
        if (mMetaData != null) {
            sequence = mMetaData.nextLogSequenceId();
        }

        final Uri uri = Uri.parse(url);
        // The host passed to the end log is whatever Uri.getHost returns for the URL, which can be
        // null.
        final String host = uri.getHost();

        ApiLogManager.get().npLogEnd(sequence, host, url, true, params, mMetaData);
    }

    /**
     * Builds the start URLs for login actions. mAddGdprPolicy is static, so it is shared across
     * all fragments: it is set when a login URL is marked as EEA and cleared in saveConsentValue
     * once consent is stored.
     */
    static class UrlBuilder {
        static boolean mAddGdprPolicy;

        static String build(int action) {
            return build(action, null, -1);
        }

        /**
         * Actions 1, 7 and 8 get the sign-in URL and 2 and 3 the simpler login URLs; any other
         * action leaves url null before extra parameters are added. An actionCode above 0 appends
         * action_code, while -1 adds nothing.
         */
        static String build(int action, Map<String, String> extraParams, int actionCode) {
            String url = null;
            switch (action) {
                case 1:
                case 7:
                case 8:
                    url = buildPlayncLoginUrl("/nclogin/signin", action);
                    break;
                case 2:
                    url = buildLoginUrl("/login/facebook/signin");
                    break;
                case 3:
                    url = buildLoginUrl("/login/google/signin");
                    break;
            }
            url = Utils.addParameterToUrl(url, extraParams);
            if (actionCode > 0) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("action_code", String.valueOf(actionCode));
                url = Utils.addParameterToUrl(url, params);
            }
            return url;
        }

        /**
         * Joins the login host with the path. Action 7 adds login_type np_phone, and action 8 adds
         * np_email. When the gdpr policy is enabled and stored consent is still UNKNOWN, "from"
         * becomes "msdkv3.EEA" and the GDPR flag is set. return_url carries
         * ncmop%3A%2F%2Flogin_token, and the common web parameters are appended last.
         */
        private static String buildPlayncLoginUrl(String path, int action) {
            final String loginWebHost = NcEnvironment.get().getLoginWebUrl();
            String pathString = String.format("%s%s", loginWebHost, path);
            String encoded = null;
            final UriBuilder uriBuilder;
            try {
                encoded = URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }
            uriBuilder = UriBuilder.create().path(pathString);
            if (action == 7) {
                uriBuilder.param("login_type", "np_phone");
            } else if (action == 8) {
                uriBuilder.param("login_type", "np_email");
            }
            String from = "msdkv3";
            if (NcEnvironment.get().getPolicyEnable("gdpr")
                    && NcPreference.getGdprConsentMode() == NcPolicyConsentValue.UNKNOWN.getStatus()) {
                from += ".EEA";
                mAddGdprPolicy = true;
            }
            String requestUrl = uriBuilder
                    .param("app_id", NcPlatformSdk.getAppIdInternal())
                    .param("target_app_id", NcPlatformSdk.getAppIdInternal())
                    .param("return_url", encoded)
                    .param("hide_external_login_button", "true")
                    .param("from", from)
                    .param(PlatformSdkManager.get().getWebExtraParams())
                    .toString();

            LogUtils.d(TAG, "requestUrl: " + requestUrl);
            return requestUrl;
        }

        /**
         * Builds the query string by hand, with app_id and target_app_id from the same source and
         * an encoded return_url; unlike the sign-in URL, it adds no GDPR marker or common
         * parameters.
         */
        private static String buildLoginUrl(String path) {
            final StringBuffer sb = new StringBuffer();
            final String loginWebHost = NcEnvironment.get().getLoginWebUrl();
            sb.append(loginWebHost);
            sb.append(path);

            final String appId = NcPlatformSdk.getAppIdInternal();
            final String targetAppId = NcPlatformSdk.getAppIdInternal();

            try {
                sb.append("?");
                sb.append("app_id=").append(appId).append("&");
                sb.append("target_app_id=").append(targetAppId).append("&");
                sb.append("return_url=").append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return sb.toString();
        }

        static void setAddGdprPolicy(boolean value) {
            mAddGdprPolicy = value;
        }


        static boolean getAddGdprPolicy() {
            return mAddGdprPolicy;
        }
    }

    /**
     * Handles ncmop links other than close and alert, which BaseWebViewClient resolves itself, and
     * dispatches on the link's host.
     */
    private class NcWebViewClient extends BaseWebViewClient {
        @Override
        public void processUrl(Uri uri) {
            final String host = uri.getHost();

            if (LOGIN_TOKEN.equalsIgnoreCase(host)) {
                final String authnToken = uri.getQueryParameter("authn_token");
                final String adPush = uri.getQueryParameter("ad_push_enable");
                final String nightPush = uri.getQueryParameter("night_push_enable");
                final String consentValue = uri.getQueryParameter("consent_value");

                // A login_token link without a token closes the screen without firing any
                // callback.
                if (TextUtils.isEmpty(authnToken)) {
                    finish();
                    return;
                }

                showProgress();

                if (mActionCode == ACTION_CODE_PLAYNC_LOGIN) {
                    // The reported login type follows the action: 8 gives NpEmail, 7 gives
                    // NpPhone, and anything else keeps the default.
                    String loginType = NcLoginType.Plaync.getCode();
                    if (mAction == 8) {
                        loginType = NcLoginType.NpEmail.getCode();
                    } else if (mAction == 7) {
                        loginType = NcLoginType.NpPhone.getCode();
                    }

                    // Push values and consent are stored before the success callback fires and the
                    // screen closes.
                    savePushData(adPush, nightPush);
                    saveConsentValue(UrlBuilder.getAddGdprPolicy(), consentValue);
                    InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, true, authnToken, loginType);
                    dismissProgress();
                    finish();
                    return;
                }
            } else if (OPEN_EXTERNAL_BROWSER.equalsIgnoreCase(host)) {
                // Opens the given url outside the app; wv_close=yes also closes this screen.
                final String url = uri.getQueryParameter("url");
                final String close = uri.getQueryParameter("wv_close");

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                if ("yes".equalsIgnoreCase(close)) {
                    finish();
                }
            } else if (OPEN_FINDER.equalsIgnoreCase(host)) {
                // Kept so the upload after the gallery pick can read this link's size, extensions
                // and service_parameter.
                mFinderUri = uri;
                LogUtils.d(TAG, "File Upload Button Scheme Uri[uri=%s]", mFinderUri.toString());

                final String type = mFinderUri.getQueryParameter("type");
                final String serviceType = mFinderUri.getQueryParameter("service_type");

                // Only type=image opens a picker. Service types other than inquiry or general use
                // request code 0, which onActivityResult does not handle.
                if ("image".equalsIgnoreCase(type)) {
                    final Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.CONTENT_TYPE);
                    final int DEFAULT_REQUEST = 0;
                    startActivityForResult(intent, "inquiry".equals(serviceType) || "general".equals(serviceType) ? REQUEST_INQUIRY_GALLERY : DEFAULT_REQUEST);
                }
            } else if (SIGN_UP.equalsIgnoreCase(host)) {
                final String loginToken = uri.getQueryParameter(LOGIN_TOKEN);
                final String adPush = uri.getQueryParameter("ad_push_enable");
                final String nightPush = uri.getQueryParameter("night_push_enable");
                final String consentValue = uri.getQueryParameter("consent_value");

                // Sign-up links are handled only under action 104. An empty token is reported as
                // NO_DATA failure, and the GDPR flag for consent is read from AuthManager.
                if (mAction == 104) {
                    savePushData(adPush, nightPush);

                    if (TextUtils.isEmpty(loginToken)) {
                        LogUtils.d(TAG, "login_token is empty or null. ");
                        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.SIGN_UP, false, NcError.Error.NO_DATA.getErrorCode());
                    } else {
                        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.SIGN_UP, true, loginToken);
                    }
                    saveConsentValue(AuthManager.get().getAddGdprPolicy(), consentValue);
                    dismissProgress();
                    finish();
                }
            } else if ("nc_authn_token".equalsIgnoreCase(host)) {
                final String authnToken = uri.getQueryParameter("authn_token");
                LogUtils.d(TAG, "uri authn_token received: " + !TextUtils.isEmpty(authnToken));

                final String queryLoginType = uri.getQueryParameter("auth_provider_code");
                LogUtils.d(TAG, "uri loginType: " + queryLoginType);


                // The login type defaults to mLoginType; a non-empty auth_provider_code overrides
                // it, and a code NcLoginType does not recognise becomes Unknown.
                String loginType = mLoginType.getCode();

                if (!TextUtils.isEmpty(queryLoginType)) {
                    final NcLoginType type = NcLoginType.get(queryLoginType);
                    loginType = type != null ? type.getCode() : NcLoginType.Unknown.getCode();
                }

                // Reported as success even when authn_token is empty.
                response(true, false, authnToken, loginType);
            } else if (!TextUtils.isEmpty(host)) {
                // Any other host is forwarded to EventReceiverHandler with 0. wv_close is
                // lowercased first, so "YES" also closes the screen.
                EventReceiverHandler.onReceive(0, uri);

                final String close = uri.getQueryParameter("wv_close") != null ? uri.getQueryParameter("wv_close").toLowerCase() : null;
                if (TextUtils.equals(close, "yes")) {
                    finish();
                }
            }
        }

        /**
         * Sends the arguments unchanged to WEB_LOGIN, then hides the spinner and closes.
         */
        private void response(final Object... objects) {
            showProgress(false, false);
            InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, objects);
            dismissProgress();
            finish();
        }
    }

    /**
     * Adds the file-chooser entry points that start the image chooser, and shows fullscreen custom
     * views on top of the activity's decor view.
     */
    private class NcWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            LogUtils.d(TAG, "openFileChooser (API Version : %d", Build.VERSION.SDK_INT);
            mFilePathCallback = uploadMsg;
            imageChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            LogUtils.d(TAG, "onShowFileChooser (API Version : %d", Build.VERSION.SDK_INT);

            // A chooser request still pending is answered with null before the new one is stored.
            if (mFilesPathCallback != null) {
                mFilesPathCallback.onReceiveValue(null);
            }

            mFilesPathCallback = filePathCallback;
            imageChooser();
            // Returning true tells the WebView that the request is handled and the callback will
            // be invoked later.
            return true;
        }

        private void imageChooser() {
            // Asks for openable image content through the system chooser; the result returns under
            // REQUEST_CODE_INPUT_FILE.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType(TYPE_IMAGE);

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            startActivityForResult(chooserIntent, REQUEST_CODE_INPUT_FILE);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // If a custom view is already showing, this call hides it instead of showing the new
            // one.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            if (getActivity() != null) {
                mCustomView = view;
                mCustomViewCallback = callback;
                final View dv = getActivity().getWindow().getDecorView();
                if (dv instanceof FrameLayout) {
                    ((FrameLayout) dv).addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Switches the window's system UI for fullscreen; onHideCustomView restores the
                // immersive setting from the environment.
                Utils.setSystemUI(getActivity().getWindow(), true);
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (getActivity() != null) {
                final View dv = getActivity().getWindow().getDecorView();
                if (dv instanceof FrameLayout) {
                    ((FrameLayout) dv).removeView(mCustomView);
                }
                mCustomView = null;
                Utils.setSystemUI(getActivity().getWindow(), NcEnvironment.get().isImmersiveModeEnabled());
                // Tells the WebView the custom view is gone, after it has been removed from the
                // decor view.
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }
    }

    /**
     * Routes every URL the WebView offers: http and https are reloaded or sent outside, ncmop
     * links are handled in the app, intent and other schemes become activity launches. It also
     * drives the spinner and the end log.
     */
    private abstract class BaseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            LogUtils.d(TAG, "WEB OverUrl : " + url);
            final long start = System.currentTimeMillis();
            // Start time and start log are recorded before the scheme check, so custom-scheme
            // links are logged as starts too.
            loadingStartMap.put(url, start);
            LogUtils.d(TAG, "PageLoading::shouldOverrideUrlLoading: " + start + ": " + url);
            sendScvLogStart(url);

            final Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if(!TextUtils.isEmpty(scheme)) {
                scheme = scheme.toLowerCase();
            }

            // Control parameters are read before being stripped. ext_browser=yes sends the URL to
            // another app; otherwise it is reloaded in this WebView. wv_close=yes then closes the
            // screen in either case. Returning true stops the WebView from loading the original
            // URL itself.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                final String closeOption = uri.getQueryParameter("wv_close");
                final String extBrowserOption = uri.getQueryParameter("ext_browser");
                final String convertedUrl = extractObsoleteParamFromUri(url);
                if ("yes".equalsIgnoreCase(extBrowserOption)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(convertedUrl));
                    startActivity(intent);
                } else {
                    // call url
                    loadUrl(convertedUrl, false);
                }

                if ("yes".equalsIgnoreCase(closeOption)) {
                    finish();
                }
                return true;
            } else if (SCHEME_NC_MOP.equals(scheme)) {
                final String host = uri.getHost();

                if ("close".equals(host)) {
                    finish();
                    return true;
                } else if ("alert".equals(host)) {
                    // Title and message come straight from the link's title and content
                    // parameters, and the only button is confirm.
                    final NcAlertDialog dlg = new NcAlertDialog(getActivity());
                    dlg.setTitle(uri.getQueryParameter("title"));
                    dlg.setMessage(uri.getQueryParameter("content"));
                    dlg.setPositiveButton(getString(ResourceUtils.getStringResId(getActivity(), "ncmop_common_confirm")), null);
                    dlg.show();

                    return true;
                }

                processUrl(uri);
                return true;
            } else if ("intent".equals(scheme)) {
                return sendUrlActionIntent(url, Intent.URI_INTENT_SCHEME);
            } else {
                return sendUrlActionIntent(url, 0);
            }
        }

        /**
         * process URI scheme request with ACTION intent
         *
         * @param action flags passed to {@link android.content.Intent#parseUri(String, int)}
         *               e.g.) Intent.URI_INTENT_SCHEME or 0
         */
        private boolean sendUrlActionIntent(final String url, int action) {
            // Returns false only when the URL fails to parse, or when no activity handles it and
            // it names no package; false lets the WebView try the URL itself.
            final Intent intent;
            try {
                //set intent that parsed from url
                intent = Intent.parseUri(url, action);
            } catch (URISyntaxException e) {
                LogUtils.e(TAG, "URISyntaxException", e);
                return false;
            }

            // links from web content may only open browsable activities
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared, the intent is resolved only by its action, data
            // and categories.
            intent.setComponent(null);
            intent.setSelector(null);

            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When nothing handles the intent but it names a package, the store page for that
                // package is opened and the URL still counts as handled.
                final String packageName = intent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    Utils.showAppStore(getActivity(), packageName);
                } else {
                    return false;
                }

            }

            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner shows on every page start and is hidden in onPageFinished.
            showProgress();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            dismissProgress();
            // The end log is sent only when a start time was recorded for this exact URL; e.g. a
            // start at 1000 and a finish at 1350 log 350ms.
            if (loadingStartMap != null) {
                final Long start = loadingStartMap.remove(url);
                if (start != null && start != 0L) {
                    final long end = System.currentTimeMillis();
                    final long loadingTime = end - start;
                    LogUtils.d(TAG, "PageLoading::onPageFinished: " + loadingTime + "ms: " + url);
                    sendScvLogEnd(url);
                }
            }
            if (mAction == 1 ||
                    mAction == 7 ||
                    mAction == 8) {
                try {
                    // For login actions 1, 7 and 8, a finished URL containing the encoded
                    // return_url marks the sign-in page, so the email field is focused.
                    if (url.contains(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"))) {
                        focusEmailInput(view);
                    }
                } catch (UnsupportedEncodingException e) {
                    LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                }
            }
        }

        public void focusEmailInput(WebView webView) {
            // Focuses the first input whose type attribute is "email" and stops there.
            final String javascript = "javascript:var inputs = document.getElementsByTagName(\"input\"); " +
                    "for(var i = 0; i < inputs.length; i++) {" +
                    "if( inputs[i].getAttribute(\"type\") == \"email\")" +
                    " { inputs[i].focus(); break;} }";
            webView.loadUrl(javascript);
        }

        /**
         * Receives ncmop links whose host is neither close nor alert.
         */
        protected abstract void processUrl(final Uri uri);

        public String extractObsoleteParamFromUri(final String rawUri) {
            try {
                String regex = "(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)";
                String targetUri = rawUri;
                targetUri = targetUri.replaceAll(regex, "");
                targetUri = targetUri.replaceAll("(\\?&)", "\\?");

                targetUri = targetUri.trim();

                if (targetUri.charAt(targetUri.length() - 1) == '?') {
                    targetUri = targetUri.substring(0, targetUri.length() - 1);
                }

                final Uri uri = Uri.parse(targetUri);
                return uri.toString();
            } catch (Exception e) {
                LogUtils.e(TAG, "extractObsoleteParamFromUri : ", e);
            }
            return rawUri;
        }
    }
}
