/*
 * Runs the SDK's sign-in flows and the session calls that follow them, from a singleton that
 * registers itself as a login state listener when first built. A flow registers the caller's
 * callback and an InternalCallback under a fixed id, then opens a web screen, dialog fragment or
 * auth module; that screen answers through the same id with an Object array whose layout each
 * handler reads by position. An authn token then goes through login, which posts the token,
 * finishes the login session, and may detour through a sign-up page that calls login again with a
 * new token. Dialog fragments, the progress spinner, the offered countries, the detected country,
 * the created transfer session and the static custom params live in fields shared by all flows, so
 * a later flow replaces what an earlier one stored. Account transfer needs loginForTransferAccount
 * to fill mCreatedSessionInfo before moveGameAccountId will send any request.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.ApiStatus;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.android.mop.utils.UriBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class supports login and session management related functions.
 */
class AuthManager extends BaseManager implements BaseManager.OnLoginStateChangeListener {
    /**
     * Log tag, also used as the key under which the constructor registers this manager as a login
     * listener.
     */
    private static final String TAG = "AuthManager";

    /**
     * Created lazily by get(); the inner check under the class lock means the constructor runs at
     * most once even when two threads call get() together.
     */
    private static AuthManager mInstance;

    /**
     * Returns the shared instance, checking null a second time inside the lock so two threads that
     * both saw null build only one instance.
     */
    public static AuthManager get() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private so get() is the only way to build the manager; registering here means onLoggedIn and
     * onLoggedOut reach it from its first use on.
     */
    private AuthManager() {
        addLoginListener(TAG, this);
    }

    /**
     * One listener instance reused by every showLogin; it is attached to the calling activity on
     * Android 10 and later and removes itself when that activity is destroyed.
     */
    private final ActivityLifecycleCallbacksForShowLogin mActivityLifecycleCallbacksForShowLogin = new ActivityLifecycleCallbacksForShowLogin();

    /**
     * Spinner created by showLogin and by the retry button of the multinational error dialog;
     * sendSuccessCallback and sendErrorCallback dismiss it and set the field back to null.
     */
    private ProgressSpinnerDialog mProgressSpinnerDialog;

    /**
     * Integrated login dialog; it is reused while the field is set and cleared by
     * dismissIntegratedLoginSelect, so the next showLoginDialog builds a fresh fragment from its
     * own LoginData.
     */
    private NcLoginDialogFragment mLoginDialogFragment;
    /**
     * Saved-account dialog of the simple login, kept and cleared the same way as the integrated
     * dialog through dismissSimpleLogin.
     */
    private NcSimpleLoginDialogFragment mSimpleLoginDialogFragment;
    /**
     * Country picker fragment; dismissCountrySelection clears it when the picker answers, so the
     * next selectCountry builds one with the current country list.
     */
    private NcCountrySelectionDialogFragment mCountrySelectionDialogFragment;

    /**
     * Server response of the latest createSession; moveGameAccountId requires its game_account_id
     * to equal the target and uses its session, and it is set to null when a transfer is refused
     * or completed.
     */
    private NcJSONObject mCreatedSessionInfo;
    /**
     * Filled by verifySession only when the response has an external_account object; otherwise the
     * previous value stays.
     */
    private String mExternalAccountName;
    /**
     * Country detected for the picker; while it is empty selectCountry asks the geolocation
     * service first, and once set it is reused for every later picker.
     */
    private String mCountryCode;
    /**
     * Static, so one map is shared by every flow: a web login's sixth argument fills it,
     * LoginSessionListener.onResponse merges it into ShowLogin and ShowSimpleLogin results, and
     * initCustomParams empties it when those flows start.
     */
    private static HashMap<String, String> mCustomParams;

    /**
     * Set by preCheckLogin when the sign-up URL receives the EEA suffix; nothing in this class
     * sets it back to false.
     */
    private boolean mAddGdprPolicy = false;
    /**
     * Country codes offered by the picker, cleared and rebuilt on each selectCountry call before
     * the picker fragment is created.
     */
    private final ArrayList<String> mServiceCountryList = new ArrayList<>();

    /**
     * Null until a verifySession response has carried an external_account object.
     */
    String getExternalAccountName() {
        return mExternalAccountName;
    }

    NcJSONObject getCreatedSessionInfo() {
        return mCreatedSessionInfo;
    }

    /**
     * Lets other code replace or clear the session that moveGameAccountId checks against its
     * target id.
     */
    void setCreatedSessionInfo(NcJSONObject createdSessionInfo) {
        mCreatedSessionInfo = createdSessionInfo;
    }

    /**
     * Performs the plaync web login and creates a session with the delivered token.
     *
     * @param activity    The Activity to use for displaying web dialog.
     * @param callback    The callback to use when login ends.
     * @param loginBehavior
     *                    1 reports a failure to the callback, 3 shows the login fail view.
     */
    void loginViaPlaync(final Activity activity, final NcLoginType loginType, final LoginData loginData,
                        final NcCallback callback, final int loginBehavior, final MetaData metaData) {
        // Checked before anything is registered, so a missing URL leaves no PLAYNC_LOGIN handler
        // behind for this call.
        if (isEmptyLoginWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        // The web screen answers with args[0] as a success flag; on failure args[1] is an int
        // error code, on success args[1] is the authn token and args[2] the code of the login type
        // the page delivered.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                // A value in args[0] that is not a Boolean throws ClassCastException here, so the
                // screen has to send the flag first in every answer.
                boolean result = (boolean) args[0];
                if (!result) {
                    // With a null callback the failure is dropped and no dialog appears, whatever
                    // loginBehavior is.
                    if (callback != null) {
                        int errorCode = (int) args[1];

                        // Only the client and login select view behaviors are handled; any other
                        // loginBehavior value lets the failure pass silently.
                        switch (loginBehavior) {
                            case Constants.LOGIN_BEHAVIOR_CLIENT:
                                // Report the failure to the caller
                                AuthManager.get().sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)), callback);
                                break;
                            case Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW:
                                if (errorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                    // The user closed the login webview
                                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
                                        if (NcLoginDialogFragment.ShowLoginStatus.progressSpinner != null) {
                                            NcLoginDialogFragment.ShowLoginStatus.progressSpinner.dismiss();
                                        }
                                    }
                                } else {
                                    // Show the login fail view
                                    DialogUtils.showLoginFailView(activity, errorCode);
                                }
                                break;
                        }
                    }
                    return null;
                }

                // On success args[1] is the token rather than an error code, and the session is
                // created for the type in args[2], not for the loginType this flow started with;
                // when NcLoginType.get finds no match, LoginSessionInfo gets a null type and a
                // null provider code.
                String authToken = (String) args[1];
                NcLoginType deliveredLoginType = NcLoginType.get((String) args[2]);
                // Success goes through the default LoginSessionListener.onResponse; this onError
                // replaces the default one, so onPreError does not run and errors under any other
                // loginBehavior are dropped.
                login(activity, authToken, deliveredLoginType, new LoginSessionListener(callback, loginData, metaData) {
                    @Override
                    void onError(NcJSONObject error) {
                        if (loginBehavior == Constants.LOGIN_BEHAVIOR_CLIENT || loginBehavior == Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW) {
                            if (callback != null) {
                                sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(error), callback);
                            }
                        }
                    }
                });
                return null;
            }
        });
        // Opened last, after both callbacks are in place, so an answer from the screen finds its
        // handler.
        startPlayncLoginWeb(activity, loginData, loginType, metaData);
    }

    /**
     * Performs the plaync web login and delivers the plaync authn token.
     *
     * @param activity    The Activity to use for displaying web dialog.
     * @param callback    The callback to use when login ends.
     */
    void loginPlaync(final Activity activity, NcLoginType loginType, final NcCallback callback, final int loginBehavior, final MetaData metaData) {
        if (isEmptyLoginWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        // Same argument layout as loginViaPlaync, but the token goes to the caller as
        // plaync_authn_token without a session being created, loginBehavior is ignored, and errors
        // reach the callback directly instead of through sendErrorCallback, so the spinner is not
        // touched.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                boolean result = (boolean) args[0];
                if (!result) {
                    if (callback != null) {
                        int errorCode = (int) args[1];
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)));
                    }
                    return null;
                }

                String authToken = (String) args[1];
                if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("plaync_authn_token", authToken);
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }

                return null;
            }
        });
        // The overload without LoginData is used, so the web screen receives a null login data
        // extra.
        startPlayncLoginWeb(activity, loginType, metaData);
    }

    /**
     * Gets an authn token for authProvider without creating a session and reports it under
     * authn_token, the form loginForTransferAccount passes to createSessionInternal. Plaync,
     * NpEmail and NpPhone rename plaync_authn_token; Google and Beanfun log the module out, log in
     * again and Base64 wrap the module's token with a prefix; Guest reuses the stored token or
     * asks the server for one; the web providers go through loginThirdPartyAuthWeb, whose result
     * also carries auth_provider_code. A type not listed in the switch never calls back.
     */
    private void loginAuthProvider(Activity activity, NcLoginType authProvider, NcCallback callback, MetaData metaData) {
        // Used only by the Plaync, NpEmail and NpPhone case; it turns plaync_authn_token into
        // authn_token and maps a missing key to INVALID_JSON_DATA.
        NcCallback ncAuthProviderCallback = new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(result.getError()));
                    }
                } else {
                    JSONObject resultData = result.getData();

                    try {
                        String authToken = resultData.getString("plaync_authn_token");

                        NcJSONObject data = new NcJSONObject();
                        data.put("authn_token", authToken);

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                    }
                }
            }
        };

        switch (authProvider) {
            case Plaync:
            case NpEmail:
            case NpPhone:
                loginPlaync(activity, authProvider, ncAuthProviderCallback, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            case Google:
                final InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
                // The module login runs inside the logout completion, so it starts only after the
                // logout has answered, whatever that answer was.
                internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGOUT, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGIN_GOOGLE, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginGoogle - Error : %s", result.getError());
                                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                } else {
                                    LogUtils.d(TAG, "loginAuthProvider/loginGoogle - Success. result : %s", result.getData());

                                    try {
                                        String tokenInfo = result.getData().getString("google_id_token");
                                        // The token sent on is Base64 of the text id_token=
                                        // followed by the module token, with NO_WRAP so no line
                                        // breaks appear; a token abc gives id_token=abc and then
                                        // aWRfdG9rZW49YWJj.
                                        String idToken = "id_token=" + tokenInfo;
                                        String authToken = Base64.encodeToString(idToken.getBytes(), Base64.NO_WRAP);

                                        LogUtils.d(TAG, "authn_token created");
                                        NcJSONObject data = new NcJSONObject();
                                        data.put("authn_token", authToken);
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    }
                                }
                            }
                        }, 1, metaData);
                    }
                }, metaData);
                break;

            case Beanfun:
                final InternalCallback internalBeanfunCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH);
                internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGOUT, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGIN_BEANFUN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginBeanfun - Error : %s", result.getError());
                                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                } else {
                                    LogUtils.d(TAG, "loginAuthProvider/loginBeanfun - Success. result : %s", result.getData());

                                    try {
                                        String accessTokenInfo = result.getData().getString("beanfun_access_token");
                                        // Same wrapping with the prefix token=; a module token abc
                                        // gives token=abc and then dG9rZW49YWJj.
                                        String accessToken = "token=" + accessTokenInfo;
                                        String authToken = Base64.encodeToString(accessToken.getBytes(), Base64.NO_WRAP);

                                        LogUtils.d(TAG, "authn_token created");
                                        NcJSONObject data = new NcJSONObject();
                                        data.put("authn_token", authToken);
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    }
                                }
                            }
                        }, 1, metaData);
                    }
                }, metaData);
                break;
            // A stored guest token is returned as is with no server call; a token fetched by the
            // else branch is handed back without being written to preferences, unlike in
            // loginViaGuest and loginForTransferAccount.
            case Guest:
                String guestToken = NcPreference.getGuestToken();

                if (!TextUtils.isEmpty(guestToken)) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("authn_token", guestToken);

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException: " + e.getMessage());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                    }

                } else {
                    // The request posts the app id with an app access token; a success response
                    // that lacks authn_token is still reported as an error built from that
                    // response.
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            NcJSONObject responseData = response.getData();

                            String authToken = responseData.optString("authn_token");

                            if (TextUtils.isEmpty(authToken)) {

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }
                                return;
                            }

                            try {
                                JSONObject data = new JSONObject();
                                data.put("authn_token", authToken);

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "JSONException: " + e.getMessage());
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                }
                            }
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                            }
                        }
                    }, metaData);
                }
                break;
            // These web providers receive the caller's callback directly, so their success data
            // holds authn_token and auth_provider_code rather than passing through
            // ncAuthProviderCallback.
            case Twitter:
            case Line:
            case Appleid:
            case Facebook:
            case Vk:
            case PlayStation:
            case XBox:
            case Steam:
            case Nintendo:
            case Nct:
            case Ncj:
                loginThirdPartyAuthWeb(activity, authProvider, callback, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            default:
                break;
        }
    }

    /**
     * Token-only form: no country selection mode and no LoginData, so the caller gets authn_token
     * and auth_provider_code without a session.
     */
    void loginThirdPartyAuthWeb(final Activity activity, final NcLoginType loginType, final NcCallback callback, final int loginBehavior, final MetaData metaData) {
        loginThirdPartyAuthWeb(activity, loginType, false, null, callback, loginBehavior, metaData);
    }

    /**
     * Opens a third-party login page and handles its answer through WEB_LOGIN. With
     * showedWhenCountrySelection false it only returns the token and provider code; with true, as
     * loginViaLoginType uses it, it creates a session, opens the country picker when the page
     * asks, and falls back to a guest login when the page names the guest type without a token.
     * Nct and Ncj failures in that mode go through handleMultinationalWebLoginError unless the
     * user cancelled.
     */
    void loginThirdPartyAuthWeb(final Activity activity, final NcLoginType loginType, final boolean showedWhenCountrySelection, final LoginData loginData, final NcCallback callback, final int loginBehavior, final MetaData metaData) {
        if (isEmptyThirdPartyAuthWebUrl()) {
            responseLoginUrlError(metaData.getApiDomain(), callback);
            return;
        }

        // Runs before the screen opens, so whatever it removes is gone before the login page
        // loads.
        Utils.removeAllCookies();

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        // On failure args[0] is false and args[1] an int error code; on success args[1] is a
        // Boolean country picker flag, args[2] the token, args[3] the delivered type code, and
        // args[5], when present, a HashMap of custom params.
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.WEB_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                boolean result = (boolean) args[0];
                LogUtils.d(TAG, "loginThirdPartyAuthWeb - result : %s", result);
                if (!result) {
                    int errorCode = (int) args[1];

                    // Every failure first resets the dialog's running flag and spinner, in both
                    // modes, before the mode decides who is told.
                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
                        if (NcLoginDialogFragment.ShowLoginStatus.progressSpinner != null) {
                            NcLoginDialogFragment.ShowLoginStatus.progressSpinner.dismiss();
                        }
                    }

                    // Country selection mode splits by type: Nct and Ncj take the retry dialog
                    // path, other types follow loginBehavior.
                    if (showedWhenCountrySelection) {
                        if (loginType == NcLoginType.Ncj
                                || loginType == NcLoginType.Nct) {
                            // A cancel on an Nct or Ncj page goes to the caller as USER_CANCELED
                            // through sendErrorCallback, which also closes the spinner, instead of
                            // offering a retry.
                            if (errorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED), callback);
                            } else {
                                handleMultinationalWebLoginError(activity, NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)), loginType, loginData, callback, metaData);
                            }
                            return null;
                        } else {
                            switch (loginBehavior) {
                                case Constants.LOGIN_BEHAVIOR_CLIENT:
                                    // Report the failure to the caller
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)));
                                    }
                                    break;
                                case Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW:
                                    if (errorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                        // Do nothing because the user closed the login webview
                                    } else {
                                        // Show the login fail view
                                        DialogUtils.showLoginFailView(activity, errorCode);
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Token-only mode ignores loginBehavior and reports every error, cancel
                        // included, straight to the callback.
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)));
                        }
                    }

                    return null;
                }

                // The picker flag is read before the token, so a page asking for the country
                // picker never reaches the token handling.
                boolean isGlobalCountryPicker = (boolean) args[1];
                if (isGlobalCountryPicker) {
                    // The web login asked for the country selection
                    selectCountry(activity, loginData, callback, metaData);
                    return null;
                }

                String authToken = (String) args[2];

                // An empty token counts only when args[3] is the Guest code, and then a guest
                // session replaces the web login; any other code ends as INVALID_RESPONSE_DATA,
                // and with a null callback nothing is reported.
                if (TextUtils.isEmpty(authToken)) {
                    String deliveredLoginType = (String) args[3];
                    if (NcLoginType.Guest.getCode().equals(deliveredLoginType)) {
                        // A failed guest fallback goes to handleMultinationalWebLoginError for
                        // every loginType, so with non-handleable LoginData the retry button
                        // repeats the original loginType, not a guest login.
                        AuthManager.get().loginViaGuest(activity, loginData, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.isSucceed()) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                } else {
                                    handleMultinationalWebLoginError(activity, NcResultBuilder.buildError(result.getError()), loginType, loginData, callback, metaData);
                                }
                            }
                        }, metaData);
                    } else {
                        if (callback != null) {
                            // It is error in the case of 'auth_token is null'
                            AuthManager.get().sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA), callback);
                        }
                    }

                    return null;
                }

                // Both branches derive deliveredLoginType the same way: args[3] replaces loginType
                // only when it is a String that NcLoginType.get maps to a non-null type, so a page
                // started for one provider that reports another provider's code logs in as that
                // other provider.
                if (showedWhenCountrySelection) {
                    NcLoginType deliveredLoginType = loginType;
                    if (args.length > 3 && args[3] instanceof String) {
                        NcLoginType convertedLoginType = NcLoginType.get((String) args[3]);
                        LogUtils.d(TAG, "convertedLoginType: " + convertedLoginType);
                        if (convertedLoginType != null) {
                            deliveredLoginType = convertedLoginType;
                        }
                    }
                    LogUtils.d(TAG, "deliveredLoginType: " + deliveredLoginType);

                    // The static params are replaced only when the sixth argument is a HashMap;
                    // otherwise earlier params stay, or null after initCustomParams, and
                    // LoginSessionListener.onResponse merges whatever is there.
                    if (args.length > 5 && args[5] instanceof HashMap) {
                        AuthManager.mCustomParams = (HashMap<String, String>) args[5];
                    }
                    // This onError replaces the default one, so onPreError does not run, and
                    // errors under a loginBehavior other than the two known values are dropped.
                    login(activity, authToken, deliveredLoginType, new LoginSessionListener(callback, loginData, metaData) {
                        @Override
                        void onError(NcJSONObject error) {
                            if (loginBehavior == Constants.LOGIN_BEHAVIOR_CLIENT || loginBehavior == Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW) {
                                if (loginType == NcLoginType.Ncj || loginType == NcLoginType.Nct) {
                                    handleMultinationalWebLoginError(activity, NcResultBuilder.buildError(error), loginType, loginData, callback, metaData);
                                } else {
                                    sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(error), callback);
                                }
                            }
                        }
                    });
                } else {
                    // deliveredLoginType starts as loginType and is replaced only by a non-null
                    // value, so getCode below sees null only if loginType itself was null.
                    NcLoginType deliveredLoginType = loginType;
                    if (args.length > 3 && args[3] instanceof String) {
                        NcLoginType convertedLoginType = NcLoginType.get((String) args[3]);
                        LogUtils.d(TAG, "convertedLoginType: " + convertedLoginType);
                        if (convertedLoginType != null) {
                            deliveredLoginType = convertedLoginType;
                        }
                    }
                    LogUtils.d(TAG, "deliveredLoginType: " + deliveredLoginType);
                    if (callback != null) {
                        NcJSONObject data = new NcJSONObject();
                        data.put("authn_token", authToken);
                        data.put("auth_provider_code", deliveredLoginType.getCode());
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }
                }
                return null;
            }
        });

        // Web action, and the action code for the in-app webview, by the ordinal of the login type.
        // An action code of ACTION_CODE_UNKNOWN opens the login in a custom tab.
        int action = 99;
        int actionCode = NcWebViewFragment.ACTION_CODE_UNKNOWN;

        // The switch keys on the enum's declaration position, not on the constant, so inserting,
        // removing or reordering NcLoginType constants silently changes which web action each type
        // opens. Any position not listed keeps action 99, and any position that does not set
        // actionCode keeps ACTION_CODE_UNKNOWN and goes to the custom tab.
        switch (loginType.ordinal()) {
            case 3:
                action = 3;
                break;
            case 4:
                action = 2;
                break;
            case 5:
                action = 4;
                break;
            case 6:
                action = 6;
                actionCode = NcWebViewFragment.ACTION_CODE_APPLE_LOGIN;
                break;
            case 7:
                action = 5;
                break;
            case 8:
                action = 9;
                actionCode = NcWebViewFragment.ACTION_CODE_VK_LOGIN;
                break;
            case 13:
                action = 10;
                break;
            case 14:
                action = 11;
                break;
            case 15:
                action = 12;
                break;
            case 16:
                action = 13;
                actionCode = NcWebViewFragment.ACTION_CODE_XBOX_LOGIN;
                break;
            case 17:
                action = 14;
                actionCode = NcWebViewFragment.ACTION_CODE_STEAM_LOGIN;
                break;
            case 18:
                action = 15;
                break;
            default:
                break;
        }

        // Only the positions that set an explicit actionCode (Apple, VK, Xbox, Steam) open the in-app
        // webview; every other type, including unmapped ones, goes to the custom tab screen.
        if (actionCode == NcWebViewFragment.ACTION_CODE_UNKNOWN) {
            // True only when this login was started for the NcAuth_LoginForTransferAccount domain;
            // the custom tab receives it as extra_key_is_transfer.
            boolean isDisconnectedAccount = metaData.getApiDomain() == NcDomain.NcAuth_LoginForTransferAccount.getCode();

            // For example LoginData listing only Ncj with loginType Ncj sends true, while a list
            // of Ncj and Plaync sends false.
            startCustomTabLoginWeb(activity, loginData, action, loginType.getCode(),
                    isDisconnectedAccount, isOnlyOneCountry(loginData, loginType), metaData);
        } else {
            // The in-app web view receives the type code but no extra params.
            startLoginWeb(activity, action, actionCode, loginType.getCode(), null, loginData, metaData);
        }
    }

    /**
     * True only for non-null LoginData whose non-null type list has exactly one entry, when
     * loginType is Ncj or Nct.
     */
    private boolean isOnlyOneCountry(final LoginData loginData, final NcLoginType loginType) {
        return loginData != null
                && loginData.getLoginTypes() != null
                && loginData.getLoginTypes().size() == 1
                && (loginType == NcLoginType.Ncj || loginType == NcLoginType.Nct);
    }

    /**
     * Starts the web account login with null LoginData, for flows that only want a token back.
     */
    private void startPlayncLoginWeb(Activity activity, NcLoginType loginType, MetaData metaData) {
        startPlayncLoginWeb(activity, null, loginType, metaData);
    }

    /**
     * Maps the three web account types to their action numbers and opens the in-app web view with
     * the fixed action code described below.
     */
    private void startPlayncLoginWeb(Activity activity, LoginData loginData, NcLoginType loginType, MetaData metaData) {
        int action;

        switch (loginType) {
            case Plaync:
                action = 1;
                break;
            case NpEmail:
                action = 8;
                break;
            case NpPhone:
                action = 7;
                break;
            default:
                action = 99;
                break;
        }

        // The Plaync web flow always uses ACTION_CODE_PLAYNC_LOGIN and passes no login type extra. Types
        // other than Plaync, NpEmail and NpPhone open action 99.
        startLoginWeb(activity, action, NcWebViewFragment.ACTION_CODE_PLAYNC_LOGIN, null, null, loginData, metaData);
    }

    /**
     * Packs the custom tab extras and opens NcCustomTabFragment as a single top activity; unlike
     * startLoginWeb it sends no action_code and stores metaData under extra_key_metadata.
     */
    private void startCustomTabLoginWeb(Activity activity, LoginData loginData,
                                        int action, String loginType, boolean isDisconnectedAccount,
                                        boolean isOnlyOneCountry, MetaData metaData) {
        Bundle bundle = new Bundle();

        bundle.putInt("extra_action", action);

        // A null or empty type code leaves the key out instead of storing an empty string.
        if (!TextUtils.isEmpty(loginType)) {
            bundle.putString("extra_key_login_type", loginType);
        }

        // Null LoginData or metaData are stored as null extras.
        bundle.putSerializable("extra_key_login_data", loginData);
        bundle.putSerializable("extra_key_metadata", metaData);

        bundle.putBoolean("extra_key_is_transfer", isDisconnectedAccount);
        bundle.putBoolean("extra_key_is_only_one_country", isOnlyOneCountry);

        Utils.startNcSingleTopActivity(activity, NcCustomTabFragment.class, bundle);
    }

    /**
     * Builds the NcWebViewFragment extras: action and action code always, type code and params
     * only when non-empty, then LoginData and metaData under extra_key_custom_metadata.
     */
    private void startLoginWeb(Activity activity, int action, int actionCode, String loginType,
                               HashMap<String, String> params, LoginData loginData, MetaData metaData) {
        Bundle bundle = new Bundle();

        bundle.putInt("extra_action", action);
        bundle.putInt("action_code", actionCode);

        if (!TextUtils.isEmpty(loginType)) {
            bundle.putString("extra_key_login_type", loginType);
        }

        // Every caller in this class passes null params, so extra_params is left out in these
        // flows.
        if (params != null && params.size() > 0) {
            bundle.putSerializable("extra_params", params);
        }

        bundle.putSerializable("extra_key_login_data", loginData);

        bundle.putSerializable("extra_key_custom_metadata", metaData);

        // Uses startNcActivity, not the single top variant used for the custom tab.
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Logs in as a guest, reusing the stored guest token when there is one and otherwise fetching
     * a new one from the server first; guestLoginInternal creates the session either way.
     */
    void loginViaGuest(Activity activity, LoginData loginData, NcCallback callback, MetaData metaData) {
        String guestToken = NcPreference.getGuestToken();

        if (!TextUtils.isEmpty(guestToken)) {
            guestLoginInternal(activity, guestToken, loginData, callback, metaData);
        } else {
            // A success response without authn_token is reported as an error built from that
            // response, and no session is attempted.
            getGuestToken(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject responseData = response.getData();

                    String authToken = responseData.optString("authn_token");

                    if (TextUtils.isEmpty(authToken)) {

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                        return;
                    }

                    guestLoginInternal(activity, authToken, loginData, callback, metaData);
                }

                @Override
                public void onError(HttpResponse error) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                    }
                }
            }, metaData);
        }
    }

    /**
     * Creates the guest session and keeps the stored guest token in step with the server's answer:
     * a token that works is saved, and one rejected with one of the listed codes is removed
     * together with the stored guest user.
     */
    private void guestLoginInternal(Activity activity, final String guestToken, LoginData loginData, final NcCallback callback, final MetaData metaData) {
        login(activity, guestToken, NcLoginType.Guest, new LoginSessionListener(callback, loginData, metaData) {
            @Override
            protected void onPreResponse(HttpResponse response) {
                // onPreResponse runs after saveUser and loginInternal and before the success
                // callback, so the token is stored only once a session exists; the equality check
                // avoids rewriting an unchanged token.
                if (!TextUtils.equals(guestToken, NcPreference.getGuestToken())) {
                    NcPreference.putGuestToken(guestToken);
                }
            }

            @Override
            protected void onPreError(NcJSONObject error) {
                // optInt gives 0 when the error key is missing, so such errors keep the stored
                // token.
                int errorCode = error.optInt("error");

                // The stored guest token can no longer be used
                if (errorCode == 3330
                        || errorCode == 3329
                        || errorCode == 3002) {
                    NcPreference.removeGuestToken();
                    NcPreference.removeGuestUser();
                }
            }
        });
    }

    /**
     * For the case of requesting create session by passing authn_token.
     *
     * @param activity The Activity to use for displaying web dialog.
     * @param token    authn_token to be used when creating session.
     * @param loginType
     *                 The type of the authentication server.
     * @param callback The callback to be used when the session creation is completed
     */
    void createSession(Activity activity, String token, NcLoginType loginType, NcCallback callback, MetaData metaData) {
        // Overriding onResponse replaces the default handling entirely, so saveUser,
        // loginInternal, the custom params and the country code save are skipped;
        // moveGameAccountId later passes this stored response to loginInternal.
        login(activity, token, loginType, new LoginSessionListener(callback, metaData) {
            @Override
            public void onResponse(NcLoginType loginType, HttpResponse httpResponse) {
                final NcJSONObject responseData = httpResponse.getData();
                // Replaces any earlier created session; moveGameAccountId reads session and
                // game_account_id from this object.
                mCreatedSessionInfo = responseData;
                String userId = responseData.optString("user_id");
                String gameAccountId = responseData.optString("game_account_id");
                String userName = responseData.optString("user_name");
                String loginName = responseData.optString("login_name");

                if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        data.put("user_id", userId);
                    } else {
                        data.put("game_account_id", gameAccountId);
                    }
                    data.put("user_name", userName);
                    data.put("login_name", loginName);
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        });
    }

    /**
     * Takes the provider code from loginType and passes no policy listener.
     */
    void login(Activity activity, String token, NcLoginType loginType, LoginSessionListener listener) {
        LoginSessionInfo info = new LoginSessionInfo(activity, loginType);
        login(info, token, listener, null);
    }

    /**
     * Same as the overload above but carries a PolicyOpenListener through loginFinish and
     * preCheckLogin.
     */
    void login(Activity activity, String token, NcLoginType loginType, LoginSessionListener listener, PolicyOpenListener policyOpenListener) {
        LoginSessionInfo info = new LoginSessionInfo(activity, loginType);
        login(info, token, listener, policyOpenListener);
    }

    /**
     * Lets the caller send a provider code that differs from loginType's own code, as
     * loginByAuthnTokenForDev does.
     */
    void login(Activity activity, String token, NcLoginType loginType, String authProviderCode, LoginSessionListener listener) {
        LoginSessionInfo info = new LoginSessionInfo(activity, loginType, authProviderCode);
        login(info, token, listener, null);
    }

    /**
     * Creates a session from an authn token in two server steps, loginSessionToken and then
     * loginFinish. Error 24900 with a signup session, from either step, opens the sign-up page
     * through preCheckLogin, which calls this method again with the token returned by sign-up and
     * the same info.
     */
    void login(final LoginSessionInfo info, String token, final LoginSessionListener listener, final PolicyOpenListener policyOpenListener) {
        // After a sign-up the info type is THIRD_PARTY_NEW_ACCOUNT and the NpAccount code is sent
        // instead of the original provider code; the persistent flag comes from the environment on
        // each call.
        AuthRequest.loginSessionToken(token,
                info.getType() == LoginSessionInfo.THIRD_PARTY_NEW_ACCOUNT ? NcLoginType.NpAccount.getCode() : info.getAuthProviderCode(), NcEnvironment.get().isPersistent(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "onResponse : %s", response);
                final String session = response.getData().optString("session");
                final String loginSessionId = response.getData().optString("login_session_id");

                // loginFinish needs both values, so a response missing either one ends as
                // INVALID_RESPONSE_DATA without a second request.
                if (TextUtils.isEmpty(session) || TextUtils.isEmpty(loginSessionId)) {
                    listener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                    return;
                }

                // Kept on info so the sign-up retry, which reuses the same info, overwrites them
                // with the new pair.
                info.setLoginSession(session);
                info.setLoginSessionId(loginSessionId);
                loginFinish(info, listener, policyOpenListener);
            }

            @Override
            public void onError(HttpResponse error) {
                LogUtils.d(TAG, "onError : %s", error);
                // A missing error or signup_session field gives 0 or an empty string, which falls
                // through to onNpError.
                int errorCode = error.getError().optInt("error");
                String signupSession = error.getError().optString("signup_session");

                // A new account has to sign up first
                if (errorCode == 24900 && !TextUtils.isEmpty(signupSession)) {
                    preCheckLogin(signupSession, info, listener, policyOpenListener);
                } else {
                    listener.onNpError(error);
                }
            }
        }).execute(listener.getMetaData());
    }

    /**
     * Second step: finishes the login session with the device token. A non-null next_step ends as
     * NOT_IMPLEMENTATION_POLICY; otherwise simple login may look up a phone display name first,
     * Login and ShowLogin may store the session, and the listener's onResponse receives the
     * response.
     */
    private void loginFinish(final LoginSessionInfo info, final LoginSessionListener listener, PolicyOpenListener policyOpenListener) {
        LogUtils.d(TAG, "call loginFinish");
        AuthRequest.loginFinish(info.getLoginSession(), info.getLoginSessionId(), ExtraManager.get().getDeviceToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        LogUtils.d(TAG, "loginFinish onResponse : %s", response);

                        NcJSONObject nextStep = response.getData();

                        // Finishing needs next_step to be null or absent as isNull judges it; any
                        // other value ends as NOT_IMPLEMENTATION_POLICY.
                        if (nextStep.isNull("next_step")) {
                            final String session = response.getData().optString("session");
                            final String sessionSecret = response.getData().optString("session_secret");

                            // Simple login requires user_credential_code; when it is missing the
                            // new session is logged out first and INVALID_RESPONSE_DATA is
                            // reported from the logout's completion.
                            if (listener.getMetaData().getApiDomain() == NcDomain.NcAuth_ShowSimpleLogin.getCode()) {
                                String userCredentialCode = null;
                                try {
                                    userCredentialCode = response.getData().getString("user_credential_code");
                                } catch (JSONException e) {
                                    // The new session is logged out by value rather than the
                                    // stored one, and since that logout's callback always gets
                                    // success, the error always follows.
                                    logout(new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult result) {
                                            listener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                                        }
                                    }, null, session, listener.getMetaData());
                                    return;
                                }

                                // Only the NpPhone credential code triggers the display name
                                // lookup; any other code continues to the common path below.
                                if (TextUtils.equals(userCredentialCode, NcLoginType.NpPhone.getCode())) {
                                    final String finalUserCredentialCode = userCredentialCode;
                                    AuthRequest.getUserCredential(session, userCredentialCode, new BaseHttpRequest.Listener() {
                                        @Override
                                        public void onResponse(HttpResponse httpResponse) {
                                            // display_name and the credential code are added to
                                            // the loginFinish response, not to the lookup's
                                            // response, and that enriched response reaches the
                                            // listener; this path returns before the store-session
                                            // step below.
                                            final NcJSONObject responseData = response.getData();
                                            try {
                                                final String displayName = httpResponse.getData().getString("display_name");
                                                responseData.put("display_name", displayName);
                                                responseData.put("user_credential_code", finalUserCredentialCode);
                                                response.setData(responseData);

                                                listener.onResponse(info.getLoginType(), response);
                                            } catch (JSONException e) {
                                                logout(new NcCallback() {
                                                    @Override
                                                    public void onCompleted(NcResult result) {
                                                        listener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                                                    }
                                                }, null, session, listener.getMetaData());
                                            }
                                        }

                                        @Override
                                        public void onError(HttpResponse error) {
                                            // A failed lookup also logs out the new session before
                                            // passing the lookup's server error on.
                                            logout(new NcCallback() {
                                                @Override
                                                public void onCompleted(NcResult result) {
                                                    listener.onNpError(error);
                                                }
                                            }, null, session, listener.getMetaData());
                                        }
                                    }).execute(listener.getMetaData());
                                    return;
                                }
                            }

                            // Only Login and ShowLogin store the session here, and only when the
                            // environment asks to always store sessions; session and
                            // session_secret are added to the response data before saveUser reads
                            // it.
                            if ((listener.getMetaData().getApiDomain() == NcDomain.NcAuth_Login.getCode() || listener.getMetaData().getApiDomain() == NcDomain.NcAuth_ShowLogin.getCode())
                                    && NcEnvironment.get().getEnableAlwaysStoreSessions()) {
                                NcJSONObject data = response.getData();
                                data.put("session", session);
                                data.put("session_secret", sessionSecret);
                                saveUser(data, true, null);
                            }

                            listener.onResponse(info.getLoginType(), response);
                        } else {
                            listener.onGeneralError(NcError.Error.NOT_IMPLEMENTATION_POLICY);
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        LogUtils.d(TAG, "loginFinish onError : %s", error);
                        int errorCode = error.getError().optInt("error");
                        String signupSession = error.getError().optString("signup_session");

                        // Same sign-up detour as in login, since the finish step can also demand a
                        // sign-up.
                        if (errorCode == 24900 && !TextUtils.isEmpty(signupSession)) {
                            preCheckLogin(signupSession, info, listener, policyOpenListener);
                        } else {
                            listener.onNpError(error);
                        }
                    }
                }).execute(listener.getMetaData());
    }

    /**
     * Opens the sign-up page for a new account and waits on SIGN_UP. A successful sign-up answers
     * with a login token in args[1], which marks info as THIRD_PARTY_NEW_ACCOUNT and repeats
     * login; a failure answers with an int error code.
     */
    private void preCheckLogin(String signupSession, final LoginSessionInfo info, final LoginSessionListener listener, PolicyOpenListener policyOpenListener) {
        // Without a sign-up URL there is no page to open, so the flow ends as NOT_SET_SERVER_URL.
        if (TextUtils.isEmpty(NcEnvironment.get().getSignUpPolicyUrl())) {
            listener.onGeneralError(NcError.Error.NOT_SET_SERVER_URL, "sign_up_policy_url is not set");
        } else {
            InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.SIGN_UP, new InternalCallback() {
                @Override
                public Object callback(Object... args) {
                    boolean result = (boolean) args[0];
                    if (!result) {
                        int error = (int) args[1];
                        listener.onGeneralError(NcError.Error.getError(error));
                        return null;
                    }
                    String loginToken = (String) args[1];
                    LogUtils.d(TAG, "loginToken received");
                    info.setType(LoginSessionInfo.THIRD_PARTY_NEW_ACCOUNT);
                    login(info, loginToken, listener, policyOpenListener);
                    return null;
                }
            });

            UriBuilder builder = UriBuilder.create();
            try {
                URL url = new URL(NcEnvironment.get().getSignUpPolicyUrl());
                // A URL whose path is longer than one character is used whole; a path of just / or
                // no path is rebuilt as scheme and authority plus /signup/proc with a from
                // parameter, so a base ending in / gets the sign-up path appended.
                if (url.getPath().length() > 1) {
                    builder.path(url.toString());
                } else {
                    String from = "msdkv3";
                    // The suffix makes from equal to msdkv3.EEA, and is added only when the gdpr
                    // policy is enabled and the stored consent is still UNKNOWN.
                    if (NcEnvironment.get().getPolicyEnable("gdpr") && NcPreference.getGdprConsentMode() == NcPolicyConsentValue.UNKNOWN.getStatus()) {
                        from += ".EEA";
                        mAddGdprPolicy = true;
                    }
                    builder.path(String.format("%s://%s%s", url.getProtocol(), url.getAuthority(), "/signup/proc")).param("from", from);
                }
            } catch (MalformedURLException e) {
                // A sign-up URL that URL cannot parse is used as the path unchanged.
                builder.path(NcEnvironment.get().getSignUpPolicyUrl());
            }
            // The return URL is encoded once here before it becomes a parameter value.
            String encodedReturnUrl = Utils.UrlEncode("ncmop://sign-up");

            builder
                    .param("signup_session", signupSession)
                    .param("signup_return_url", encodedReturnUrl)
                    .param("app_id", NcPlatformSdk.getAppIdInternal())
                    .param(PlatformSdkManager.get().getWebExtraParams());
            // The country chosen in LoginData is sent when present; otherwise the GLOBAL country
            // code.
            builder.param("country_code", (listener.getLoginData() != null && !TextUtils.isEmpty(listener.getLoginData().getSelectedCountryCode())) ? listener.getLoginData().getSelectedCountryCode() : MultinationalCountryCodeType.GLOBAL.getCountryCode());

            Bundle bundle = new Bundle();

            // The finished URL travels whole in extra_key_custom_url, together with action 104 and
            // the sign-up action code.
            bundle.putInt("extra_action", 104);
            bundle.putInt("action_code", NcWebViewFragment.ACTION_CODE_SIGN_UP);
            bundle.putString("extra_key_custom_url", builder.toString());
            bundle.putBoolean("extra_key_custom_auth_required", false);
            bundle.putSerializable("extra_key_custom_metadata", listener.getMetaData());

            // Started from the activity saved in info when the login began, which may differ from
            // the activity in front by now.
            Utils.startNcActivity(info.getActivity(), NcWebViewFragment.class, bundle);
        }
    }

    /**
     * Listener carried unchanged through login, loginFinish and preCheckLogin.
     */
    public interface PolicyOpenListener {
        void onOpen();
    }

    /**
     * Receives the outcome of login. The default onResponse saves the user for simple login,
     * reports the login type, runs onPreResponse and sends a trimmed result; the default onError
     * runs onPreError and sends an error. Subclasses override the onPre hooks to act before the
     * callback, or onResponse and onError to replace the whole handling.
     */
    public static class LoginSessionListener {
        /**
         * May be null; both default handlers then skip the callback but keep their other effects.
         */
        private NcCallback mCallback;
        private MetaData mMetaData;
        /**
         * Null when the two-argument constructor is used, so getLoginData and the country code
         * save see null.
         */
        private LoginData mLoginData;

        LoginSessionListener(NcCallback callback, MetaData metaData) {
            mCallback = callback;
            mMetaData = metaData;
        }

        LoginSessionListener(NcCallback callback, LoginData loginData, MetaData metaData) {
            mCallback = callback;
            mMetaData = metaData;
            mLoginData = loginData;
        }

        public LoginData getLoginData() {
            return mLoginData;
        }

        public MetaData getMetaData() {
            return mMetaData;
        }

        /**
         * saveUser and loginInternal run before onPreResponse and before the callback, so stored
         * state is in place when the caller hears of success.
         */
        void onResponse(NcLoginType loginType, HttpResponse httpResponse) {
            // Only the ShowSimpleLogin domain saves the user here, together with the static custom
            // params; other domains skip this save.
            if (mMetaData.getApiDomain() == NcDomain.NcAuth_ShowSimpleLogin.getCode()) {
                LogUtils.d(TAG, "showSimpleLogin : %s", httpResponse);
                AuthManager.get().saveUser(httpResponse.getData(), false, mCustomParams);
            }

            // A null type, possible when NcLoginType.get finds no match, skips loginInternal but
            // still reports success.
            if (loginType != null) {
                String loginTypeValue = loginType.getCode();
                AuthManager.get().loginInternal(loginTypeValue, httpResponse.getData());
            }

            onPreResponse(httpResponse);

            // The result holds one id chosen by isBasedOnUserId plus the login and user names, not
            // the whole server response.
            final NcJSONObject responseData = new NcJSONObject();
            if (NcEnvironment.get().isBasedOnUserId()) {
                responseData.put("user_id", httpResponse.getData().optString("user_id"));
            } else {
                responseData.put("game_account_id", httpResponse.getData().optString("game_account_id"));
            }
            responseData.put("login_name", httpResponse.getData().optString("login_name"));
            responseData.put("user_name", httpResponse.getData().optString("user_name"));

            // Params are merged only for ShowLogin and ShowSimpleLogin, after the standard keys,
            // so a param named user_name replaces the server's user_name.
            if (mMetaData.getApiDomain() == NcDomain.NcAuth_ShowLogin.getCode() || mMetaData.getApiDomain() == NcDomain.NcAuth_ShowSimpleLogin.getCode()) {
                if (mCustomParams != null) {
                    for (Map.Entry<String, String> elem : mCustomParams.entrySet()) {
                        responseData.put(elem.getKey(), elem.getValue());
                    }
                }
            }

            // Remembering the country lets the next multinational showLogin skip the picker and
            // log in with the same type.
            if (mLoginData != null && mLoginData.isMultinational()) {
                NcPreference.putMultinationalLoginCountryCode(mLoginData.getSelectedCountryCode());
            }

            if (mCallback != null) {
                // sendSuccessCallback also dismisses the showLogin spinner before calling back.
                AuthManager.get().sendSuccessCallback(mCallback, responseData);
            }
        }

        /**
         * Default error handling; an override skips onPreError unless it calls it itself.
         */
        void onError(NcJSONObject error) {
            onPreError(error);

            if (mCallback != null) {
                AuthManager.get().sendErrorCallback(mMetaData.getApiDomain(), NcResultBuilder.buildError(error), mCallback);
            }
        }

        /**
         * Empty hook run after loginInternal and before the success callback.
         */
        protected void onPreResponse(HttpResponse response) {
        }

        /**
         * Empty hook run before the error callback, by the default onError only.
         */
        protected void onPreError(NcJSONObject error) {
        }

        /**
         * Final so every server error takes the same route into onError.
         */
        final void onNpError(HttpResponse httpResponse) {
            onError(NcJSONObject.buildNpError(mMetaData.getApiDomain(), httpResponse));
        }

        final void onGeneralError(NcError.Error error) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error));
        }

        final void onGeneralError(NcError.Error error, String errorMessage) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error, errorMessage));
        }
    }

    /**
     * Confirms whether or not the session is valid, sent as a ping.
     *
     * @param callback The callback to be used when the verification is completed
     */
    void ping(NcCallback callback, MetaData metaData) {
        // Same check as verifySession, with the ping flag passed on to request.execute.
        verifySession(true, callback, metaData);
    }

    /**
     * Confirm whether or not the session is valid.
     *
     * @param callback The callback to be used when the verification is completed
     */
    void verifySession(NcCallback callback, MetaData metaData) {
        verifySession(false, callback, metaData);
    }

    /**
     * Checks the stored session with the server. With no stored session it goes to
     * logoutInternalWithCallback without a request; on success it stores each non-empty user field
     * and returns one id with the names; an error passes checkSessionError before reaching the
     * callback.
     */
    void verifySession(boolean isPing, final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // The path keeps a %s slot for UrlFormatWithSession to fill, and the same session is also
        // the access token.
        final NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcHttpRequest request = new NcHttpRequest(NcHttpRequest.Method.GET, urlFormat,
                null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                String userId = response.getData().optString("user_id");
                String gameAccountId = response.getData().optString("game_account_id");
                String userName = response.getData().optString("user_name");
                String loginName = response.getData().optString("login_name");

                // Empty values are not written, so a partial response keeps the previously stored
                // ones.
                if (!TextUtils.isEmpty(userId)) {
                    NcPreference.putUserId(userId);
                }
                if (!TextUtils.isEmpty(gameAccountId)) {
                    NcPreference.putGameAccountId(gameAccountId);
                }
                if (!TextUtils.isEmpty(userName)) {
                    NcPreference.putUserName(userName);
                }
                if (!TextUtils.isEmpty(loginName)) {
                    NcPreference.putLoginName(loginName);
                }

                JSONObject externalAccount = response.getData().optJSONObject("external_account");
                if (externalAccount != null) {
                    // optString gives an empty string when the name is missing, so an
                    // external_account without it sets an empty name.
                    mExternalAccountName = externalAccount.optString("external_account_name");
                }

                if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        data.put("user_id", userId);
                    } else {
                        data.put("game_account_id", gameAccountId);
                    }
                    data.put("user_name", userName);
                    data.put("login_name", loginName);
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                }, metaData);
            }
        });
        request.execute(isPing, metaData);
    }

    /**
     * Gets current session and session secret value.
     *
     * The JSON object has the keys "session" and "session_secret".
     *
     * @return Current session and session secret value, or null if neither is stored.
     */
    JSONObject getCurrentSession() {
        String session = NcPreference.getSession();
        String sessionSecret = NcPreference.getSessionSecret();

        // Either value alone still produces an object holding just that key.
        if (session == null && sessionSecret == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();

            if (session != null) {
                json.put("session", session);
            }

            if (sessionSecret != null) {
                json.put("session_secret", sessionSecret);
            }

            return json;

        } catch (JSONException e) {
            LogUtils.e(TAG, "getCurrentSession", e);
        }
        // Reached only when building the object threw.
        return null;
    }

    /**
     * Disconnects the session that has been connected to the server.
     * Also delete the token from memory.
     */
    void logout(BaseHttpRequest.Listener logoutListener, MetaData metaData) {
        logout(null, logoutListener, metaData);
    }

    void logout(NcCallback callback, MetaData metaData) {
        logout(callback, null, metaData);
    }

    /**
     * Logs out the session currently stored in preferences.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener logoutListener, MetaData metaData) {
        logout(callback, logoutListener, NcPreference.getSession(), metaData);
    }

    /**
     * Local logout runs on every path, and the callback always gets success even when the server
     * call fails, so only logoutListener sees the server error; an empty session skips the request
     * and never calls logoutListener.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener logoutListener, String sessionValue, final MetaData metaData) {
        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternal();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            return;
        }

        AuthRequest.logout(sessionValue, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                logoutInternal();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (logoutListener != null) {
                    logoutListener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                logoutInternal();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (logoutListener != null) {
                    logoutListener.onError(error);
                }
            }
        }).execute(metaData);
    }

    /**
     * Called through the listener registered in the constructor; it closes both login dialogs,
     * whichever flow logged in.
     */
    @Override
    public void onLoggedIn() {
        dismissIntegratedLoginSelect();
        dismissSimpleLogin();
    }

    @Override
    public void onLoggedOut() {}

    /**
     * State of one login attempt across its requests: the activity, type, provider code, and the
     * login session pair set by the first step and read by loginFinish. The same instance is
     * reused after a sign-up, with the type set to THIRD_PARTY_NEW_ACCOUNT.
     */
    class LoginSessionInfo {

        /**
         * Any other mType value, including the default 0, makes login send the stored provider
         * code.
         */
        public static final short THIRD_PARTY_NEW_ACCOUNT = 1;

        private Activity mActivity;
        private NcLoginType mLoginType;
        private String mAuthProviderCode;
        private short mType;
        private String mLoginSession;
        private String mLoginSessionId;
        private String mPolicySession;

        /**
         * A null type leaves the provider code null.
         */
        public LoginSessionInfo(Activity activity, NcLoginType loginType) {
            mActivity = activity;
            mLoginType = loginType;
            if (loginType != null) {
                mAuthProviderCode = loginType.getCode();
            }
        }

        /**
         * Keeps the given provider code even when it differs from loginType's own code.
         */
        public LoginSessionInfo(Activity activity, NcLoginType loginType, String authProvider) {
            mActivity = activity;
            mLoginType = loginType;
            mAuthProviderCode = authProvider;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public void setActivity(Activity activity) {
            this.mActivity = activity;
        }

        public short getType() {
            return this.mType;
        }

        public void setType(short type) {
            this.mType = type;
        }

        public NcLoginType getLoginType() {
            return mLoginType;
        }

        public void setLoginType(NcLoginType loginType) {
            mLoginType = loginType;
        }

        public String getLoginSession() {
            return mLoginSession;
        }

        public void setLoginSession(String loginSession) {
            mLoginSession = loginSession;
        }

        public String getLoginSessionId() {
            return mLoginSessionId;
        }

        public void setLoginSessionId(String loginSessionId) {
            mLoginSessionId = loginSessionId;
        }

        public String getPolicySession() {
            return mPolicySession;
        }

        public void setPolicySession(String policySession) {
            mPolicySession = policySession;
        }

        public String getAuthProviderCode() {
            return mAuthProviderCode;
        }

        public void setAuthProviderCode(String authProviderCode) {
            this.mAuthProviderCode = authProviderCode;
        }
    }

    /**
     * Shows the integrated login window.
     *
     * @param activity
     * @param loginTypes
     *                   The type of the authentication server.
     *                   List containing the specified values of {@link NcLoginType}
     * @param cancelable true if the dialog is cancelable and the back key action has the same
     *                   action as the click on the dialog, otherwise false.
     * @param handleable true if errors are handled by the caller, otherwise false.
     * @param usePreprocessing
     *                   Whether to perform preprocessing before login.
     * @param callback The callback to be used when login ends.
     */
    void showLogin(Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable, boolean usePreprocessing, NcCallback callback, MetaData metaData) {
        // Starts from empty custom params so this showLogin cannot return values left by an
        // earlier web login.
        initCustomParams();

        showLogin(activity, new LoginData(cancelable, handleable, loginTypes, usePreprocessing), callback, metaData);
    }

    /**
     * Registers the callback and shows a spinner, then picks a route: a multinational login with
     * no remembered country opens the picker; a remembered NCJ or NCT country, or a lone Ncj or
     * Nct type, logs in with that type directly; anything else shows the integrated login dialog.
     */
    private void showLogin(Activity activity, LoginData loginData, NcCallback callback, MetaData metaData) {
        resetPushData();

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        // Registered only on Android 10 and later, the same check the listener uses before
        // removing itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacksForShowLogin);
        }

        // An earlier spinner is dismissed before the field is replaced, so only the newest one
        // stays on screen.
        if (mProgressSpinnerDialog != null) {
            mProgressSpinnerDialog.dismiss();
        }
        mProgressSpinnerDialog = new ProgressSpinnerDialog(activity);
        mProgressSpinnerDialog.setCancelable(false);
        mProgressSpinnerDialog.show();

        // Multinational logins pass true to both spinner settings and others pass false; the
        // dialog itself stays up until a callback helper dismisses it.
        useProgressSpinner(loginData.isMultinational());

        if (loginData.isMultinational()) {
            if (TextUtils.isEmpty(NcPreference.getMultinationalLoginCountryCode())) {
                selectCountry(activity, loginData, callback, metaData);
            } else {
                loginData.setSelectedCountryCode(NcPreference.getMultinationalLoginCountryCode());
                // A remembered NCJ country wins, and a lone Ncj type also forces Ncj: a remembered
                // NCT code with only Ncj in the list still logs in as Ncj.
                if (MultinationalCountryCodeType.NCJ.getCountryCode().equals(loginData.getSelectedCountryCode())
                        || (loginData.getLoginTypes().size() == 1 && TextUtils.equals(NcLoginType.Ncj.getCode(), loginData.getLoginTypes().get(0)))) {
                    loginViaLoginType(activity, NcLoginType.Ncj, loginData, callback, metaData);
                } else if (MultinationalCountryCodeType.NCT.getCountryCode().equals(loginData.getSelectedCountryCode())
                        || (loginData.getLoginTypes().size() == 1 && TextUtils.equals(NcLoginType.Nct.getCode(), loginData.getLoginTypes().get(0)))) {
                    loginViaLoginType(activity, NcLoginType.Nct, loginData, callback, metaData);
                } else {
                    showLoginDialog(activity, loginData, callback, metaData);
                }
            }
        } else {
            showLoginDialog(activity, loginData, callback, metaData);
        }
    }

    /**
     * Adds the integrated login dialog unless it is already added. The fragment is reused while
     * the field holds it, so its LoginData and metaData come from the call that created it, while
     * the close listener is replaced on every call.
     */
    private void showLoginDialog(Activity activity, LoginData loginData, NcCallback callback, MetaData metaData) {
        if (mLoginDialogFragment == null) {
            mLoginDialogFragment = NcLoginDialogFragment.newInstance(loginData, metaData);
        }

        FragmentManager fragmentManager = activity.getFragmentManager();

        mLoginDialogFragment.setOnCloseListener(new NcLoginDialogFragment.OnCloseListener() {
            @Override
            public void onClose() {
                if (mLoginDialogFragment != null) {
                    if (callback != null) {
                        // Cancel and country selection are checked separately, so both can fire;
                        // with a null callback neither happens and the dialog just closes.
                        if (mLoginDialogFragment.isCancelled()) {
                            sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED), callback);
                        }
                        if (mLoginDialogFragment.isCountrySelection()) {
                            selectCountry(activity, loginData, callback, metaData);
                        }
                    }
                }

                // Clearing the field on every close makes the next call build a new fragment.
                dismissIntegratedLoginSelect();
            }
        });
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        if (fragmentManager != null && !mLoginDialogFragment.isAdded()) {
            fragmentManager.beginTransaction().add(mLoginDialogFragment, "nc_dialog_fragment_key").commitAllowingStateLoss();
        } else {
            LogUtils.e(TAG, "LoginDialogFragment is already added.");
        }
    }

    /**
     * Registers the picker's handler, builds the offered countries from the login types, then
     * shows the picker, first asking the geolocation service for the user's country when none is
     * known yet.
     */
    void selectCountry(Activity activity, LoginData loginData, NcCallback callback, MetaData metaData) {
        InternalCallbackHelper.registerCallback(InternalCallbackHelper.CallbackId.MULTINATIONAL_COUNTRY_SELECTION, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                // The picker is dismissed and its field cleared before the answer is read, so the
                // calls below can open another dialog.
                dismissCountrySelection();
                boolean result = (boolean) args[0];

                // On success args[1] is the chosen code; NCJ and NCT log in with that type and any
                // other code returns to the integrated dialog, while a failure reads args[1] as an
                // int error code.
                if (result && loginData != null) {
                    loginData.setSelectedCountryCode((String) args[1]);

                    if (MultinationalCountryCodeType.NCJ.getCountryCode().equals(loginData.getSelectedCountryCode())) {
                        loginViaLoginType(activity, NcLoginType.Ncj, loginData, callback, metaData);
                    } else if (MultinationalCountryCodeType.NCT.getCountryCode().equals(loginData.getSelectedCountryCode())) {
                        loginViaLoginType(activity, NcLoginType.Nct, loginData, callback, metaData);
                    } else {
                        showLoginDialog(activity, loginData, callback, metaData);
                    }
                } else {
                    int error = (int) args[1];
                    sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)), callback);
                }
                return null;
            }
        });

        // GLOBAL is offered when any type besides Nct and Ncj is listed: Plaync with Ncj offers
        // GLOBAL and NCJ, and Nct alone offers only NCT.
        mServiceCountryList.clear();
        // The set drops duplicates, and its iteration order, not the login type order, decides the
        // order of mServiceCountryList.
        Set<MultinationalCountryCodeType> tmpSet = new HashSet<>();
        if (loginData != null) {
            if (existGlobalType(loginData.getLoginTypes())) {
                tmpSet.add(MultinationalCountryCodeType.GLOBAL);
            }
            if (loginData.getLoginTypes().contains(NcLoginType.Nct.getCode())) {
                tmpSet.add(MultinationalCountryCodeType.NCT);
            }
            if (loginData.getLoginTypes().contains(NcLoginType.Ncj.getCode())) {
                tmpSet.add(MultinationalCountryCodeType.NCJ);
            }
        }

        for (MultinationalCountryCodeType name: tmpSet) {
            mServiceCountryList.add(name.getCountryCode());
        }

        // Geolocation is asked only while no country is known; once one is set, every later picker
        // reuses it.
        if (TextUtils.isEmpty(mCountryCode)) {
            BaseHttpRequest.Listener geolocationListener = new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (!response.hasError()) {
                        try {
                            String geolocationCountryCode = response.getData().getString("geolocation");
                            // The detected country is kept only when its type is offered, so a
                            // detected NCT code with no Nct type becomes GLOBAL; a missing
                            // geolocation key leaves mCountryCode null.
                            if (loginData != null && ((loginData.getLoginTypes().contains(NcLoginType.Nct.getCode()) && geolocationCountryCode.equals(MultinationalCountryCodeType.NCT.getCountryCode()))
                                    || (loginData.getLoginTypes().contains(NcLoginType.Ncj.getCode()) && geolocationCountryCode.equals(MultinationalCountryCodeType.NCJ.getCountryCode())))) {
                                mCountryCode = geolocationCountryCode;
                            } else {
                                mCountryCode = MultinationalCountryCodeType.GLOBAL.getCountryCode();
                            }
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "cannot find geolocation : ", e);
                        }
                    } else {
                        LogUtils.e(TAG, "geolocation response error : ", response.getError());
                    }
                    showCountrySelectionDialog(activity, loginData);
                }

                @Override
                public void onError(HttpResponse error) {
                    showCountrySelectionDialog(activity, loginData);
                }
            };

            // Cleared before the request so a failed lookup leaves null, and the next
            // selectCountry asks again.
            mCountryCode = null;
            // The picker may be requested from the listener and from the completion callback;
            // showCountrySelectionDialog does not add it again once isAdded reports it added.
            ExtraManager.get().getGeoLocationWithoutSession(NcDomain.valueOf(metaData.getApiDomain()), geolocationListener, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    showCountrySelectionDialog(activity, loginData);
                }
            }, metaData);
        } else {
            showCountrySelectionDialog(activity, loginData);
        }
    }

    /**
     * Returns true as soon as one entry is neither Nct nor Ncj; an empty list gives false.
     */
    private Boolean existGlobalType(List<String> loginTypes) {
        for (String loginType : loginTypes) {
            if (loginType.equals(NcLoginType.Nct.getCode())
                    || loginType.equals(NcLoginType.Ncj.getCode())) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns both spinner settings off before the picker appears. The fragment is built once with
     * the current country and list; while the field still holds it, a later call shows that same
     * instance with its earlier values.
     */
    private void showCountrySelectionDialog(Activity activity, LoginData loginData) {
        useProgressSpinner(false);
        if (mCountrySelectionDialogFragment == null) {
            mCountrySelectionDialogFragment = NcCountrySelectionDialogFragment.newInstance(loginData, mCountryCode, mServiceCountryList);
        }
        if (!mCountrySelectionDialogFragment.isAdded()) {
            mCountrySelectionDialogFragment.show(activity.getFragmentManager(), "nc_dialog_fragment_key");
        }
    }

    /**
     * Handles a failed Nct or Ncj login: with null or handleable LoginData the error goes to the
     * caller, otherwise a dialog offers cancel and retry. Cancel reports USER_CANCELED; retry
     * creates a spinner if none exists and repeats loginViaLoginType with the same type and data.
     */
    private void handleMultinationalWebLoginError(final Activity activity, NcResult error, final NcLoginType loginType, final LoginData loginData, NcCallback callback, final MetaData metaData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_login_error_message_without_param");
        // The message formats the display error from the error and http_status fields; code 7620
        // picks another message resource with the same argument.
        String message = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(), "ncmop_sa_login_fail_desc",
                NcError.getDisplayError(
                        error.getError().optInt("error"),
                        error.getError().optInt("http_status")
                )
        );
        if (error.getError().optInt("error") == 7620) {
            message = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(), "ncmop_login_fail_nintendo_association_not_found",
                    NcError.getDisplayError(
                            error.getError().optInt("error"),
                            error.getError().optInt("http_status")
                    )
            );
        }

        builder.setTitle(title);
        builder.setMessage(message);
        // The cancel action sits on the positive button and retry on the negative one.
        builder.setPositiveButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AuthManager.get().sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED), callback);
            }
        });

        builder.setNegativeButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_retry"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (mProgressSpinnerDialog == null) {
                    mProgressSpinnerDialog = new ProgressSpinnerDialog(activity);
                    mProgressSpinnerDialog.setCancelable(false);
                    mProgressSpinnerDialog.show();
                }

                // Reached only from the dialog, which is shown only when loginData is non-null, so
                // reading it here cannot see null.
                useProgressSpinner(loginData.isMultinational());

                loginViaLoginType(activity, loginType, loginData, callback, metaData);
            }
        });
        // Handleable or missing LoginData skips the dialog entirely, and sendErrorCallback also
        // closes the spinner.
        if (loginData == null || loginData.getHandleable()) {
            sendErrorCallback(metaData.getApiDomain(), error, callback);
        } else {
            builder.show();
        }
    }

    /**
     * Dismisses with state loss allowed and drops the reference, so the next showLoginDialog
     * builds a new fragment.
     */
    private void dismissIntegratedLoginSelect() {
        if (mLoginDialogFragment != null) {
            mLoginDialogFragment.dismissAllowingStateLoss();
            mLoginDialogFragment = null;
        }
    }

    private boolean isEmptyLoginWebUrl() {
        return TextUtils.isEmpty(NcEnvironment.get().getLoginWebUrl()) ? true : false;
    }

    private boolean isEmptyThirdPartyAuthWebUrl() {
        return TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl()) ? true : false;
    }

    /**
     * Logs the missing URL and reports NOT_SET_SERVER_URL through sendErrorCallback, which also
     * closes the spinner; with a null callback only the log is written.
     */
    private void responseLoginUrlError(final int apiDomain, final NcCallback callback) {
        String msg = "Login web url is not set. Please call 'NcPlatformSdk.setAddress()'.";
        LogUtils.e(TAG, msg);

        if (callback != null) {
            sendErrorCallback(apiDomain, NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_SET_SERVER_URL, msg), callback);
        }
    }

    /**
     * Function that calls verifySession first, then calls showSimpleLogin.
     *
     * @param activity
     * @param loginTypes
     *                   The type of the authentication server.
     *                   List containing the specified values of {@link NcLoginType}
     * @param cancelable true if the dialog is cancelable and the back key action has the same
     *                   action as the click on the dialog, otherwise false.
     * @param handleable true if errors are handled by the caller, otherwise false.
     * @param usePreprocessing
     *                   Whether to perform preprocessing before login.
     * @param callback
     * @param metaData
     */
    void showSimpleLoginWithVerifySession(final Activity activity, final List<String> loginTypes, final boolean cancelable, final boolean handleable, final boolean usePreprocessing, final NcCallback callback, final MetaData metaData) {
        LogUtils.d(TAG, "userList : %s", NcPreference.getUserList());

        // Cleared before the session check, so the simple login starts with no params from earlier
        // flows.
        initCustomParams();

        // A valid session updates the stored user fields before the simple login reads the saved
        // accounts.
        verifySession(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // The simple login is shown whatever the verification result is.
                AuthManager.get().showSimpleLogin(activity, loginTypes, cancelable, handleable, usePreprocessing, callback, metaData);
            }
        }, metaData);
    }

    /**
     * With no saved users it falls through to showLogin; otherwise it shows the saved-account
     * dialog, whose add-account button opens showLogin and whose completion returns one id, the
     * names and any login custom params saved for that user id.
     */
    private void showSimpleLogin(Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable, boolean usePreprocessing, NcCallback callback, MetaData metaData) {
        LoginData loginData = new LoginData(cancelable, handleable, loginTypes, usePreprocessing);
        // A size below 1 means there is no saved account to pick.
        if (getUserListSize() < 1) {
            showLogin(activity, loginData, callback, metaData);
        } else {
            resetPushData();

            if (mSimpleLoginDialogFragment == null) {
                mSimpleLoginDialogFragment = NcSimpleLoginDialogFragment.newInstance(loginData, metaData, false);
            }

            FragmentManager fragmentManager = activity.getFragmentManager();

            mSimpleLoginDialogFragment.setOnEventListener(new NcSimpleLoginDialogFragment.OnEventListener() {
                @Override
                public void onAddAccountButton() {
                    // showLogin starts before the simple dialog is dismissed.
                    showLogin(activity, loginData, callback, metaData);
                    dismissSimpleLogin();
                }

                @Override
                public void onClose() {
                    if (mSimpleLoginDialogFragment != null) {
                        // Only a cancelled close reports USER_CANCELED, directly to the callback
                        // without the spinner helper; any other close reports nothing.
                        if (mSimpleLoginDialogFragment.isCancelled()) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                            }
                        }
                    }
                    dismissSimpleLogin();
                }

                @Override
                public void onCallbackComplete(NcResult result) {
                    if (result.isSucceed()) {
                        NcJSONObject data = new NcJSONObject();
                        // user_id is read even in game account id mode, because the saved custom
                        // params are looked up by user id.
                        String userId = result.getData().optString("user_id");
                        if (NcEnvironment.get().isBasedOnUserId()) {
                            data.put("user_id", userId);
                        } else {
                            data.put("game_account_id", result.getData().optString("game_account_id"));
                        }
                        data.put("login_name", result.getData().optString("login_name"));
                        data.put("user_name", result.getData().optString("user_name"));

                        // Saved params are merged after the standard keys, so a saved key with the
                        // same name replaces them.
                        JSONObject extraParam = getLoginCustomParams(userId);
                        if (extraParam != null && extraParam.length() > 0) {
                            Map<String, Object> extras = JsonUtils.jsonToMap(extraParam);
                            for (Map.Entry<String, Object> elem : extras.entrySet()) {
                                data.put(elem.getKey(), elem.getValue());
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    } else {
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }

                    dismissSimpleLogin();
                }
            });
            if (fragmentManager != null && !mSimpleLoginDialogFragment.isAdded()) {
                fragmentManager.beginTransaction().add(mSimpleLoginDialogFragment, "nc_simple_login_dialog_fragment_key").commitAllowingStateLoss();
            } else {
                LogUtils.e(TAG, "SimpleLoginDialogFragment is already added.");
            }
        }
    }

    /**
     * Signs in to a second account for a transfer without replacing the current session. The token
     * from the chosen provider goes to createSessionInternal, which refuses an unknown or
     * identical account and leaves the new session in mCreatedSessionInfo for moveGameAccountId.
     */
    void loginForTransferAccount(final Activity activity, final String loginType, final NcCallback callback, final MetaData metaData) {
        resetPushData();

        final String sessionValue = NcPreference.getSession();
        final NcLoginType targetLoginType = NcLoginType.get(loginType);

        // An empty session or an unknown type code goes to logoutInternalWithCallback without
        // starting any login.
        if (TextUtils.isEmpty(sessionValue) || targetLoginType == null) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // The current account id is captured now, before any new session exists, for the
        // comparison in createSessionInternal.
        final String currentGameAccountId = UserManager.getGameAccountId();

        NcCallback ncAuthProviderCallback = new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/loginPlaync - Error : %s", result.getError());
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/loginPlaync - Success. result : %s", result.getData());

                    JSONObject resultData = result.getData();

                    // For the case of requesting session creation by passing authn_token.
                    String token = resultData.optString("plaync_authn_token");
                    // optString gives an empty string when plaync_authn_token is missing, and that
                    // empty token is still sent.
                    createSessionInternal(activity, token, loginType, currentGameAccountId, callback, metaData);
                }
            }
        };

        switch (targetLoginType) {
            case Plaync:
            case NpEmail:
            case NpPhone:
                loginPlaync(activity, targetLoginType, ncAuthProviderCallback, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            case Google:
                final InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
                internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGOUT, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGIN_GOOGLE, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginGoogle - Error : %s", result.getError());
                                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginGoogle - Success. result : %s", result.getData());
                                    // The login result's own token is not used; a separate module
                                    // call fetches the authn token for the session.
                                    getGoogleAuthnTokenInternal(activity, loginType, currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                    }
                }, metaData);

                break;
            case Beanfun:
                final InternalCallback internalBeanfunCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH);
                internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGOUT, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGIN_BEANFUN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginBeanfun - Error : %s", result.getError());
                                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginBeanfun - Success. result : %s", result.getData());
                                    getBeanfunAuthnTokenInternal(activity, loginType, currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                    }
                }, metaData);
                break;
            case Guest:
                String guestToken = NcPreference.getGuestToken();

                if (!TextUtils.isEmpty(guestToken)) {
                    LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success.");
                    createSessionInternal(activity, guestToken, loginType, currentGameAccountId, callback, metaData);
                } else {
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            NcJSONObject responseData = response.getData();

                            String authToken = responseData.optString("authn_token");

                            if (TextUtils.isEmpty(authToken)) {

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }
                                return;
                            }

                            LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success. result : %s", response);
                            // A freshly fetched token is saved before the session is created,
                            // unlike in loginAuthProvider's guest branch.
                            NcPreference.putGuestToken(authToken);
                            createSessionInternal(activity, authToken, loginType, currentGameAccountId, callback, metaData);
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginGuest - Error : %s", error);
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                            }
                        }
                    }, metaData);
                }

                break;
            case Twitter:
            case Line:
            case Appleid:
            case Facebook:
            case Vk:
            case PlayStation:
            case XBox:
            case Steam:
            case Nintendo:
            case Nct:
            case Ncj:
                // A non-empty auth_provider_code from the page replaces loginType for the session,
                // so a page that returned a different provider creates the session under that
                // provider.
                loginAuthProvider(activity, targetLoginType, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginAuthProvider - Error : %s", result.getError());
                            setCallbackBuildError(metaData.getApiDomain(), result, callback);
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/loginAuthProvider - Success. result : %s", result.getData());

                            // For the case of requesting session creation by passing authn_token.
                            String authToken = result.getData().optString("authn_token");
                            String authProviderCode = result.getData().optString("auth_provider_code");

                            String loadProviderCode = loginType;
                            if (!authProviderCode.isEmpty()) {
                                loadProviderCode = authProviderCode;
                            }

                            createSessionInternal(activity, authToken, loadProviderCode, currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the Google module for an authn token and passes it to createSessionInternal under the
     * original type string.
     */
    private void getGoogleAuthnTokenInternal(Activity activity, final String loginType, final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
        internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_GET_GOOGLE_AUTHN_TOKEN, activity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/getGoogleAuthnToken - Error : %s", result.getError());
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/getGoogleAuthnToken - Success. result : %s", result.getData());

                    // For the case of requesting session creation by passing authn_token.
                    String authToken = result.getData().optString("authn_token");

                    createSessionInternal(activity, authToken, loginType, currentGameAccountId, callback, metaData);
                }
            }
        }, metaData);
    }

    /**
     * Same as the Google variant, using the Beanfun module's token action.
     */
    private void getBeanfunAuthnTokenInternal(Activity activity, final String loginType, final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH);
        internalCallback.callback(Constants.MODULE_BEANFUN_AUTH_GET_BEANFUN_AUTHN_TOKEN, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Error : %s", result.getError());
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Success. result : %s", result.getData());

                    // For the case of requesting session creation by passing authn_token.
                    String authToken = result.getData().optString("authn_token");

                    createSessionInternal(activity, authToken, loginType, currentGameAccountId, callback, metaData);
                }
            }
        }, metaData);
    }

    /**
     * Creates the target session through createSession, which stores it in mCreatedSessionInfo,
     * then compares accounts: an empty id on either side or the same id is refused and the stored
     * session dropped; a different id records the login type for moveGameAccountId and returns the
     * target's id and names.
     */
    private void createSessionInternal(Activity activity, String token, final String loginType, final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        createSession(activity, token, NcLoginType.get(loginType), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/createSessionInternal - Error : %s", result.getError());
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/createSessionInternal - Success. result : %s", result.getData());

                    JSONObject apiResult = result.getData();
                    String gameAccountId = apiResult.optString("game_account_id");
                    String loginName = apiResult.optString("login_name");
                    String userName = apiResult.optString("user_name");

                    // Transfer is refused when either id is unknown or when both ids are the same.
                    // Only a different account is accepted; a refused one's session is dropped.
                    if (TextUtils.isEmpty(currentGameAccountId) || TextUtils.isEmpty(gameAccountId)) {
                        mCreatedSessionInfo = null;
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND.getErrorCode(), "The value of the current gameAccountId or target gameAccountId does not exist."));
                        }
                    } else if (currentGameAccountId.equals(gameAccountId)) {
                        mCreatedSessionInfo = null;
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.GAME_ACCOUNT_ID_ARE_THE_SAME.getErrorCode(), "The gameAccountId of the account transform is the same."));
                        }
                    } else {
                        // Stored as the raw type string; onSuccessResponse in moveGameAccountId
                        // passes it to loginInternal after the move.
                        NcPreference.putTempTransferAccountLoginType(loginType);

                        if (callback != null) {
                            NcJSONObject data = new NcJSONObject();
                            data.put("game_account_id", gameAccountId);
                            data.put("user_name", userName);
                            data.put("login_name", loginName);

                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    }
                }
            }
        }, metaData);
    }

    /**
     * Completes a transfer prepared by loginForTransferAccount: it starts a move with the current
     * session, finishes it with the created session, then replaces the local user with the created
     * session and verifies it.
     */
    void moveGameAccountId(String targetGameAccountId, final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // The target must equal the created session's game_account_id: a created session for
        // account B with target A is refused as SESSION_NOT_CREATED without any request.
        if (mCreatedSessionInfo == null || TextUtils.isEmpty(targetGameAccountId) || !TextUtils.equals(targetGameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.SESSION_NOT_CREATED));
            }
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                final String tokenId = response.getData().optString("token_id");
                final String tokenSecret = response.getData().optString("token_secret");

                NcJSONObject data = new NcJSONObject();
                data.put("token_id", tokenId);
                data.put("token_secret", tokenSecret);

                // The finish call uses the created session rather than the current one, with the
                // secret and id returned by the start call.
                finishMovingGameAccountIdInternal(tokenSecret, tokenId, mCreatedSessionInfo.optString("session"), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        String gameAccountId = response.getData().optString("game_account_id");
                        onSuccessResponse(gameAccountId);
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        int errorCode = error.getError().optInt("error");
                        // Errors that isSessionError accepts become MOVE_ACCOUNT_INVALID_SESSION
                        // instead of the server error.
                        if (isSessionError(errorCode)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.MOVE_ACCOUNT_INVALID_SESSION));
                            }
                        } else {
                            if (errorCode == 3780) { // treated as a completed move
                                // With this code the requested target id is passed on as the new
                                // account id.
                                onSuccessResponse(targetGameAccountId);
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                                }
                            }
                        }
                    }

                    // The old user is removed, and for a guest its token too, before local logout;
                    // then the created session is logged in with the new id and verified, and the
                    // caller hears success once the verify answers, whatever its result.
                    private void onSuccessResponse(String gameAccountId) {
                        NcPreference.removeUser(NcPreference.getUserId());

                        NcLoginType loginType = NcLoginType.get(NcPreference.getLoginType());
                        if (loginType == NcLoginType.Guest) {
                            NcPreference.removeGuestToken();
                        }

                        logoutInternal();

                        mCreatedSessionInfo.put("game_account_id", gameAccountId);
                        loginInternal(NcPreference.getTempTransferAccountLoginType(), mCreatedSessionInfo);
                        // Cleared so another move needs a new transfer login.
                        mCreatedSessionInfo = null;

                        final NcJSONObject data = new NcJSONObject();
                        data.put("game_account_id", gameAccountId);

                        verifySession(result -> {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            }
                        }, metaData);
                    }
                }, metaData);
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        }, metaData);
    }

    /**
     * Logs in with one chosen type and creates the session; the country picker, the retry button
     * and showLogin for a remembered country call it. Most branches rebuild the result through
     * setCallbackBuildError or buildSuccess, while Nct and Ncj forward the raw result.
     */
    void loginViaLoginType(Activity activity, NcLoginType loginType, LoginData loginData, NcCallback callback, MetaData metaData) {
        resetPushData();

        NcCallback ncAuthProviderCallback = new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaPlaync - Error : %s", result.getError());
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaPlaync - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        };

        switch (loginType) {
            case Plaync:
            case NpEmail:
            case NpPhone:
                loginViaPlaync(activity, loginType, loginData, ncAuthProviderCallback, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            case Google:
                InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
                // Only this branch checks for a registered module; without one it never calls
                // back.
                if (internalCallback != null) {
                    internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGIN, activity, loginData, callback, 3, metaData);
                }
                break;
            case Beanfun:
                final InternalCallback internalBeanfunCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH);
                internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGOUT, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGIN, activity, loginData, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Error : %s", result.getError());
                                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                } else {
                                    LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Success. result : %s", result.getData());

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }
                        }, 1, metaData);
                    }
                }, metaData);
                break;
            case Guest:
                loginViaGuest(activity, loginData, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGuest - Error : %s", result.getError());
                            setCallbackBuildError(metaData.getApiDomain(), result, callback);
                        } else {
                            LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGuest - Success. result : %s", result.getData());
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }
                    }
                }, metaData);
                break;
            case Twitter:
            case Line:
            case Appleid:
            case Facebook:
            case Vk:
            case PlayStation:
            case XBox:
            case Steam:
            case Nintendo:
                // Passing true makes the web login create a session and apply its country
                // selection rules.
                loginThirdPartyAuthWeb(activity, loginType, true, loginData, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Error : %s", result.getError());
                            setCallbackBuildError(metaData.getApiDomain(), result, callback);
                        } else {
                            LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Success. result : %s", result.getData());
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }
                    }
                }, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            case Nct:
            case Ncj:
                loginThirdPartyAuthWeb(activity, loginType, true, loginData, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // The result is forwarded unchanged, errors included, without going
                        // through setCallbackBuildError.
                        callback.onCompleted(result);
                    }
                }, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
                break;
            default:
                break;
        }
    }

    /**
     * Logs out the server session, then logs out each module that checkSdkInitialize reports as
     * set up, without waiting for them; the callback gets success as soon as those calls are
     * started.
     */
    void logoutAll(final Activity activity, final NcCallback callback, final MetaData metaData) {

        logout(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, "logoutAll/logout - Success. result : %s", result.getData());

                if (checkSdkInitialize("google")) {
                    googleLogoutInternal(activity, metaData);
                }
                if (checkSdkInitialize("google_play_game")) {
                    googlePlayGameLogoutInternal(activity, metaData);
                }
                if (checkSdkInitialize("gamania")) {
                    beanfunLogoutInternal(metaData);
                }

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
            }
        }, metaData);
    }

    /**
     * A null callback is passed, so nothing reports back from this logout.
     */
    private void googleLogoutInternal(Activity activity, MetaData metaData) {
        final InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
        internalCallback.callback(Constants.MODULE_GOOGLE_AUTH_LOGOUT, activity, null, metaData);
    }

    /**
     * Uses the Google auth module id with the play games logout action.
     */
    private void googlePlayGameLogoutInternal(Activity activity, MetaData metaData) {
        final InternalCallback internalCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
        internalCallback.callback(Constants.MODULE_GOOGLE_PLAY_GAME_LOGOUT, activity, null, metaData);
    }

    private void beanfunLogoutInternal(MetaData metaData) {
        final InternalCallback internalBeanfunCallback = InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH);
        internalBeanfunCallback.callback(Constants.MODULE_BEANFUN_AUTH_LOGOUT, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "logoutAll/beanfunLogout - Error : %s", result.getError());
                } else {
                    LogUtils.d(TAG, "logoutAll/beanfunLogout - Success. result : %s", result.getData());
                }
            }
        }, metaData);
    }

    /**
     * Handles a failed module login from the login dialog; args[1] must hold an int error code.
     * Missing play services shows its own view, a cancel shows nothing, other errors go to the
     * caller when the status is handleable or show the fail view, and the running flag is reset in
     * every case.
     */
    void errorShowLoginByThirdPartyLogin(NcLoginType loginType, Activity activity, NcCallback callback, MetaData metaData, Object... args) {
        int errorCode = (int) args[1];

        if (loginType == NcLoginType.Google && errorCode == NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode()) {
            DialogUtils.showGooglePlayServicesNotAvailableView(activity, errorCode);
        } else if (errorCode != NcError.Error.USER_CANCELED.getErrorCode()) {
            if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
                dismissIntegratedLoginSelect();
                sendErrorCallback(metaData.getApiDomain(), NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)), callback);
            } else {
                DialogUtils.showLoginFailView(activity, errorCode);
            }
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * The fail view gets http_status, defaulting to 0 when absent; handleable errors close the
     * dialog and go to the caller.
     */
    void errorShowLoginByNp(Activity activity, NcCallback callback, int apiDomain, NcJSONObject error) {
        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            dismissIntegratedLoginSelect();
            if (callback != null) {
                sendErrorCallback(apiDomain, NcResultBuilder.buildError(error), callback);
            }
        } else {
            DialogUtils.showLoginFailView(activity, error.optInt("error"), error.optInt("http_status", 0));
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Errors show the fail view only when the status is not handleable, and a cancel then shows
     * nothing; success and handleable errors close the dialog and go to the callback.
     */
    void completeShowLoginByNc(Activity activity, NcCallback callback, NcResult result) {
        if (result.hasError() && !NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            int errorCode = result.getError().optInt("error");
            if (errorCode != NcError.Error.USER_CANCELED.getErrorCode()) {
                DialogUtils.showLoginFailView(activity, errorCode, result.getError().optInt("http_status"));
            }
        } else {
            dismissIntegratedLoginSelect();
            if (callback != null) {
                callback.onCompleted(result);
            }
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Get new authentication token by exchanging old authentication token.
     *
     * @param authnToken Authentication token to exchange
     * @param callback The callback to use when the new token is received.
     */
    void authnToken(final String authnToken, final BaseHttpRequest.Listener authnTokenListener, MetaData metaData) {
        authnToken(authnToken, null, authnTokenListener, metaData);
    }

    void authnToken(final String authnToken, final NcCallback callback, MetaData metaData) {
        authnToken(authnToken, callback, null, metaData);
    }

    /**
     * Exchanges authnToken using the stored session; the listener gets the raw response first,
     * then the callback gets only the new authn_token, and errors pass checkSessionError before
     * reaching both.
     */
    void authnToken(final String authnToken, final NcCallback callback, final BaseHttpRequest.Listener authnTokenListener, final MetaData metaData) {
        AuthRequest.getAuthnToken(authnToken, NcPreference.getSession(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {

                if (authnTokenListener != null) {
                    authnTokenListener.onResponse(response);
                }

                if (callback != null) {
                    String newToken = response.getData().optString("authn_token");

                    NcJSONObject data = new NcJSONObject();
                    data.put("authn_token", newToken);

                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (authnTokenListener != null) {
                            authnTokenListener.onError(error);
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                }, metaData);
            }
        }).execute(metaData);
    }

    /**
     * Requests an app token with grant_type 2 and the app id; the listener gets the raw response
     * or error, and nothing is stored here.
     */
    void oauthToken(final BaseHttpRequest.Listener oauthTokenListener, MetaData metaData) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcJSONObject params = new NcJSONObject();
        params.put("grant_type", 2);
        params.put("app_id", NcPlatformSdk.getAppIdInternal());

        NcHttpRequest request = new NcHttpRequest(NcHttpRequest.Method.POST, "/oauth2/v1.0/token",
                params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (oauthTokenListener != null) {
                    oauthTokenListener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (oauthTokenListener != null) {
                    oauthTokenListener.onError(error);
                }
            }
        });
        request.execute(metaData);
    }

    /**
     * Asks the server whether the account can move; result is is_user_changeable, or 0 when the
     * field is absent, and with a null callback the answer is discarded.
     */
    void getGameAccountIdMovableState(final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcHttpRequest request = new NcHttpRequest(
                NcHttpRequest.Method.GET,
                "/users/v1.0/me/game_accounts/move;check",
                null,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback == null) {
                            return;
                        }

                        final NcJSONObject responseData = response.getData();

                        NcJSONObject data = new NcJSONObject();
                        data.put("result", responseData.optInt("is_user_changeable", 0));

                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                                }
                            }
                        }, metaData);
                    }
                });
        request.execute(metaData);
    }

    /**
     * Checks a saved account's session for the simple login dialog. A valid session is saved and
     * logged in under loginType; error 3325 refreshes it and runs this check again with the new
     * pair, repeating for each further 3325, and any other error goes to the caller.
     */
    void verifySessionForSimpleLogin(final String loginType, final String session, final String sessionSecret, final NcCallback callback, final MetaData metaData) {
        LogUtils.d(TAG, "verifySessionForSimpleLogin");

        // The request needs the session and saving needs both values, so a missing one fails
        // before any request.
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(sessionSecret)) {
            LogUtils.d(TAG, "session or sessionSecret is null");
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        final NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcHttpRequest request = new NcHttpRequest(NcHttpRequest.Method.GET, urlFormat,
                null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                final NcJSONObject responseData = response.getData();
                // The session pair is added so saveUser stores it with the user fields.
                responseData.put("session", session);
                responseData.put("session_secret", sessionSecret);
                saveUser(responseData, true, null);

                loginInternal(loginType, responseData);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(responseData));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                int errorCode;

                errorCode = error.getError().optInt("error");

                // The session has to be refreshed before it can be verified again
                if (errorCode == 3325) {
                    AuthRequest.refreshSession(session, sessionSecret, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            String nSession = response.getData().optString("session");
                            // This local sessionSecret shadows the parameter, so the retry runs
                            // with the refreshed secret.
                            String sessionSecret = response.getData().optString("session_secret");
                            verifySessionForSimpleLogin(loginType, nSession, sessionSecret, callback, metaData);
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                            }
                        }
                    }).execute(metaData);
                } else {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                    }
                }
            }
        });
        request.execute(metaData);
    }

    /**
     * Creates a session from the caller's authn token under the Np type with the default listener.
     */
    void loginByAuthnToken(final Activity activity, String authnToken, final NcCallback callback, MetaData metaData) {
        LoginSessionListener listener = new LoginSessionListener(callback, metaData);
        login(activity, authnToken, NcLoginType.Np, listener);
    }

    /**
     * Trims and lower-cases the provider code, so " ABC " becomes "abc", and sends it with the
     * Unknown type.
     */
    void loginByAuthnTokenForDev(Activity activity, String authProvider, String authnToken, final NcCallback callback, MetaData metaData) {
        String _authProvider = authProvider.trim().toLowerCase();
        // Force sets authProviderCode passed by a user
        LoginSessionListener listener = new LoginSessionListener(callback, metaData);
        login(activity, authnToken, NcLoginType.Unknown, _authProvider, listener);
    }

    private void getGuestToken(final BaseHttpRequest.Listener listener) {
        getGuestToken(listener, null);
    }

    /**
     * Requests a guest token with an app access token and the app id; the listener sees the raw
     * response.
     */
    private void getGuestToken(final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcJSONObject parameters = new NcJSONObject();
        String appId = NcPlatformSdk.getAppIdInternal();
        parameters.put("app_id", appId);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcHttpRequest ncHttpRequest = new NcHttpRequest(NcHttpRequest.Method.POST, "/sessions/v1.0/guest_token", parameters, accessToken, listener);

        ncHttpRequest.execute(metaData);
    }

    /**
     * Returns what NcPreference reports for the removal.
     */
    boolean removeGuestToken() {
        return NcPreference.removeGuestToken();
    }

    /**
     * Starts a move with the current session and returns its token_secret as the transfer code;
     * token_id is not returned, so the later finish sends the code alone.
     */
    void createTransferCode(final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                String transferCode = response.getData().optString("token_secret");

                NcJSONObject data = new NcJSONObject();
                data.put("transfer_code", transferCode);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        }, metaData);
    }

    /**
     * Finishes a move with a transfer code on the current session and stores the returned game
     * account id through updateGameAccountId; errors skip checkSessionError.
     */
    void moveGameAccountIdByTransferCode(String transferCode, final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        finishMovingGameAccountIdInternal(transferCode, null, sessionValue, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                String gameAccountId = response.getData().optString("game_account_id");

                NcJSONObject data = new NcJSONObject();
                data.put("game_account_id", gameAccountId);

                updateGameAccountId(gameAccountId);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                }
            }
        }, metaData);
    }

    /**
     * Looks up the account behind a transfer code; names are returned only when non-empty.
     */
    void getGameAccountInfoByTransferCode(String transferCode, final NcCallback callback, final MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        if (TextUtils.isEmpty(sessionValue)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // For a code AB12 the path becomes /users/v1.0/me/game_accounts/AB12.
        String url = String.format("/users/v1.0/me/game_accounts/%s", transferCode);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcJSONObject parameters = new NcJSONObject();
        String appId = NcPlatformSdk.getAppIdInternal();
        parameters.put("app_id", appId);

        NcHttpRequest ncHttpRequest = new NcHttpRequest(NcHttpRequest.Method.GET, url, parameters, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback == null) {
                    return;
                }

                NcJSONObject data = new NcJSONObject();

                final NcJSONObject responseData = response.getData();

                String gameAccountId = responseData.optString("game_account_id");
                data.put("game_account_id", gameAccountId);

                String userName = responseData.optString("user_name");
                String loginName = responseData.optString("login_name");

                if (!TextUtils.isEmpty(userName)) {
                    data.put("user_name", userName);
                }
                if (!TextUtils.isEmpty(loginName)) {
                    data.put("login_name", loginName);
                }

                callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), error));
                        }
                    }
                }, metaData);
            }
        });

        ncHttpRequest.execute(metaData);
    }

    private void putSmsAgreement(boolean agreement, final String phoneNumber, MetaData metaData) {
        String sessionValue = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcJSONObject params = new NcJSONObject();
        params.put("mobile_phone_number", phoneNumber);
        params.put("opt_in_sms", (agreement == true) ? 1 : 0);

        NcHttpRequest ncHttpRequest = new NcHttpRequest(NcHttpRequest.Method.PUT, "/account/v1.0/my/contacts/sms_optin", params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {

            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, null, metaData);
            }
        });

        ncHttpRequest.execute(metaData);

        NcPreference.putSmsAgreementSentToServer(true);
    }

    /**
     * Starts a move with the stored session; errors pass checkSessionError before the listener
     * sees them.
     */
    private void startMovingGameAccountIdInternal(final BaseHttpRequest.Listener listener, MetaData metaData) {
        String sessionValue = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcHttpRequest ncHttpRequest = new NcHttpRequest(NcHttpRequest.Method.POST, "/users/v1.0/me/game_accounts/move;start", null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }, metaData);
            }
        });

        ncHttpRequest.execute(metaData);
    }

    /**
     * Ends a move with the given session and secret, adding token_id only when present; errors
     * reach the listener without checkSessionError.
     */
    private void finishMovingGameAccountIdInternal(String tokenSecret, String tokenId, String sessionValue, final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionValue);

        NcJSONObject params = new NcJSONObject();
        params.put("token_secret", tokenSecret);

        if (!TextUtils.isEmpty(tokenId)) {
            params.put("token_id", tokenId);
        }

        NcHttpRequest ncHttpRequest = new NcHttpRequest(NcHttpRequest.Method.POST, "/users/v1.0/me/game_accounts/move;end", params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });

        ncHttpRequest.execute(metaData);
    }

    /**
     * Dismisses with state loss allowed and drops the reference so the next simple login builds a
     * new fragment.
     */
    private void dismissSimpleLogin() {
        if (mSimpleLoginDialogFragment != null) {
            mSimpleLoginDialogFragment.dismissAllowingStateLoss();
            mSimpleLoginDialogFragment = null;
        }
    }

    private void dismissCountrySelection() {
        if (mCountrySelectionDialogFragment != null) {
            mCountrySelectionDialogFragment.dismissAllowingStateLoss();
            mCountrySelectionDialogFragment = null;
        }
    }

    /**
     * Removes the stored ad and night push values when present, called as several login flows
     * start.
     */
    private void resetPushData() {
        if (PushManager.get().getAdPushValue() != null) {
            PushManager.get().removeAdPushValue();
        }
        if (PushManager.get().getNightPushValue() != null) {
            PushManager.get().removeNightPushValue();
        }
    }

    /**
     * Dismisses and clears the spinner before the result goes out, so each flow ending here closes
     * it.
     */
    void sendSuccessCallback(NcCallback callback, NcJSONObject result) {
        if (mProgressSpinnerDialog != null) {
            mProgressSpinnerDialog.dismiss();
            mProgressSpinnerDialog = null;
        }

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess(result));
        }
    }

    /**
     * Closes the spinner the same way, then leaves the result building to setCallbackBuildError.
     */
    void sendErrorCallback(int apiDomain, NcResult error, NcCallback callback) {
        if (mProgressSpinnerDialog != null) {
            mProgressSpinnerDialog.dismiss();
            mProgressSpinnerDialog = null;
        }

        setCallbackBuildError(apiDomain, error, callback);
    }

    /**
     * Passes the flag to both spinner settings; with no spinner it does nothing.
     */
    void useProgressSpinner(boolean flag) {
        if (mProgressSpinnerDialog != null) {
            mProgressSpinnerDialog.setDimBehind(flag);
            mProgressSpinnerDialog.setProgressVisible(flag);
        }
    }

    /**
     * Runs the web account login with the NpEmail type and passes a success result through
     * unchanged, still under plaync_authn_token.
     */
    void loginPlayncForAuthnToken(Activity activity, final NcCallback callback, final MetaData metaData) {
        NcCallback ncCallback = new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    setCallbackBuildError(metaData.getApiDomain(), result, callback);
                } else {
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                }
            }
        };

        loginPlaync(activity, NcLoginType.NpEmail, ncCallback, Constants.LOGIN_BEHAVIOR_CLIENT, metaData);
    }

    /**
     * The map is static, so this clears params for every flow, not only the caller's.
     */
    void initCustomParams() {
        // Clears the custom params so values from an earlier login are not reused.
        mCustomParams = null;
    }

    /**
     * Returns login_custom_params of the first saved user whose user_id matches, or null when no
     * user matches or the object is missing.
     */
    private static JSONObject getLoginCustomParams(String userId) {
        ArrayList<JSONObject> userList = NcPreference.getUserList();
        for (int i = 0; i < userList.size(); ++i) {
            JSONObject user = userList.get(i);
            if (TextUtils.equals(userId, user.optString("user_id"))) {
                return user.optJSONObject("login_custom_params");
            }
        }

        return null;
    }

    /**
     * Stays true once any sign-up page has had the EEA suffix, since nothing here resets it.
     */
    boolean getAddGdprPolicy() {
        return mAddGdprPolicy;
    }

    /**
     * Lifecycle listener that acts only on destroy; showLogin attaches it to the calling activity
     * on Android 10 and later.
     */
    private class ActivityLifecycleCallbacksForShowLogin implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The spinner is dismissed but the field keeps its reference. The lock of the showLogin
            // or showSimpleLogin that runs this flow is released so a new call can proceed.
            if (mProgressSpinnerDialog != null) {
                mProgressSpinnerDialog.dismiss();
            }
            ApiStatus.releaseLock(NcDomain.NcAuth_ShowLogin);
            ApiStatus.releaseLock(NcDomain.NcAuth_ShowSimpleLogin);
            // Removes itself from the destroyed activity on the same versions where showLogin
            // added it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.unregisterActivityLifecycleCallbacks(this);
            }
        }
    }
}
