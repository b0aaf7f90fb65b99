/*
 * Holds a lazily created singleton that sits between the SDK's public calls and its HTTP,
 * permission and browser helpers, reporting outcomes through NcCallback objects. API calls and SSO
 * URL generation read the stored session or fetch an authn token, send a request, and on failure
 * pass the response through checkSessionError before reporting an error. Web pages open either in
 * an in-app dialog or in an external browser; SSO variants wrap the target URL as the return_url
 * of the login SSO endpoint. Permission requests and the in-app web view return their results
 * through InternalCallbackHelper, so each registers its callback before starting its screen. The
 * instance also caches the advertising id and its permission flag, keeps a bounded history of SDK
 * versions, and resets stored country codes that no enum value recognizes.
 */
package com.sybenex.android.mop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.core.app.ActivityCompat;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.RequestPermissionFragment;
import com.sybenex.android.mop.utils.EncUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.UriBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformSdkManager extends BaseManager {

    private static final String TAG = PlatformSdkManager.class.getSimpleName();
    private static final String VALUE_OS_ANDROID = "android";
    private static final String VALUE_SDK_NCMOP = "ncmop";
    private static final String KEY_ADID = "adid";
    private static final String KEY_ADID_PERMISSION = "has_adid_permission";

    private String mCachedAdid; // Cached latest adid value in background
    /**
     * Boxed so that null can mean "not yet fetched"; it is filled by the callback in
     * getCachedAdidPermission.
     */
    private Boolean mCachedAdidPermission;

    /**
     * Upper bound on entries kept by checkAndUpdateSdkVersionHistory; older timestamps are removed
     * once the count exceeds it.
     */
    private static final int MAX_OF_VERSION_HISTORY = 5;

    private PlatformSdkManager() {}

    private static PlatformSdkManager mInstance;

    /**
     * Sentinel meaning that the method string matched none of the four supported verbs; it lies
     * outside the codes 0 to 3 used below.
     */
    private static final int INVALID_HTTP_METHOD = -9999;

    /**
     * Double-checked locking: the outer null test avoids taking the class lock once the instance
     * exists, and the inner test stops two threads that both passed the outer test from each
     * creating one.
     */
    public static PlatformSdkManager get() {
        if (mInstance == null) {
            synchronized (PlatformSdkManager.class) {
                if (mInstance == null) {
                    mInstance = new PlatformSdkManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * With no stored session, no request is sent and control goes to logoutInternalWithCallback
     * instead.
     */
    void callApi(String method, String path, JSONObject params,
            final NcCallback callback, final MetaData metaData) {
        String sessionId = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionId)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        int httpMethod = INVALID_HTTP_METHOD;
        // Matching is case-insensitive, so "GET" and "get" both map to 0. Any other verb leaves
        // the sentinel in place and produces INVALID_PARAMETER.
        switch (method.toLowerCase()) {
            case "get":
                httpMethod = 0; // GET
                // GET requests never carry a body, so any params the caller supplied are dropped
                // here.
                params = null;
                break;
            case "post":
                httpMethod = 1; // POST
                break;
            case "put":
                httpMethod = 2; // PUT
                break;
            case "delete":
                httpMethod = 3; // DELETE
                break;
        }

        if (httpMethod == INVALID_HTTP_METHOD) {
            if (callback != null) {
                callback.onCompleted(
                    NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        final NcHttpRequest request = new NcHttpRequest(
                httpMethod, path, params, accessToken,
                33,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse httpResponse) {
                        NcJSONObject data = httpResponse.getData();
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    }

                    @Override
                    public void onError(HttpResponse httpResponse) {
                        // The error response goes through checkSessionError before the caller sees
                        // it, and the caller is answered only from its completion callback.
                        checkSessionError(httpResponse, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse httpResponse) {
                                if (callback != null) {
                                    callback.onCompleted(
                                        NcResultBuilder.buildError(metaData.getApiDomain(), httpResponse));
                                }
                            }
                        }, metaData);
                    }
                });
        request.execute(metaData);
    }

    void setTheme(int themeType, JSONObject attrs) {
        NcStyle.get().setColor(themeType, attrs);
    }

    void getTheme(final NcCallback callback, MetaData data) {
        NcStyle.get().toJsonString(callback, data);
    }

    /**
     * Supplies the theme and locale query parameters that getSsoUrl and openExternalBrowser append
     * to web URLs. Each value is a one-element array, matching the multi-valued map shape, and the
     * theme name is lowercased.
     */
    public Map<String, String[]> getWebExtraParams() {
        String languageCode = NcPlatformSdk.getLanguageCodeInternal();

        // theme and locale parameters are needed.
        final Map<String, String[]> extraParams = new HashMap<String, String[]>();
        extraParams.put("theme", new String[]{
            NcStyle.get().getThemeType().getTypeName().toLowerCase()
        });
        extraParams.put("locale", new String[]{languageCode});

        return extraParams;
    }

    /**
     * Builds query parameters for the customer service page. When a cached advertising id exists,
     * the string "created=<URL-encoded timestamp>&adidResult=true&adid=<id>" is encrypted with the
     * public key from EncUtils, URL-encoded and stored under "adid". If there is no cached id, or
     * encryption throws, the "adid" key is left out, while the sdk, version, os, appId and
     * appVersion keys are always added.
     */
    public Map<String, String[]> getWebExtraParamsForCustomerService() {

        Map<String, String[]> extraParams = new HashMap<>();

        // This may return null on first use, because the cache is filled by an asynchronous
        // lookup.
        String advertisingId = get().getCachedAdid();

        if (NcPlatformSdk.getLanguageCodeInternal() != null) {
            NcPlatformSdk.getLanguageCodeInternal();
        }

        // The timestamp has millisecond precision and a timezone offset. It is URL-encoded before
        // being placed inside the plaintext that gets encrypted.
        String timeHistory = Utils
            .getFullDateTimeForDateFormat(System.currentTimeMillis(),
                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

        String encodeTime = null;
        try {
            encodeTime = URLEncoder.encode(timeHistory, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "UnsupportedEncodingException", e);
        }

        String adid = null;
        if (!TextUtils.isEmpty(advertisingId)) {
            StringBuilder adidBuilder = new StringBuilder();
            adidBuilder.append("created=").append(encodeTime)
                .append("&adidResult=true")
                .append("&adid=").append(advertisingId);
            adid = adidBuilder.toString();
            try {
                String encryptedAdid = EncUtils
                    .encrypt(adid, EncUtils.getPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDl10D5x2KYanX5UtWHIzc+GrYqv1HggMTnzQykH3d3bVOZQrzS6nKgPl2F5z0yinrQo11UziucwqTob/bvz+GX7e0PoLDXLKxsosNNR1zXf0b+FSfzEX0fvhHlDeAJHU1nINjNaxbygsHHwkhqx6562E3l/7JSVkir3zf+vDmr9wIDAQAB"));
                String urlEncode = URLEncoder.encode(encryptedAdid, "UTF-8");
                extraParams.put("adid", new String[]{urlEncode});
            } catch (Exception e) {
                LogUtils.e(TAG, "Encrypt Exception", e);
            }
        }

        String sdkType = VALUE_SDK_NCMOP;
        String sdkVersion = NcPlatformSdk.getSdkVersionInternal();
        String appId = NcPlatformSdk.getAppIdInternal();
        String appVersion = NcPlatformSdk.getAppVersionInternal();
        String osType = VALUE_OS_ANDROID;

        extraParams.put("sdk", new String[]{sdkType});
        extraParams.put("version", new String[]{sdkVersion});
        extraParams.put("os", new String[]{osType});
        extraParams.put("appId", new String[]{appId});
        extraParams.put("appVersion", new String[]{appVersion});

        return extraParams;
    }

    void checkPermissions(Activity activity, String[] permissions, NcCallback callback,
            MetaData data) {
        // On devices below API 23, or apps targeting below it, permissions are granted at install
        // time, so success is reported without checking anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || NcDeviceUtils
            .getTargetSdkVersion(activity) < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
        } else {
            try {
                boolean existNotGrantedPermission = false;
                // The loop only sets a flag. One denied permission is enough to request the whole
                // array. For example, {"NOTIFICATIONS", CAMERA} on API 32 maps the first entry to
                // POST_NOTIFICATIONS and skips it, so only CAMERA is checked.
                for (String permission : permissions) {
                    if ("NOTIFICATIONS".equals(permission)) {
                        // This reassigns only the loop variable. The array passed on to
                        // buildSuccessAllGrantedPermission and requestPermission still holds the
                        // literal "NOTIFICATIONS".
                        permission = Manifest.permission.POST_NOTIFICATIONS;
                    }
                    // An empty entry, or the notification permission below API 33, is skipped.
                    if (TextUtils.isEmpty(permission)
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && permission.equals(Manifest.permission.POST_NOTIFICATIONS))) {
                        continue;
                    }
                    if (ActivityCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                        existNotGrantedPermission = true;
                    }
                }
                if (!existNotGrantedPermission) {
                    if (callback != null) {
                        callback.onCompleted(
                            RequestPermissionFragment.buildSuccessAllGrantedPermission(
                                permissions));
                    }
                    return;
                }
            } catch (NoSuchMethodError e) {
                if (callback != null) {
                    callback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
                }
                return;
            }
            try {
                requestPermission(activity, permissions, callback);
            } catch (IllegalArgumentException e) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(data.getApiDomain(),
                            NcError.Error.INVALID_PERMISSION));
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(data.getApiDomain(),
                            NcError.Error.UNKNOWN));
                }
            }
        }
    }

    // Private methods

    private static void requestPermission(final Activity activity, final String[] permissions,
            final NcCallback callback) {
        // The callback must be registered before the activity starts so that
        // RequestPermissionFragment has a receiver for its result. The first argument is expected
        // to be an NcResult, and exceptions thrown by the caller's callback are logged rather than
        // propagated.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS
                , new InternalCallback() {
                @Override
                public Object callback(Object... objects) {
                    if (callback != null) {
                        try {
                            callback.onCompleted((NcResult)objects[0]);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "Exception : ", e);
                        }
                    }
                    return null;
                }
            });
        Bundle bundle = new Bundle();
        // The key "extra_key_permissions" is how the started screen receives the permission list.
        bundle.putStringArray("extra_key_permissions", permissions);
        Utils.startNcActivity(activity, RequestPermissionFragment.class, bundle);
    }

    /**
     * Returns whatever mCachedAdid holds at the moment of return. While it is null, every call
     * starts another advertising id lookup, and that lookup's callback stores the "adid" field
     * whenever it completes.
     */
    public String getCachedAdid() {
        if (mCachedAdid == null) {
            NcUtil.getAdvertisingIdInternal(NcPlatformSdk.getApplicationContext(),
                new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        mCachedAdid = result.getData().optString(KEY_ADID);
                    }
                });
        }
        return mCachedAdid;
    }

    void openWebView(final Activity activity, String url, final boolean withSso, boolean external,
            final NcCallback callback, final MetaData data) {
        if (url == null) {
            url = "";
        }
        Uri uri = Uri.parse(url);

        final String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            url = "http://" + url;
        }

        if(external) {
            openExternalBrowser(activity, url, withSso, callback, data);
        } else {
            openInAppBrowserUsingDialogFragment(activity, url, withSso, callback, data);
        }
    }

    /**
     * Completes with a JSON object whose "url" field is the SSO login URL built by getSsoUrl from
     * a fresh authn token. An empty session is reported as INVALID_SESSION without making a
     * request.
     */
    void generateSsoUrl(final String prefixSsoUrl, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_SESSION));
            return;
        }

        AuthManager.get().authnToken(NcEnvironment.get().getPlayncAppId(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                NcJSONObject data = httpResponse.getData();
                String authnToken = data.optString("authn_token");

                String ssoUrl = getSsoUrl(authnToken, prefixSsoUrl);

                NcJSONObject result = new NcJSONObject();
                result.put("url", ssoUrl);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse httpResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), httpResponse));
                        }
                    }
                }, metaData);
            }
        }, metaData);
    }

    /**
     * The return_url is built from prefixSsoUrl plus the theme and locale parameters. Both it and
     * the token are URL-encoded before being added as query parameters of the login API's
     * "/login/sso" path, along with app_id. If encoding throws, both values stay null.
     */
    String getSsoUrl(String authnToken, String prefixSsoUrl) {
        String encodedAuthToken = null, encodedUri = null;
        try {
            UriBuilder uriBuilder = UriBuilder.create().path(prefixSsoUrl);
            uriBuilder.param(getWebExtraParams());

            encodedAuthToken = URLEncoder.encode(authnToken, "UTF-8");
            encodedUri = URLEncoder.encode(uriBuilder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
        }

        String formatString =  "%s%s";
        String playncApiUrl = NcEnvironment.get().getLoginApiUrl();
        String ssoUrl = String.format(formatString, playncApiUrl, "/login/sso");
        String appId = NcPlatformSdk.getAppIdInternal();

        String requestUri = UriBuilder.create()
                .path(ssoUrl)
                .param("app_id", appId)
                .param("authn_token", encodedAuthToken)
                .param("return_url", encodedUri)
                .toString();

        // The full request URI carries the authn token, so only the base URL is logged.
        LogUtils.d(TAG, "sso requestUrl: " + ssoUrl);

        return requestUri;
    }

    private void openExternalBrowser(final Activity activity, final String prefixSsoUrl, final boolean withSso,
            final NcCallback callback, final MetaData data) {
        // With SSO, the browser opens only after the authn token request succeeds. Here a token
        // failure is reported directly, without going through checkSessionError.
        if (withSso) {
            AuthManager.get().authnToken(NcEnvironment.get().getPlayncAppId(), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    NcJSONObject responseData = httpResponse.getData();
                    String authnToken = responseData.optString("authn_token");

                    String requestUri = getSsoUrl(authnToken, prefixSsoUrl);

                    startExternalBrowser(activity, requestUri, callback, data);
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(data.getApiDomain(), httpResponse));
                    }
                }
            }, data);
            return;
        }

        // Without SSO, the URL is opened as given, with only the theme and locale parameters
        // added.
        UriBuilder uriBuilder = UriBuilder.create().path(prefixSsoUrl);
        uriBuilder.param(getWebExtraParams());

        String requestUri = uriBuilder.toString();
        startExternalBrowser(activity, requestUri, callback, data);
    }

    private void openInAppBrowserUsingDialogFragment(final Activity activity, final String prefixSsoUrl,
                                                   final boolean withSso, NcCallback callback, final MetaData data) {
        // Registered before the dialog is shown. The dialog reports a Boolean success flag as the
        // first argument and, on failure, an HttpResponse as the second, which becomes the error
        // result.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW
        , new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                LogUtils.d(TAG, "openInAppBrowserUsingDialogFragment callback");
                boolean ret = (Boolean) objects[0];
                NcResult result = NcResultBuilder.buildSuccess();
                if (!ret) {
                    HttpResponse httpResponse = (HttpResponse) objects[1];
                    result = NcResultBuilder.buildError(data.getApiDomain(),
                            httpResponse);
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
                return null;
            }
        });
        NcWebViewDialogFragment dialog = NcWebViewDialogFragment.newInstance(
                50,
                0,
                prefixSsoUrl,
                withSso,
                data);
        // Uses the platform fragment manager of the activity, not a support library one.
        dialog.show(activity.getFragmentManager(), "NcWebViewFragment");
    }

    /**
     * Success is reported as soon as startActivity returns. Any exception, such as no app being
     * able to handle ACTION_VIEW for the URI, is reported as BROWSER_NOT_FOUND.
     */
    void startExternalBrowser(Activity activity, String requestUri,
                              NcCallback ncCallback, MetaData data) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUri));
            activity.startActivity(intent);

            if (ncCallback != null) {
                ncCallback.onCompleted(NcResultBuilder.buildSuccess());
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "start activity : %s", e.getMessage());
            if (ncCallback != null) {
                ncCallback.onCompleted(NcResultBuilder.buildError(data.getApiDomain(),
                        NcError.Error.BROWSER_NOT_FOUND));
            }
        }
    }

    /**
     * Follows the same lazy pattern as getCachedAdid, so the result can be null until the
     * Utils.hasAdidPermission callback has stored the "has_adid_permission" flag.
     */
    public Boolean getCachedAdidPermission() {
        if (mCachedAdidPermission == null) {
            Utils.hasAdidPermission(NcPlatformSdk.getApplicationContext(), new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    mCachedAdidPermission = result.getData().optBoolean(KEY_ADID_PERMISSION);
                }
            });
        }
        return mCachedAdidPermission;
    }

    void checkAndUpdateSdkVersionHistory() {
        String currentSdkVersion = NcPlatformSdk.getSdkVersionInternal();
        String oldSdkVersion = NcPreference.getCurrentSdkVersion();
        // An unchanged version, including both values being null, leaves the stored history
        // untouched.
        if (TextUtils.equals(currentSdkVersion, oldSdkVersion)) {
            return;
        }

        // The current version is saved before the history is updated, so the next launch with the
        // same version returns early above.
        NcPreference.putCurrentSdkVersion(currentSdkVersion);

        LongSparseArray<String> sdkVersionHistory = NcPreference.getSdkVersionHistory();
        // LongSparseArray keeps keys sorted in ascending order. Using the timestamp as the key
        // means index 0 is always the earliest entry, so repeatedly removing index 0 drops the
        // oldest. For example, 6 entries with a limit of 5 gives subtractSize 1, and one removal.
        sdkVersionHistory.put(System.currentTimeMillis(), currentSdkVersion);

        // Drop the oldest entries beyond the history limit.
        int sparseSize = sdkVersionHistory.size();
        int subtractSize = sparseSize - MAX_OF_VERSION_HISTORY;
        if (subtractSize > 0) {
            for (int i = 0; i < subtractSize; i++) {
                sdkVersionHistory.removeAt(0);
            }
        }

        NcPreference.putSdkVersionHistory(sdkVersionHistory);
    }

    /**
     * An empty stored code is left as is. A non-empty code that matches no
     * MultinationalCountryCodeType is replaced with the GLOBAL code.
     */
    void migrateCountryCodeType() {
        String countryCode = NcPreference.getMultinationalLoginCountryCode();
        if(!TextUtils.isEmpty(countryCode)){
            if(!validCountryCode(countryCode)){
                NcPreference.putMultinationalLoginCountryCode(MultinationalCountryCodeType.GLOBAL.getCountryCode());
            }
        }
    }

    /**
     * Linear search over all enum constants, using case-sensitive equality.
     */
    private Boolean validCountryCode(String countryCode) {
        for (MultinationalCountryCodeType codeType : MultinationalCountryCodeType.values()) {
            if(codeType.getCountryCode().equals(countryCode)){
                return true;
            }
        }
        return false;
    }

}
