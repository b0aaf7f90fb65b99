package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Google Play Games sign-in. The work is done by the Google auth module registered as
 * InternalCallbackHelper MODULE_GOOGLE_AUTH (actions 20003 sign-in -> {authn_token}, 20004 sign-in
 * state, 20007 sign-out); the platform session is created from the module's authn token.
 */
public class NcGoogleAuth {
    private static final String TAG = "NcGoogleAuth";

    private static final int ACTION_PLAY_GAME_SIGN_IN = 20003;
    private static final int ACTION_PLAY_GAME_LOGIN_STATE = 20004;
    private static final int ACTION_PLAY_GAME_SIGN_OUT = 20007;

    private NcGoogleAuth() {
    }

    /**
     * Google Play Games 계정으로 로그인한다.
     */
    public static void loginGooglePlayGame(final Activity activity, NcCallback callback, MetaData metaData) {
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginGooglePlayGame", NcDomain.NcGoogleAuth_LoginGooglePlayGame);
        final NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, onCompleted, md);
        if (module == null) {
            return;
        }

        module.callback(ACTION_PLAY_GAME_SIGN_IN, activity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    onCompleted.onCompleted(result);
                    return;
                }

                // The Play Games token creates the session like any other authn token.
                String authnToken = result.getData().optString("authn_token");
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

        InternalCallback module = getModule(activity, onCompleted, md);
        if (module == null) {
            return;
        }

        // Same sign-out call as AuthManager.logoutAll; it reports nothing back.
        module.callback(ACTION_PLAY_GAME_SIGN_OUT, activity, null, md);
        onCompleted.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * Google Play Games 로그인 상태를 가져온다.
     */
    public static void getGooglePlayGameLoginState(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameLoginState", NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, onCompleted, md);
        if (module == null) {
            return;
        }

        module.callback(ACTION_PLAY_GAME_LOGIN_STATE, activity, onCompleted, md);
    }

    /**
     * Google Play Games 계정의 인증 토큰(authn_token)을 가져온다.
     */
    public static void getGooglePlayGameAuthnToken(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameAuthnToken", NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        InternalCallback module = getModule(activity, onCompleted, md);
        if (module == null) {
            return;
        }

        module.callback(ACTION_PLAY_GAME_SIGN_IN, activity, onCompleted, md);
    }

    /**
     * Validates the call and returns the Google module, or answers the callback and returns null.
     */
    private static InternalCallback getModule(Activity activity, NcCallback onCompleted, MetaData md) {
        Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return null;
        }

        // Needs the module and the Play Games library (BaseManager.checkSdkInitialize).
        if (!AuthManager.get().checkSdkInitialize(Constants.LoginTypes.GOOGLE_PLAY_GAME)) {
            LogUtils.e(TAG, "NcGoogleSdk is not initialized");
            onCompleted.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
            return null;
        }
        return InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH);
    }
}
