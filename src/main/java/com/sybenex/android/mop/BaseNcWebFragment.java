/*
 * Base for login screens that authenticate through a web page in a custom tab or a WebView. Its
 * main work is building the third-party auth URL: a path made from the environment's base URL, the
 * login type code and the flow's provider path, plus a custom-scheme URI passed as return_uri. The
 * lifecycle overrides only call through to the parent.
 */
package com.sybenex.android.mop;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.UriBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * WebView 를 사용하는 플로에서는 해당 Fragment 를 상속받아서 사용
 */
public abstract class BaseNcWebFragment extends BaseNcFragment {
    private static final String TAG = BaseNcWebFragment.class.getSimpleName();

    /**
     * Keys and values for browser choice and hand-off data; none of them is read in this class.
     */
    protected static final String SCV_KEY_BROWSER = "browser";
    protected static final String SCV_BROWSER_VALUE_CUSTOMTAB = "customtab";
    protected static final String SCV_BROWSER_VALUE_WEBVIEW = "webview";

    protected static final String SCV_KEY_URL = "url";
    protected static final String SCV_KEY_INTENT_DATA = "intent_data";

    protected int mAction;
    protected NcLoginType mLoginType;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * CustomTab 을 지원하는 로그인 플로우를 위한 URL 생성
     */
    protected final UriBuilder buildThirdPartyAuthWebUrl(NcLoginType loginType, boolean usePackageName, WebViewAuthType webViewAuthType) {
        // Null falls back to Unknown so the path and the switch below still have a code.
        if (loginType == null) {
            loginType = NcLoginType.Unknown;
        }

        String thirdpartyAuthWebUrl = NcEnvironment.get().getThirdpartyAuthWebUrl();
        String customSchemeRetUri = "ncmop";

        if (usePackageName) {
            customSchemeRetUri += NcPlatformSdk.getApplicationContext().getPackageName();
        }

        customSchemeRetUri += "://" + webViewAuthType.getHost();

        try {
            customSchemeRetUri = URLEncoder.encode(customSchemeRetUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "buildThirdPartyAuthWebUrl - " + e.getMessage());
        }

        // Joins the base URL, a slash, the login type code and the provider path, e.g.
        // base/code/login/authntoken for LOGIN.
        String url = String.format("%s/%s%s", thirdpartyAuthWebUrl, loginType.getCode(), webViewAuthType.getProvider());

        UriBuilder uriBuilder = UriBuilder.create()
                .path(url)
                .param("return_uri", customSchemeRetUri)
                .param("app_id", NcPlatformSdk.getAppId());

        // Only two cases add parameters. Ncj and Nct get the package scheme and a callback type,
        // and PlayStation gets an encoded env=value pair when an environment is configured.
        switch (loginType) {
            case Ncj:
            case Nct:
                uriBuilder.param("custom_scheme", getCustomScheme());
                uriBuilder.param("callback_type", "callback_available");
                break;

            case PlayStation:
                if (!TextUtils.isEmpty(NcEnvironment.get().getPlaystationNetworkEnvironment())) {
                    try {
                        uriBuilder.param("custom_params", URLEncoder.encode(String.format("env=%s", NcEnvironment.get().getPlaystationNetworkEnvironment()), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.e(TAG, "You could not encode PlayStationNetworkEnvironment.", e);
                    }
                }
                break;

            default:
                break;
        }

        return uriBuilder;
    }

    /**
     * Same prefix as the return URI built with usePackageName, without the :// and host part.
     */
    protected String getCustomScheme() {
        return "ncmop" + NcPlatformSdk.getApplicationContext().getPackageName();
    }

    /**
     * Each constant ties together a return-URI host, the provider path appended to the auth URL,
     * and an internal callback id.
     */
    protected enum WebViewAuthType {
        LOGIN("nc_authn_token", "/login/authntoken", InternalCallbackHelper.CallbackId.WEB_LOGIN),
        GET_CLIENT_CODE("oauth_client_code", "/oauth/client_code", InternalCallbackHelper.CallbackId.WEB_CLIENT_CODE);

        private final String host;
        private final String provider;
        private final InternalCallbackHelper.CallbackId callbackId;

        WebViewAuthType(String host, String provider, InternalCallbackHelper.CallbackId callbackId) {
            this.host = host;
            this.provider = provider;
            this.callbackId = callbackId;
        }

        public String getHost() {
            return host;
        }

        public String getProvider() {
            return provider;
        }

        public InternalCallbackHelper.CallbackId getCallbackId() {
            return callbackId;
        }
    }
}
