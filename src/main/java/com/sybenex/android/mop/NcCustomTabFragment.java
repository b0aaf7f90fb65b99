/*
 * Runs a browser-based sign-in inside a custom tab. It reads the launch arguments, builds an auth
 * URL for the login type and opens it in Chrome, another custom-tab browser, or a whitelisted
 * default browser. It then waits for the host activity to be reopened with a redirect intent, and
 * the intent's host picks which internal callback fires. Results go through InternalCallbackHelper
 * under the auth type's callback id. The result paths set mSentCancelInternalCallback before
 * finishing, which keeps onDestroy from adding a cancel callback. Each launch is logged as a
 * start/end pair through ApiLogManager, linked by mCurrentUrl.
 */
package com.sybenex.android.mop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.android.mop.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcCustomTabFragment extends BaseNcWebFragment implements NcSingleTopActivity.OnNewIntentEventListener {

    private static final String TAG = "NcCustomTabFragment";

    /**
     * Tried first in launchUrl; if Chrome is not installed, the ActivityNotFoundException it
     * throws starts the fallback search.
     */
    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    // Browsers excluded when picking a custom tab browser
    private static final Set<String> customBrowserBlackList = Collections.unmodifiableSet(new HashSet<String>() {{
        add("org.mozilla.firefox");
        add("com.naver.labs.translator");
    }});

    /**
     * isDefaultBrowserAvailable returns true only when the resolved default browser is one of
     * these packages; any other default browser leads to the BROWSER_NOT_FOUND callback.
     */
    private static final Set<String> externalBrowserWhiteList = Collections.unmodifiableSet(new HashSet<String>() {{
        add("org.mozilla.firefox");
        add("com.opera.browser");
        add("com.nhn.android.search");
    }});

    /**
     * Decides the callback id for nearly every result; only responseClientCode uses the
     * GET_CLIENT_CODE id directly.
     */
    private WebViewAuthType mWebviewAuthType;
    /**
     * Set once any callback has been sent, so onDestroy does not send a USER_CANCELED on top of
     * it.
     */
    private boolean mSentCancelInternalCallback;
    /**
     * Stays false until the first onResume; a later resume with it true means the user came back
     * without a redirect.
     */
    private boolean mShouldCloseCustomTab;

    private LoginData mLoginData;
    private boolean mIsTransfer;
    private boolean mIsOnlyOneCountry;

    private MetaData mMetaData;

    /**
     * Set in launchUrl and cleared by the first onNewIntent, so each launch logs at most one end
     * event.
     */
    String mCurrentUrl;

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_custom_tab");
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();

        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(false);
        }

        // Reset on every view creation so a recreated view starts with no callback sent and no
        // pending close.
        mShouldCloseCustomTab = false;
        mSentCancelInternalCallback = false;

        // The redirect reaches this fragment only through the single-top activity's listener;
        // under any other host nothing is initialized or launched.
        if (getActivity() instanceof NcSingleTopActivity) {
            ((NcSingleTopActivity) getActivity()).setOnNewIntentEventListener(this);

            initialize();
        }
    }

    private void initialize() {
        Bundle args = getArguments();
        // Missing arguments finish the fragment without sending any callback.
        if (args == null) {
            finish();
            return;
        }

        // 1. Action
        mAction = args.getInt("extra_action", 99);

        // 2. Webview Type
        mWebviewAuthType = args.getBoolean("extra_key_is_client_code") ? WebViewAuthType.GET_CLIENT_CODE : WebViewAuthType.LOGIN;

        // 3. MetaData
        mMetaData = (MetaData) args.getSerializable("extra_key_metadata");
        if (mMetaData == null) {
            mMetaData = MetaData.get();
        }

        // 99. Force default. Execute callback and finish
        if (mAction == 99) {
            // A missing extra_action falls back to 99, which reports UNKNOWN as a failure and
            // closes before any URL is built.
            InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), false, NcError.Error.UNKNOWN.getErrorCode());
            dismissProgress();
            finish();
            return;
        }

        // 4. NcLoginType
        String loginTypeStr = args.getString("extra_key_login_type", "");
        // get may return null for an unrecognized string; that case becomes Unknown below.
        mLoginType = NcLoginType.get(loginTypeStr);

        // 5. LoginData
        mLoginData = (LoginData) args.getSerializable("extra_key_login_data");

        // 6. Only for transfer
        mIsTransfer = args.getBoolean("extra_key_is_transfer");

        // 7. Country Setting
        mIsOnlyOneCountry = args.getBoolean("extra_key_is_only_one_country");

        if (mLoginType == null) {
            mLoginType = NcLoginType.Unknown;
        }

        // Types not listed, such as Unknown, launch nothing and leave the fragment open.
        switch (mLoginType) {
            case Ncj:
            case Nct:
                // Ncj and Nct also get custom_params that list the extra login buttons allowed by
                // the global configuration.
                UriBuilder uriBuilder = buildThirdPartyAuthWebUrl(mLoginType, true, mWebviewAuthType);
                String redirectUrl = getBranchWebUrl(uriBuilder, mLoginType);
                launchUrl(redirectUrl);
                break;
            case Facebook:
            case Line:
            case PlayStation:
            case Nintendo:
            case Twitter:
                launchUrl(buildThirdPartyAuthWebUrl(mLoginType, true, mWebviewAuthType).toString());
                break;
            case Google:
                // Google gets a fixed custom_params value instead of the branch list.
                launchUrl(getGoogleThirdPartyWebUrl(buildThirdPartyAuthWebUrl(mLoginType, true, mWebviewAuthType)));
                break;
            default:
                break;
        }
    }

    private void launchUrl(String url) {
        LogUtils.d(TAG, "PageLoading::LaunchUrl: " + System.currentTimeMillis() + ": " + url);
        // Remembered so onNewIntent can pair the end log with this start log.
        mCurrentUrl = url;

        sendScvLogStart(url);

        LogUtils.d(TAG, "launchUrl: " + url);
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        try {
            // Chrome Custom Tab
            intent.intent.setPackage(CHROME_PACKAGE_NAME);
            intent.launchUrl(mContext, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // Reached only when Chrome is missing; other custom-tab browsers are tried before a
            // plain browser.
            ArrayList<ResolveInfo> customTabsPackages = listCustomTabsPackages(mContext);

            if (!customTabsPackages.isEmpty()) {
                // Picks the earliest-installed of the candidates; the list is non-empty here, so
                // the name is not null.
                String packageName = getDefaultCustomTabBrowserPackageName(customTabsPackages);
                intent.intent.setPackage(packageName);
                intent.launchUrl(mContext, Uri.parse(url));
            } else if (isDefaultBrowserAvailable()) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent2);
            } else {
                // No usable browser: the flag is set before the callback so onDestroy adds no
                // cancel.
                mSentCancelInternalCallback = true;
                InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), false, NcError.Error.BROWSER_NOT_FOUND.getErrorCode());
                dismissProgress();
                finish();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the first redirect after a launch sends the end log, because the URL is cleared
        // here.
        if (mCurrentUrl != null) {
            String url = mCurrentUrl;
            mCurrentUrl = null;

            String intent_data = null;
            LogUtils.d(TAG, "PageLoading::onNewIntent: " + url);
            Uri uri = intent.getData();
            if (uri != null) {
                intent_data = uri.toString();
            }

            sendScvLogEnd(url, intent_data);
        }

        LogUtils.d(TAG, "intent.getData() host: " + (intent.getData() != null ? intent.getData().getHost() : null));
        Uri data = intent.getData();
        String host = null;
        if (data != null) {
            host = data.getHost();
        }
        // Intents with no data or no host are ignored, and the fragment stays open.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        String token, loginType;
        switch (host) {
            // loginType starts as the launching type; a non-empty auth_provider_code replaces it,
            // and a code that get does not know becomes Unknown's code.
            case "nc_authn_token": // nc_authn_token 에 의한 응답
                token = data.getQueryParameter("authn_token");
                LogUtils.d(TAG, "uri authn_token received: " + !TextUtils.isEmpty(token));

                loginType = mLoginType.getCode();
                String authProviderCode = data.getQueryParameter("auth_provider_code");
                LogUtils.d(TAG, "uri loginType: " + authProviderCode);

                if (!TextUtils.isEmpty(authProviderCode)) {
                    NcLoginType ncLoginType = NcLoginType.get(authProviderCode);
                    LogUtils.d(TAG, "= convertedLoginType: " + ncLoginType);
                    loginType = (ncLoginType != null) ? ncLoginType.getCode() : NcLoginType.Unknown.getCode();
                    LogUtils.d(TAG, "= authProviderCode: " + loginType);
                } else if ("consent_required".equals(data.getQueryParameter("error_code"))) {
                    // 사용자 인증 취소
                    response(false, NcError.Error.USER_CANCELED.getErrorCode());
                    return;
                }

                // Arguments in order: success, false, the token (possibly null), the login type
                // code, the stored LoginData and every other query parameter from the redirect.
                response(true, false, token, loginType, mLoginData, getCustomParams(data));
                break;

            case "oauth_client_code":
                // The client code is sent under the GET_CLIENT_CODE callback id whatever
                // mWebviewAuthType is. Hosts not listed fall through without any callback.
                token = data.getQueryParameter("code");
                LogUtils.d(TAG, "uri clientCode received: " + !TextUtils.isEmpty(token));
                responseClientCode(true, token);
                break;

            case "select_country":
                countrySelection();
                break;

            case "guest_login":
                loginGuest();
                break;
        }
    }

    private void sendScvLogStart(String url) {
        NcJSONObject param = new NcJSONObject();
        param.put("browser", "customtab");
        param.put("url", url);
        ApiLogManager.get().npLogStart(mMetaData, param);
    }

    private void sendScvLogEnd(String url, String intent_data) {
        // Takes a fresh sequence id from the metadata for each end log; zeroClick is always
        // reported as true.
        int log_seq = mMetaData.nextLogSequenceId();
        String domain = Uri.parse(url).getHost();
        boolean zeroClick = true;

        NcJSONObject result = new NcJSONObject();
        result.put("browser", "customtab");
        result.put("url", url);
        result.put("intent_data", intent_data);
        ApiLogManager.get().npLogEnd(log_seq, domain, url, zeroClick, result, mMetaData);
    }

    private void response(Object... params) {
        // Shows progress, then dismisses it after the callback; the flag is set before the
        // callback so onDestroy stays silent.
        showProgress(false, false);
        mSentCancelInternalCallback = true;
        InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), params);
        dismissProgress();
        finish();
    }

    private void countrySelection() {
        boolean goRegister = true;
        boolean needAuth = true;
        mSentCancelInternalCallback = true;
        // Tells the caller to go to registration, with auth still needed and the original
        // LoginData.
        InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), needAuth, goRegister, mLoginData);
        dismissProgress();
        finish();
    }

    private void loginGuest() {
        mSentCancelInternalCallback = true;
        // Reports success with no token and the Guest login type code.
        InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), true, false, null, NcLoginType.Guest.getCode());
        dismissProgress();
        finish();
    }

    private void responseClientCode(Object... params) {
        mSentCancelInternalCallback = true;
        InternalCallbackHelper.executeCallback(WebViewAuthType.GET_CLIENT_CODE.getCallbackId(), params);
        dismissProgress();
        finish();
    }

    @Override
    protected boolean onBackPressed() {
        if (mLoginType == null) {
            mLoginType = NcLoginType.Unknown;
        }

        // Google and Unknown finish here without a callback, and onDestroy sends none for them
        // either. Returning true marks the back press as handled.
        switch (mLoginType) {
            case Ncj:
            case Nct:
            case Facebook:
            case Line:
            case PlayStation:
            case Nintendo:
            case Twitter:
                // 사용자 인증 취소
                mSentCancelInternalCallback = true;
                InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), false, NcError.Error.USER_CANCELED.getErrorCode());
                dismissProgress();
                break;
        }
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after creation only arms the flag. Example: the fragment resumes and
        // the flag becomes true; the tab opens; the user closes it without a redirect; the next
        // resume sees true and finishes.
        if (mShouldCloseCustomTab) {
            if (mLoginType == null) {
                mLoginType = NcLoginType.Unknown;
            }

            // Ncj and Nct are not cancelled here; they finish without a flag, so onDestroy sends
            // their USER_CANCELED.
            switch (mLoginType) {
                case Facebook:
                case Line:
                case PlayStation:
                case Nintendo:
                case Twitter:
                    // 사용자 인증 취소
                    mSentCancelInternalCallback = true;
                    InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), false, NcError.Error.USER_CANCELED.getErrorCode());
                    dismissProgress();
                    break;
            }
            finish();
        }

        mShouldCloseCustomTab = true;

        LogUtils.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag stops a USER_CANCELED when onBackPressed or onResume already sent one, or a
        // result was sent.
        // Google and Unknown never get a cancel callback from these paths.
        if (!mSentCancelInternalCallback) {
            if (mLoginType == null) {
                mLoginType = NcLoginType.Unknown;
            }

            switch (mLoginType) {
                case Ncj:
                case Nct:
                case Facebook:
                case Line:
                case PlayStation:
                case Nintendo:
                case Twitter:
                    mSentCancelInternalCallback = true;
                    InternalCallbackHelper.executeCallback(mWebviewAuthType.getCallbackId(), false, NcError.Error.USER_CANCELED.getErrorCode());
                    dismissProgress();
            }
        }

        // finish is called whether or not a callback was sent.
        finish();

        LogUtils.d(TAG, "onDestroy");
    }

    String getDefaultCustomTabBrowserPackageName(ArrayList<ResolveInfo> packageList) {
        PackageManager pm = mContext.getPackageManager();

        // Keeps the package with the smallest firstInstallTime. A package whose info lookup fails
        // keeps Long.MAX_VALUE and wins only if it comes first and nothing installed earlier
        // follows. Example: [A failed, B 1000, C 500] gives A, then B, then C.
        long minCreationTime = Long.MAX_VALUE;
        String defaultBrowserName = null;
        for (ResolveInfo resolveInfo : packageList) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

            long createTime = Long.MAX_VALUE;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                createTime = packageInfo.firstInstallTime;
            } catch (Exception e) {
                LogUtils.e(TAG, packageName + " packageInfo Error : " + e.getMessage());
            }

            if ((defaultBrowserName == null) || (minCreationTime > createTime)) {
                defaultBrowserName = packageName;
                minCreationTime = createTime;
            }
        }
        return defaultBrowserName;
    }

    ArrayList<ResolveInfo> listCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // A generic http VIEW intent lists every installed browser activity.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        final int MATCH_ALL = 0x00010000;
        List<ResolveInfo> resolvedActivityList =
                pm.queryIntentActivities(activityIntent, MATCH_ALL);

        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            String packageName = info.activityInfo.packageName;
            serviceIntent.setPackage(packageName);

            // A browser counts only if its package also answers the CustomTabsService action and
            // is not on the blacklist.
            ResolveInfo serviceInfo = pm.resolveService(serviceIntent, 0);

            if (serviceInfo != null && customBrowserBlackList.contains(packageName) == false) {
                packagesSupportingCustomTabs.add(info);
            }
        }

        return packagesSupportingCustomTabs;
    }

    private boolean isDefaultBrowserAvailable() {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse("http://"));

        final String MATCH_ALL = "0x00010000";
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(browserIntent, Integer.decode(MATCH_ALL));

        if (resolveInfo != null) {
            // A resolved ResolverActivity means the system chooser would appear, so no single
            // default browser is set.
            if (resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity") == false) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

                if (externalBrowserWhiteList.contains(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private String getBranchWebUrl(UriBuilder builder, NcLoginType loginType) {
        // Candidate extra buttons; a new list is built for each call so remove does not affect
        // shared state.
        List<NcLoginType> typeList = new ArrayList<>(Arrays.asList(NcLoginType.Steam, NcLoginType.Nintendo, NcLoginType.Guest));

        String customParams = "";
        // Transfer flows hide the country button and never offer guest login.
        if (mIsTransfer) {
            customParams = "hide_country_button=true";
            typeList.remove(NcLoginType.Guest);
        }

        // Sets the same value as transfer, so setting both flags still gives one parameter.
        if (mIsOnlyOneCountry) {
            customParams = "hide_country_button=true";
        }

        List<String> typeOfListString = new ArrayList<>();
        String type;
        // A candidate is kept only if the global configuration lists it for the launching type,
        // and "_login" is appended to its code.
        for (NcLoginType t : typeList) {
            type = fetchThirdPartyLoginTypeFromGlobal(loginType, t);
            if (!TextUtils.isEmpty(type)) {
                StringBuilder sb = new StringBuilder();
                type = sb.append(type).append("_login").toString();

                typeOfListString.add(type);
            }
        }

        if (typeOfListString.isEmpty() == false) {
            String finalTypeListString = String.join(" ", typeOfListString);

            if (!customParams.isEmpty()) {
                customParams += "&";
            }

            // With transfer and two matches, the result is
            // hide_country_button=true&view=ncsdk&provider=<scheme>&action=<code1>_login
            // <code2>_login.
            customParams = String.format("%sview=%s&provider=%s&action=%s", customParams, "ncsdk", getCustomScheme(), finalTypeListString);
        }

        LogUtils.d(TAG, "not encoded customParams: " + customParams);
        // The whole string is encoded as one value, so its own & and = survive inside
        // custom_params.
        customParams = Utils.UrlEncode(customParams);
        LogUtils.d(TAG, "customParams(" + typeOfListString.size() + "): " + customParams);

        // Nothing is added when neither flag is set and no candidate matched.
        if (!TextUtils.isEmpty(customParams)) {
            builder.param("custom_params", customParams);
        }
        return builder.toString();
    }

    private String getGoogleThirdPartyWebUrl(UriBuilder builder) {
        // Fixed Google parameters that ask for account selection; encoded the same way as the
        // branch list.
        String customParams = "prompt=select_account&ui_mode=false";
        customParams = Utils.UrlEncode(customParams);
        builder.param("custom_params", customParams);
        LogUtils.d(TAG, "getGoogleThirdPartyWebUrl customParams: " + builder);
        return builder.toString();
    }

    private String fetchThirdPartyLoginTypeFromGlobal(NcLoginType loginType, NcLoginType thirdpartyType) {
        boolean hasNctThirdParty = false;
        boolean hasNcjThirdParty = false;

        // Expected to be a JSON object with "nct" and "ncj" arrays of login type codes.
        String globalLoginType = NcEnvironment.get().getGlobalLoginType();

        if (globalLoginType != null) {
            try {
                JSONObject tempJson = new JSONObject(globalLoginType);
                JSONArray nctTempArray = tempJson.optJSONArray("nct");
                JSONArray ncjTempArray = tempJson.optJSONArray("ncj");

                if (nctTempArray != null && nctTempArray.length() > 0) {
                    for (int i = 0; i < nctTempArray.length(); i++) {
                        if (thirdpartyType.getCode().equals(nctTempArray.optString(i))) {
                            hasNctThirdParty = true;
                        }
                    }
                }

                if (ncjTempArray != null && ncjTempArray.length() > 0) {
                    for (int i = 0; i < ncjTempArray.length(); i++) {
                        if (thirdpartyType.getCode().equals(ncjTempArray.optString(i))) {
                            hasNcjThirdParty = true;
                        }
                    }
                }

                LogUtils.d(TAG, "hasNct3rdparty: " + hasNctThirdParty);
                LogUtils.d(TAG, "hasNcj3rdparty: " + hasNcjThirdParty);
            } catch (JSONException e) {
                // On a parse error both flags stay false, so the method returns null.
                LogUtils.e(TAG, "org.json.JSONException : ", e);
            }
        }

        // Only the array for the launching type counts; for types other than Nct and Ncj the
        // result is always null.
        if ((loginType == NcLoginType.Nct && hasNctThirdParty) || (loginType == NcLoginType.Ncj && hasNcjThirdParty)) {
            return thirdpartyType.getCode();
        }

        return null;
    }

    private HashMap<String, String> getCustomParams(Uri uri) {
        Set<String> keySet = uri.getQueryParameterNames();
        HashMap<String, String> params = new HashMap<>();
        // Copies every query parameter except the token. For a repeated key, getQueryParameter
        // keeps only its first value.
        for (String key: keySet) {
            if (TextUtils.equals(key, "authn_token")) {
                continue;
            }

            params.put(key, uri.getQueryParameter(key));
        }
        return params;
    }
}
