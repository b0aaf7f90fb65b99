/*
 * Keeps the process-wide identity and settings of the SDK in static volatile fields and exposes
 * them at two levels. Public calls tag a MetaData with their API name, run Validate, and close the
 * call through ApiLogManager. The *Internal methods read or write the fields directly. initialize
 * captures the application context, app id, signature and version, persists the version, seeds the
 * language and country codes, and runs the manager's version-history and country-code steps before
 * setting the initialized flag. Language and country are loaded lazily from NcPreference only once
 * a context exists, so calls made earlier fall back to the device locale without persisting
 * anything. Asynchronous calls wrap the caller's callback through ApiLogHelper and hand off to
 * PlatformSdkManager.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.AgreementDialog;
import com.sybenex.android.mop.internal.EventReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LanguageUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry points of the platform layer: initialisation, app identity, environment, language,
 * country, theme, web views, permissions, the agreement dialog and raw API calls. The *Internal
 * methods are for the SDK's own code; they neither validate nor log.
 */
public class NcPlatformSdk {
    private static final String TAG = NcPlatformSdk.class.getSimpleName();

    /**
     * Null until initialize or setApplicationContext runs. Every NcPreference read and write in
     * the language and country paths is skipped while this is null.
     */
    private static volatile Context mApplicationContext;
    private static volatile String mAppId;
    private static volatile String mAppSignature;
    private static volatile String mAppVersion;
    /**
     * Cache of the stored language code. Null means not yet loaded from NcPreference. An empty
     * string means it was loaded but unset, so it is not read again.
     */
    private static volatile String mLanguageCode;
    /**
     * Cache of the country code, with the same meaning for null as mLanguageCode.
     * refreshCountryCodeInternal overwrites it from the current locale.
     */
    private static volatile String mCountryCode;
    /**
     * Set true only as the last step of a successful initialize, and nothing in this class sets it
     * back to false.
     */
    private static volatile boolean mInitialized = false;
    private static volatile boolean mForceErrorPayComplete = false;

    private NcPlatformSdk() {
    }

    /**
     * Synchronized on the class, so two initialize calls cannot interleave. The plain setters are
     * not synchronized and can still run alongside it.
     */
    public static synchronized void initialize(Activity activity, String targetAppId, String appSignature,
                                               String appVersion, MetaData meta) {
        // ApiLogManager.end with this meta is reached only when initialization completes; every
        // early return skips it.
        meta = MetaData.get(meta).setApiInfo(TAG, "initialize", NcDomain.NcPlatformSdk_Initialize);

        Validate validate = new Validate(meta, false);
        validate.setLog("appVersion=%s", appVersion);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        validate.addValidator(new NotEmptyValidator("appVersion", appVersion));
        // A failed validator returns before any field changes, so a rejected call leaves any
        // earlier initialization in place.
        if (!validate.isValid()) {
            return;
        }
        // The signature is checked outside Validate and only logs a warning, but the effect is the
        // same: nothing is stored and mInitialized keeps its previous value.
        if (TextUtils.isEmpty(appSignature)) {
            LogUtils.w(TAG, "initialize Error : Argument appSignature cannot be null or empty.");
            return;
        }

        // The context must be stored first, because the language and country steps below read and
        // write NcPreference only when mApplicationContext is non-null.
        setApplicationContextInternal(activity);
        mAppId = targetAppId;
        mAppSignature = appSignature;
        mAppVersion = appVersion;
        NcPreference.putAppVersion(appVersion);

        // This runs only when no language code is stored. A code set through setLanguageCode
        // before initialize was held only in memory and is persisted here. Otherwise the supported
        // language for the device locale is stored, so a first run saves the device language and
        // later runs keep the stored choice.
        if (TextUtils.isEmpty(NcPreference.getLanguageCode())) {
            setLanguageCodeInternal(getLanguageCodeInternal());
        }
        // The country is derived from the locale only when neither memory nor preference holds
        // one. A stored country therefore survives restarts and locale changes until
        // refreshCountryCode is called.
        if (TextUtils.isEmpty(getCountryCodeInternal())) {
            refreshCountryCodeInternal();
        }

        // These steps run after the identity fields are stored and before mInitialized is set, so
        // isInitialized turns true only after both have returned.
        PlatformSdkManager.get().checkAndUpdateSdkVersionHistory();
        PlatformSdkManager.get().migrateCountryCodeType();

        mInitialized = true;
        LogUtils.i(TAG, "initialized[appId=%s, appVersion=%s, sdkVersion=%s]", targetAppId, appVersion,
                getSdkVersionInternal());
        ApiLogManager.get().end(meta);
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static Context getApplicationContext() {
        return mApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        MetaData meta = MetaData.get().setApiInfo(TAG, "setApplicationContext", NcDomain.NcPlatformSdk_SetApplicationContext);
        Validate validate = new Validate(meta, false);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) {
            return;
        }
        setApplicationContextInternal(context);
        ApiLogManager.get().end(meta);
    }

    /**
     * Prefers getApplicationContext() so that an Activity passed in is not the object retained,
     * and falls back to the given context when that returns null. A null argument leaves the
     * current context unchanged.
     */
    public static void setApplicationContextInternal(Context context) {
        if (context != null) {
            mApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static String getAppIdInternal() {
        return mAppId;
    }

    public static void setAppIdInternal(String appId) {
        mAppId = appId;
    }

    public static String getAppId() {
        return getAppId(null);
    }

    public static String getAppId(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getAppId", NcDomain.NcPlatformSdk_GetAppId);
        // On failed validation the caller receives null, which looks the same as an app id that
        // was never set.
        if (!new Validate(meta).isValid()) {
            return null;
        }
        String appId = getAppIdInternal();
        ApiLogManager.get().end(appId, meta);
        return appId;
    }

    public static String getAppSignatureInternal() {
        return mAppSignature;
    }

    public static void setAppSignatureInternal(String appSignature) {
        mAppSignature = appSignature;
    }

    public static String getAppSignature(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getAppSignature", NcDomain.NcPlatformSdk_GetAppSignature);
        if (!new Validate(meta).isValid()) {
            return null;
        }
        ApiLogManager.get().end(meta);
        return getAppSignatureInternal();
    }

    public static String getAppVersionInternal() {
        return mAppVersion;
    }

    public static String getAppVersion(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getAppVersion", NcDomain.NcPlatformSdk_GetAppVersion);
        if (!new Validate(meta).isValid()) {
            return null;
        }
        String appVersion = getAppVersionInternal();
        ApiLogManager.get().end(appVersion, meta);
        return appVersion;
    }

    /**
     * Updates both the in-memory version and the stored copy, as initialize does, so the two stay
     * equal. An empty version is rejected and neither copy changes.
     */
    public static void updateAppVersion(String appVersion, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "updateAppVersion", NcDomain.NcPlatformSdk_UpdateAppVersion);
        Validate validate = new Validate(meta);
        validate.addValidator(new NotEmptyValidator("appVersion", appVersion));
        if (!validate.isValid()) {
            return;
        }
        mAppVersion = appVersion;
        NcPreference.putAppVersion(appVersion);
        ApiLogManager.get().end(meta);
    }

    /**
     * Read from NcDeviceUtils and independent of initialize, so the SDK version is available
     * before the SDK is set up.
     */
    public static String getSdkVersionInternal() {
        return NcDeviceUtils.INSTANCE.getLibVersion();
    }

    public static String getSdkVersion(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getSdkVersion", NcDomain.NcPlatformSdk_GetSdkVersion);
        // The validation result is ignored, so the version is returned and logged whatever
        // Validate decides. setEnableLog, setEnvironment, getEnvironment, the language and country
        // getters and setTheme follow the same pattern.
        new Validate(meta, false).isValid();
        String sdkVersion = getSdkVersionInternal();
        ApiLogManager.get().end(sdkVersion, meta);
        return sdkVersion;
    }

    public static void setEnableLog(boolean enable, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "setEnableLog", NcDomain.NcPlatformSdk_SetEnableLog);
        Validate validate = new Validate(meta, false);
        validate.setLog("isShow=%s", enable);
        validate.isValid();
        NcEnvironment.get().setEnableLog(enable);
        ApiLogManager.get().end(meta);
    }

    public static boolean setEnvironment(Map<String, String> environment, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "setEnvironment", NcDomain.NcPlatformSdk_SetEnvironment);
        Validate validate = new Validate(meta, false);
        validate.setLog("environment=%s", environment);
        validate.isValid();
        // The boolean from NcEnvironment is logged and returned unchanged.
        boolean result = NcEnvironment.get().setEnvironment(environment);
        ApiLogManager.get().end(result, meta);
        return result;
    }

    public static Map<String, String> getEnvironment(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getEnvironment", NcDomain.NcPlatformSdk_GetEnvironment);
        new Validate(meta, false).isValid();
        Map<String, String> environment = NcEnvironment.get().getEnvironment();
        ApiLogManager.get().end(environment, meta);
        return environment;
    }

    /**
     * Resolution order is: the cached field; then NcPreference, read only when a context exists
     * and the cache is still null; then the supported language for the default locale's BCP 47
     * tag. The fallback is computed on each call and not cached, so it follows locale changes
     * until a code is set.
     */
    public static String getLanguageCodeInternal() {
        if (mLanguageCode == null && mApplicationContext != null) {
            mLanguageCode = NcPreference.getLanguageCode();
        }
        if (TextUtils.isEmpty(mLanguageCode)) {
            return LanguageUtils.getSupportedLanguage(Locale.getDefault().toLanguageTag());
        }
        return mLanguageCode;
    }

    /**
     * Null is ignored. Any other string, including an empty one, is normalised through
     * LanguageUtils.getSupportedLanguage before it is cached. It is persisted only when a context
     * exists; otherwise it stays in memory until initialize finds no stored code and saves it.
     */
    public static void setLanguageCodeInternal(String languageCode) {
        if (languageCode == null) {
            return;
        }
        mLanguageCode = LanguageUtils.getSupportedLanguage(languageCode);
        if (mApplicationContext != null) {
            NcPreference.putLanguageCode(mLanguageCode);
        }
    }

    /**
     * After updating the code, calls ResourceUtils.setResource with the given context. A null
     * context updates only the code.
     */
    public static void setLanguageCodeInternal(Context context, String languageCode) {
        setLanguageCodeInternal(languageCode);
        if (context != null) {
            ResourceUtils.setResource(context);
        }
    }

    public static String getLanguageCode(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getLanguageCode", NcDomain.NcPlatformSdk_GetLanguageCode);
        new Validate(meta, false).isValid();
        String languageCode = getLanguageCodeInternal();
        ApiLogManager.get().end(languageCode, meta);
        return languageCode;
    }

    /**
     * Unlike the context overload of setLanguageCodeInternal, this does not call
     * ResourceUtils.setResource.
     */
    public static void setLanguageCode(String languageCode, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "setLanguageCode", NcDomain.NcPlatformSdk_SetLanguageCode);
        Validate validate = new Validate(meta, false);
        validate.addValidator(new NotEmptyValidator("languageCode", languageCode));
        if (!validate.isValid()) {
            return;
        }
        setLanguageCodeInternal(languageCode);
        ApiLogManager.get().end(meta);
    }

    /**
     * There is no locale fallback here, so this returns null until a code is stored or refreshed.
     * getCountryCode supplies the fallback.
     */
    public static String getCountryCodeInternal() {
        if (mCountryCode == null && mApplicationContext != null) {
            mCountryCode = NcPreference.getCountryCode();
        }
        return mCountryCode;
    }

    /**
     * Takes the region from the application's current configuration locale, or from the JVM
     * default locale before a context exists, then caches it and persists it only when there is a
     * context. For example, locale en_US yields "US". A locale with no region yields "", which
     * getCountryCode treats as missing and refreshes again.
     */
    private static String refreshCountryCodeInternal() {
        Context context = mApplicationContext;
        // Configuration.locale reads only the primary locale when the configuration holds a locale
        // list.
        @SuppressWarnings("deprecation")
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        mCountryCode = locale.getCountry();
        if (context != null) {
            NcPreference.putCountryCode(mCountryCode);
        }
        return mCountryCode;
    }

    public static String getCountryCode(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getCountryCode", NcDomain.NcPlatformSdk_GetCountryCode);
        new Validate(meta, false).isValid();
        String countryCode = getCountryCodeInternal();
        // An empty code triggers a refresh as well as null, so a stored empty code is recomputed
        // on every call.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = refreshCountryCodeInternal();
        }
        ApiLogManager.get().end(countryCode, meta);
        return countryCode;
    }

    /**
     * Always derives the code from the locale again, overwriting both the cached and the stored
     * country.
     */
    public static String refreshCountryCode(MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "refreshCountryCode", NcDomain.NcPlatformSdk_RefreshCountryCode);
        new Validate(meta, false).isValid();
        String countryCode = refreshCountryCodeInternal();
        ApiLogManager.get().end(countryCode, meta);
        return countryCode;
    }

    public static void getTheme(NcCallback callback, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getTheme", NcDomain.NcPlatformSdk_GetTheme);
        // The callback is wrapped before validation, so Validate and the manager both receive the
        // same wrapper.
        callback = ApiLogHelper.wrap(callback, meta);
        if (!new Validate(callback, meta, false).isValid()) {
            return;
        }
        PlatformSdkManager.get().getTheme(callback, meta);
    }

    public static void setTheme(int themeType, JSONObject customValues, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "setTheme", NcDomain.NcPlatformSdk_SetTheme);
        Validate validate = new Validate(meta, false);
        validate.setLog("themeType=%d, customValues=%s", themeType, customValues);
        validate.isValid();
        // Applied even when validation fails. customValues may be null and is passed through
        // unchanged.
        PlatformSdkManager.get().setTheme(themeType, customValues);
        ApiLogManager.get().end(meta);
    }

    public static void openWebView(Activity activity, String url, boolean authRequired, boolean externalBrowser,
                                   NcCallback callback) {
        // Passes null meta, so MetaData.get supplies the call's metadata.
        openWebView(activity, url, authRequired, externalBrowser, callback, null);
    }

    public static void openWebView(Activity activity, String url, boolean authRequired, boolean externalBrowser,
                                   NcCallback callback, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "openWebView", NcDomain.NcPlatformSdk_OpenWebView);
        callback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(callback, meta);
        validate.setLog("url=%s, authRequired=%s, externalBrowser=%s", url, authRequired, externalBrowser);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("url", url));
        if (!validate.isValid()) {
            return;
        }
        // Reached only with a non-null activity and a non-empty url. The two flags are passed
        // through unchecked.
        PlatformSdkManager.get().openWebView(activity, url, authRequired, externalBrowser, callback, meta);
    }

    public static void setOnWebViewEventListener(OnWebViewEventListener listener, MetaData meta) {
        // Two MetaData objects come from the same caller meta. apiMeta logs this registration; the
        // second is handed to EventReceiverHandler, which tags each later listener event with the
        // onWebViewEvent domain.
        MetaData apiMeta = MetaData.get(meta).setApiInfo(TAG, "setOnWebViewEventListener",
                NcDomain.NcPlatformSdk_SetOnWebViewEventListener);
        Validate validate = new Validate(apiMeta, false);
        validate.addValidator(new NotNullValidator("onWebViewEventListener", listener));
        if (!validate.isValid()) {
            return;
        }
        EventReceiverHandler.setWebViewEventListener(listener,
                MetaData.get(meta).setApiInfo(TAG, "onWebViewEvent", NcDomain.NcplatformSdk_OnWebViewEvent));
        ApiLogManager.get().end(apiMeta);
    }

    public static void setOnPurchaseRepeatedlyEventListener(OnPurchaseRepeatedlyEventListener listener) {
        // Follows the same two-MetaData pattern as setOnWebViewEventListener, but starts from a
        // fresh MetaData because this method takes none.
        MetaData apiMeta = MetaData.get().setApiInfo(TAG, "setOnPurchaseRepeatedlyEventListener",
                NcDomain.NcPlatformSdk_SetOnPurchaseRepeatedlyEventListener);
        Validate validate = new Validate(apiMeta, false);
        validate.addValidator(new NotNullValidator("onPurchaseRepeatedlyEventListener", listener));
        if (!validate.isValid()) {
            return;
        }
        EventReceiverHandler.setPurchaseRepeatedlyEventListener(listener,
                MetaData.get().setApiInfo(TAG, "onPurchaseRepeatedlyEvent", NcDomain.NcPlatformSdk_OnPurchaseRepeatedlyEvent));
        ApiLogManager.get().end(apiMeta);
    }

    public static void checkRuntimePermissions(Activity activity, String[] permissions, NcCallback callback,
                                               MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcPlatformSdk_CheckRuntimePermissions);
        callback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(callback, meta);
        // Joins the entries with commas only for the log line. Only the array reference is
        // validated, so an empty array or null entries reach checkPermissions unchanged.
        validate.setLog("permissions=%s", permissions != null ? TextUtils.join(",", permissions) : null);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotNullValidator("permissions", permissions));
        if (!validate.isValid()) {
            return;
        }
        PlatformSdkManager.get().checkPermissions(activity, permissions, callback, meta);
    }

    public static void checkRuntimePermission(Activity activity, String permission, NcCallback callback) {
        MetaData meta = MetaData.get().setApiInfo(TAG, "checkRuntimePermission", NcDomain.NcPlatformSdk_CheckRuntimePermission);
        callback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(callback, meta);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("permission", permission));
        if (!validate.isValid()) {
            return;
        }
        // Wraps the single name in a one-element array so it takes the same manager path as
        // checkRuntimePermissions.
        PlatformSdkManager.get().checkPermissions(activity, new String[]{permission}, callback, meta);
    }

    public static void showAgreement(Activity activity, final int displayType, Map<String, String> urls,
                                     NcCallback callback, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "showAgreement", NcDomain.NcPlatformSdk_ShowAgreement);
        callback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(callback, meta);
        validate.setLog("displayType=%d, urls=%s", displayType, urls);
        validate.addValidator(new NotNullValidator("activity", activity));
        // displayType is bounded by RangeValidator with minimum 1 and maximum 6; values outside
        // that range stop the call here.
        validate.addValidator(new RangeValidator("displayType", displayType).setMin(1).setMax(6));
        if (!validate.isValid()) {
            return;
        }

        final NcDomain domain = NcDomain.NcPlatformSdk_ShowAgreement;
        // A call made while this domain is marked busy ends here, before any callback is
        // registered or any dialog is built.
        if (Utils.checkApiStatusBusy(domain, callback)) {
            return;
        }
        final NcCallback releasingCallback = Utils.wrapForReleaseApiStatusBusy(domain, callback);
        // The wrapper is registered under the ShowAgreement id so that other code can find and
        // complete it through CallbackHelper. onDismiss compares against this exact instance.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.ShowAgreement, releasingCallback);

        // A missing map or a missing key becomes an empty string, so AgreementDialog.build never
        // receives a null URL.
        String termsUrl = urls != null ? urls.get("termsUrl") : null;
        String privacyUrl = urls != null ? urls.get("privacyUrl") : null;
        final AgreementDialog dialog = AgreementDialog.build(activity, displayType,
                termsUrl != null ? termsUrl : "", privacyUrl != null ? privacyUrl : "");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any way out but "start" (back, cancel, dismiss) leaves this call's callback registered.
                if (CallbackHelper.get().getCallback(CallbackHelper.CallbackId.ShowAgreement) == releasingCallback) {
                    // The callback is unregistered before it completes, so a second dismiss finds
                    // no match and cannot report USER_CANCELED twice. Comparing against
                    // releasingCallback also stops this dialog from cancelling a newer call's
                    // registration.
                    CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
                    releasingCallback.onCompleted(
                            NcResultBuilder.buildError(domain.getCode(), NcError.Error.USER_CANCELED));
                }
            }
        });
        // Returns as soon as the dialog is shown. The caller's result arrives later through the
        // registered callback.
        dialog.show();
    }

    public static void callApi(String method, String path, JSONObject body, NcCallback callback, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "callApi", NcDomain.NcPlatformSdk_CallApi);
        callback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(callback, meta);
        validate.setLog("httpMethod=%s, path=%s, body=%s", method, path, body);
        // The HTTP method and path are only checked for being non-empty; their values are passed
        // to the manager unchanged, and body may be null.
        validate.addValidator(new NotEmptyValidator("httpMethod", method));
        validate.addValidator(new NotEmptyValidator("path", path));
        if (!validate.isValid()) {
            return;
        }
        PlatformSdkManager.get().callApi(method, path, body, callback, meta);
    }

    public static void setForceErrorPayComplete(boolean forceErrorPayComplete) {
        LogUtils.d(TAG, "setForceErrorPayComplete[forceErrorPayComplete=%b]", forceErrorPayComplete);
        mForceErrorPayComplete = forceErrorPayComplete;
    }
}
