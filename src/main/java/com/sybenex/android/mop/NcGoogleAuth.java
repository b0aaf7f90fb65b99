/*
 * Exposes Google Play Games login, logout, login-state and token calls by delegating to entries
 * the Google auth module registers. Each public method tags MetaData, wraps the callback for API
 * logging, and asks getModule for the entry. getModule validates the activity and SDK state and
 * answers the caller itself when something is missing, so callers just return on null.
 * loginGooglePlayGame chains the module's token result into AuthManager.login to create the
 * platform session. The other calls pass the caller's callback straight through.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Google Play Games sign-in. The work is done by the Google auth module: its entries
 * GOOGLE_PLAY_GAME_GET_TOKEN (sign-in -> {authn_token}) and GOOGLE_PLAY_GAME_LOGIN_CHECK (sign-in
 * state), each called (activity, NcCallback, MetaData), and MODULE_GOOGLE_AUTH action 20007
 * (sign-out); the platform session is created from the module's authn token.
 */
public class NcGoogleAuth {
    private static final String TAG = "NcGoogleAuth";

    private NcGoogleAuth() {
    }

    /**
     * Google Play Games 계정으로 로그인한다.
     */
    public static void loginGooglePlayGame(final Activity activity, NcCallback callback, MetaData metaData) {
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginGooglePlayGame", NcDomain.NcGoogleAuth_LoginGooglePlayGame);
        final NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, onCompleted, md);
        if (module == null) {
            return;
        }

        module.callback(activity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // Module errors reach the caller unchanged, and no session login is attempted.
                if (result.hasError()) {
                    onCompleted.onCompleted(result);
                    return;
                }

                // The Play Games token creates the session like any other authn token.
                String authnToken = result.getData().optString("authn_token");
                // The token is sent with NcLoginType.Unknown and the GOOGLE_PLAY_GAME login type.
                // LoginSessionListener delivers the session result to onCompleted.
                AuthManager.get().login(activity, authnToken, NcLoginType.Unknown, Constants.LoginTypes.GOOGLE_PLAY_GAME,
                        new AuthManager.LoginSessionListener(onCompleted, md));
            }
        }, md);
    }

    /**
     * Google Play Games 에서 로그아웃한다. 플랫폼 세션은 유지된다.
     */
    public static void logoutGooglePlayGame(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logoutGooglePlayGame", NcDomain.NcGoogleAuth_LogoutGooglePlayGame);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, onCompleted, md);
        if (module == null) {
            return;
        }

        // Same sign-out call as AuthManager.logoutAll; it reports nothing back.
        module.callback(Constants.MODULE_GOOGLE_PLAY_GAME_LOGOUT, activity, null, md);
        // Success is reported right after the call is made, without waiting on the module's
        // outcome.
        onCompleted.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * Google Play Games 로그인 상태를 가져온다.
     */
    public static void getGooglePlayGameLoginState(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameLoginState", NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, onCompleted, md);
        if (module == null) {
            return;
        }

        // The sign-in state goes from the module straight to the caller's callback.
        module.callback(activity, onCompleted, md);
    }

    /**
     * Google Play Games 계정의 인증 토큰(authn_token)을 가져온다.
     */
    public static void getGooglePlayGameAuthnToken(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameAuthnToken", NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, onCompleted, md);
        if (module == null) {
            return;
        }

        // Uses the same module entry as loginGooglePlayGame, but the token goes to the caller and
        // no platform session is created.
        module.callback(activity, onCompleted, md);
    }

    /**
     * Validates the call and returns the Google module's entry, or answers the callback and returns
     * null. A one-shot entry is consumed by the lookup; the module registers it again.
     */
    private static InternalCallback getModule(Activity activity, InternalCallbackHelper.CallbackId id, NcCallback onCompleted, MetaData md) {
        Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return null;
        }

        // Needs the module and the Play Games library (BaseManager.checkSdkInitialize).
        InternalCallback module = null;
        // The condition short-circuits, so the callback lookup runs only after initialization
        // passes. The assignment inside the condition is what sets module. Either failure produces
        // the same NOT_INITIALIZED error.
        if (!AuthManager.get().checkSdkInitialize(Constants.LoginTypes.GOOGLE_PLAY_GAME) || (module = InternalCallbackHelper.getCallback(id)) == null) {
            LogUtils.e(TAG, "NcGoogleSdk is not initialized");
            onCompleted.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
        }
        // Null only after an error has already been delivered, so callers must simply return.
        return module;
    }
}
