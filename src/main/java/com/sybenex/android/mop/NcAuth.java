package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 계정 인증과 관련된 API 제공 모듈
 */
public class NcAuth {
    /**
     * TAG serves both as the log tag and as the class name recorded by setApiInfo.
     */
    private static final String TAG = "NcAuth";
    /**
     * This key is shared between the data that checkBeforeShowLogin builds and the code in
     * showLogin and showSimpleLogin that reads it.
     */
    private static final String KEY_MULTINATIONAL = "multinational";

    /**
     * All members are static, so no instances are created.
     */
    private NcAuth() {
    }

    /**
     * 플랫폼 로그인 화면을 보여주고 선택된 로그인 타입에 따라 로그인을 수행한다.
     *
     * @param activity
     * @param loginTypes 로그인 타입 목록
     * @param cancelable 취소 버튼 표시 유무 설정
     * @param callback
     */
    @Deprecated
    public static void showLogin(final Activity activity, List<String> loginTypes, boolean cancelable, final NcCallback callback) {
        // The deprecated overload always uses handleable=false.
        showLogin(activity, loginTypes, cancelable, false/*handleable*/, callback);
    }

    public static void showLogin(final Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable,
                                 final NcCallback callback) {
        // A null metaData is passed on, and MetaData.get builds the API info from it as in the
        // other overloads.
        showLogin(activity, loginTypes, cancelable, handleable, callback, null);
    }

    /**
     * 플랫폼 로그인 화면을 보여주고 선택된 로그인 타입에 따라 로그인을 수행한다.
     *
     * @param activity
     * @param loginTypes         로그인 타입 목록. (NCT 또는 NCJ가 포함되면 다국적 로그인)
     * @param cancelable         취소 버튼 표시 유무 설정
     * @param handleable         네이티브 UI 노출 유무 설정
     * @param callback
     * @param metaData           가공된 metaData
     */
    public static void showLogin(final Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable,
                                 final NcCallback callback, MetaData metaData) {
        // The md values built here name this API for logging and error results. Its domain is also
        // the key for the busy status checked below.
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showLogin", NcDomain.NcAuth_ShowLogin);
        // The caller's callback is wrapped for API logging before validation, so validation
        // failures are logged too. Later code must use onCompleted and never the callback
        // parameter.
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s", loginTypes, cancelable, handleable);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        // The busy check runs only after validation, so invalid arguments never touch the busy
        // status. A call rejected as busy is answered through the unwrapped callback, so it cannot
        // release the status held by the call already in progress.
        if (Utils.checkApiStatusBusy(domain, onCompleted)) return;

        // From this point every outcome, including the error from checkBeforeShowLogin below, must
        // be reported through this wrapped callback so the domain's busy status is released.
        // Reporting through an earlier callback would leave later showLogin calls rejected as
        // busy.
        onCompleted = Utils.wrapForReleaseApiStatusBusy(domain, onCompleted);

        NcResult result = checkBeforeShowLogin(loginTypes, md.getApiDomain());

        boolean isMultinational;
        if (result.hasError()) {
            onCompleted.onCompleted(result);
        } else {
            // The flag comes from checkBeforeShowLogin's success data and is passed on to
            // AuthManager, which picks the login flow from it.
            isMultinational = result.getData().optBoolean(KEY_MULTINATIONAL, false);
            AuthManager.get().showLogin(activity, loginTypes, cancelable, handleable, isMultinational, onCompleted, md);
        }

    }

    /**
     * 타 앱에 로그인 정보를 전달하기 위한 토큰을 요청한다.
     *
     * @param targetAppId 대상 애플리케이션 아이디
     * @param onCompleted 성공여부와 발급된 자동 로그인 토큰을 전달하는 콜백
     */
    public static void getAuthnToken(String targetAppId, NcCallback onCompleted) {
        getAuthnToken(targetAppId, onCompleted, null);
    }

    /**
     * 타 앱에 로그인 정보를 전달하기 위한 토큰을 요청한다.
     *
     * @param targetAppId 대상 애플리케이션 아이디
     * @param onCompleted 성공여부와 발급된 자동 로그인 토큰을 전달하는 콜백
     * @param metaData           가공된 metaData
     */
    public static void getAuthnToken(String targetAppId, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAuthnToken", NcDomain.NcAuth_GetAuthnToken);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().authnToken(targetAppId, onCompleted, md);
    }

    /**
     * 세션 유효성을 확인한다.
     *
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void verifySession(NcCallback onCompleted) {
        verifySession(onCompleted, null);
    }

    /**
     * 현재 세션의 유효성을 확인한다.
     *
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData           가공된 metaData
     */
    public static void verifySession(NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "verifySession", NcDomain.NcAuth_VerifySession);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        // No validators are added because there are no arguments to check. Only the checks built
        // into Validate apply.
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().verifySession(onCompleted, md);
    }

    /**
     * 로그아웃을 실행한다.
     *
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void logout(NcCallback onCompleted) {
        logout(onCompleted, null);
    }

    /**
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData           가공된 metaData
     */
    public static void logout(NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logout", NcDomain.NcAuth_Logout);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().logout(onCompleted, md);
    }

    /**
     * 마지막에 로그인한 로그인타입을 가져온다.
     *
     * @return 마지막 LoginType 명
     */
    public static String getLastLoggedInLoginType() {
        return getLastLoggedInLoginType(null);
    }

    /**
     * @param metaData 가공된 metaData
     * @return 마지막 LoginType 명
     */
    public static String getLastLoggedInLoginType(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getLastLoggedInLoginType", NcDomain.NcAuth_GetLastLoggedInLoginType);

        // There is no callback here. A failed validation simply returns null, the same value as
        // "no login type stored", so callers cannot tell the two apart.
        final Validate validate = new Validate(md);
        if (!validate.isValid()) {
            return null;
        }

        // When no login type is stored, the auth provider code is used instead. The result is null
        // only when both are missing.
        String loginType = NcPreference.getLoginType();
        if (loginType == null) {
            loginType = NcPreference.getAuthProviderCode();
        }

        LogUtils.d(TAG, "getLastLoggedInLoginType{loginType=%s}", loginType);

        // Synchronous APIs have no callback wrapper, so the API log is ended explicitly with the
        // returned value.
        ApiLogManager.get().end(loginType, md);

        return loginType;
    }

    /**
     * 위임 계정 여부와 계정 이동 가능 상태를 확인한다.
     *
     * @param onCompleted 위임 계정 여부와 계정 이동 가능 상태 정보를 전달하는 콜백
     */
    public static void getGameAccountIdMovableState(NcCallback onCompleted) {
        getGameAccountIdMovableState(onCompleted, null);
    }

    /**
     * 위임 계정 여부와 계정 이동 가능 상태를 확인한다.
     *
     * @param onCompleted 위임 계정 여부와 계정 이동 가능 상태 정보를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void getGameAccountIdMovableState(NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountIdMovableState", NcDomain.NcAuth_GetGameAccountIdMovableState);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().getGameAccountIdMovableState(onCompleted, md);
    }

    /**
     * 계정 이전을 위한 TransferCode를 생성한다.
     *
     * @param onCompleted TransferCode를 전달하는 콜백
     */
    public static void createTransferCode(NcCallback onCompleted) {
        createTransferCode(onCompleted, null);
    }

    /**
     * 계정 이전을 위한 TransferCode를 생성한다.
     *
     * @param onCompleted TransferCode를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void createTransferCode(NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "createTransferCode", NcDomain.NcAuth_CreateTransferCode);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().createTransferCode(onCompleted, md);
    }

    /**
     * 계정 이동을 수행한다.
     *
     * @param transferCode 계정 이전을 위한 TransferCode
     * @param onCompleted 계정 이동 성공 여부를 전달하는 콜백
     */
    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback onCompleted) {
        moveGameAccountIdByTransferCode(transferCode, onCompleted, null);
    }

    /**
     * 계정 이동을 수행한다.
     *
     * @param transferCode 계정 이전을 위한 TransferCode
     * @param onCompleted 계정 이동 성공 여부를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "moveGameAccountIdByTransferCode", NcDomain.NcAuth_MoveGameAccountIdByTransferCode);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().moveGameAccountIdByTransferCode(transferCode, onCompleted, md);
    }

    /**
     * 이전할 계정의 게임 계정 정보를 확인한다.
     *
     * @param transferCode 계정 이전을 위한 TransferCode
     * @param onCompleted 이전할 계정의 게임 계정 정보를 전달하는 콜백
     */
    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback onCompleted) {
        getGameAccountInfoByTransferCode(transferCode, onCompleted, null);
    }

    /**
     * 이전할 계정의 게임 계정 정보를 확인한다.
     *
     * @param transferCode 계정 이전을 위한 TransferCode
     * @param onCompleted 이전할 계정의 게임 계정 정보를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountInfoByTransferCode", NcDomain.NcAuth_GetGameAccountInfoByTransferCode);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().getGameAccountInfoByTransferCode(transferCode, onCompleted, md);
    }

    /*
     * 현재 세션 정보를 반환한다.
     *
     * @return 세션 정보
     */
    public static JSONObject getCurrentSession() {
        return getCurrentSession(null);
    }

    /**
     * @param metaData 가공된 metaData
     * @return 세션 정보
     */
    public static JSONObject getCurrentSession(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getCurrentSession", NcDomain.NcAuth_GetCurrentSession);

        // A failed validation returns null, the same value as having no current session.
        final Validate validate = new Validate(md);
        if (!validate.isValid()) {
            return null;
        }

        JSONObject session = AuthManager.get().getCurrentSession();
        // The session may be null, so it is logged through an explicit "null" string and not by
        // calling toString on it.
        LogUtils.d(TAG, "getCurrentSession{currentSession=%s}", session == null ? "null" : session.toString());

        ApiLogManager.get().end(session, md);

        return session;
    }

    /**
     * 게스트 토큰을 제거한다.
     *
     * @return true 일 경우 성공
     */
    public static boolean removeGuestToken() {
        return removeGuestToken(null);
    }

    /**
     * @param metaData 가공된 metaData
     * @return true 일 경우 성공
     * @see #removeGuestToken()
     */
    public static boolean removeGuestToken(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "removeGuestToken", NcDomain.NcAuth_RemoveGuestToken);

        // A failed validation returns false, which callers cannot tell apart from a failed
        // removal.
        final Validate validate = new Validate(md);
        if (!validate.isValid()) {
            return false;
        }

        boolean isSuccess = AuthManager.get().removeGuestToken();
        LogUtils.d(TAG, "removeGuestToken{isSuccess=%s}", isSuccess);

        // Ends the API log with the success flag, because this API returns directly instead of
        // using a callback.
        ApiLogManager.get().end(isSuccess, md);

        return isSuccess;
    }

    /**
     * 계정 이전 대상으로 로그인한다.
     *
     * @param activity
     * @param targetLoginType 대상 로그인 타입
     * @param onCompleted targetSession 정보와 성공여부를 전달하는 콜백
     */
    public static void loginForTransferAccount(Activity activity, String targetLoginType, NcCallback onCompleted) {
        loginForTransferAccount(activity, targetLoginType, onCompleted, null);
    }

    /**
     * 계정 이전 대상으로 로그인한다.
     *
     * @param activity
     * @param targetLoginType 대상 로그인 타입
     * @param onCompleted targetSession 정보와 성공여부를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void loginForTransferAccount(Activity activity, String targetLoginType, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginForTransferAccount", NcDomain.NcAuth_LoginForTransferAccount);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("targetLoginType", targetLoginType));
        if (!validate.isValid()) {
            return;
        }

        // The NotEmptyValidator above has already rejected null and empty strings, so this branch
        // only sees non-empty names that match no NcLoginType.
        NcLoginType ncLoginType = NcLoginType.get(targetLoginType);
        if (ncLoginType == null) {
            onCompleted.onCompleted(
                    NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        // The target type's SDK or server URL must be ready before the transfer login starts.
        // Otherwise the error is returned here without reaching AuthManager.
        NcResult result = checkTargetLoginTypeInitializeSdk(md.getApiDomain(), ncLoginType);
        if (result.hasError()) {
            onCompleted.onCompleted(result);
            return;
        }

        AuthManager.get().loginForTransferAccount(activity, targetLoginType, onCompleted, md);
    }

    /**
     * 계정 이전을 수행한다.
     *
     * @param targetGameAccountId 이전 대상 gameAccountId
     * @param onCompleted targetGameAccountId에 해당하는 gameAccountId와 성공여부를 전달하는 콜백
     */
    public static void transferAccount(String targetGameAccountId, NcCallback onCompleted) {
        transferAccount(targetGameAccountId, onCompleted, null);
    }

    /**
     * 계정 이전을 수행한다.
     *
     * @param targetGameAccountId 이전 대상 gameAccountId
     * @param onCompleted targetGameAccountId에 해당하는 gameAccountId와 성공여부를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void transferAccount(String targetGameAccountId, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "transferAccount", NcDomain.NcAuth_TransferAccount);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }

        // The public transferAccount maps to AuthManager.moveGameAccountId, which is also called
        // with a non-empty target id only.
        AuthManager.get().moveGameAccountId(targetGameAccountId, onCompleted, md);
    }

    /**
     * 이전된 게임 계정으로 로그인한다.
     *
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void loginByTransferAccountSession(NcCallback onCompleted) {
        loginByTransferAccountSession(onCompleted, null);
    }

    /**
     * 이전된 게임 계정으로 로그인한다.
     *
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData 가공된 metaData
     */
    public static void loginByTransferAccountSession(NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginByTransferAccountSession", NcDomain.NcAuth_LoginByTransferAccountSession);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        if (!validate.isValid()) {
            return;
        }

        AuthManagerNew.loginByTransferAccountSession(onCompleted, md);
    }

    /**
     * pinCode입력 및 보여주기 화면 활성화
     *
     * @param activity
     * @param option
     * @param onCompleted
     */
    public static void showPinCodeForAccountMerging(Activity activity, Map<String, Object> option, NcCallback onCompleted) {
        showPinCodeForAccountMerging(activity, option, onCompleted, null);
    }

    /**
     * pinCode입력 및 보여주기 화면 활성화
     *
     * @param activity
     * @param option
     * @param onCompleted
     * @param metaData    가공된 metaData
     */
    public static void showPinCodeForAccountMerging(Activity activity, Map<String, Object> option, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showPinCodeForAccountMerging", NcDomain.NcAuth_ShowPinCodeForAccountMerging);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.setLog("options=%s", option);
        if (!validate.isValid()) {
            return;
        }

        AuthManagerNew.showPinCodeForAccountMerging(activity, option, onCompleted, md);
    }

    /**
     * pinCode입력 및 보여주기 화면 활성화
     *
     * @param activity
     * @param option
     * @param onCompleted
     */
    public static void showPinCodeInputForAccountMerging(Activity activity, Map<String, Object> option, NcCallback onCompleted) {
        showPinCodeInputForAccountMerging(activity, option, onCompleted, null);
    }

    /**
     * pinCode입력 및 보여주기 화면 활성화
     *
     * @param activity
     * @param option
     * @param onCompleted
     * @param metaData    가공된 metaData
     */
    public static void showPinCodeInputForAccountMerging(Activity activity, Map<String, Object> option, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showPinCodeInputForAccountMerging", NcDomain.NcAuth_ShowPinCodeInputForAccountMerging);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.setLog("options=%s", option);
        if (!validate.isValid()) {
            return;
        }

        AuthManagerNew.showPinCodeInputForAccountMerging(activity, option, onCompleted, md);
    }

    /**
     * 계정을 병합한다.
     *
     * @param targetGameAccountId
     * @param onCompleted
     */
    public static void mergeAccount(String targetGameAccountId, NcCallback onCompleted) {
        mergeAccount(targetGameAccountId, onCompleted, null);
    }

    /**
     * 계정을 병합한다.
     *
     * @param targetGameAccountId
     * @param onCompleted
     * @param metaData            가공된 metaData
     */
    public static void mergeAccount(String targetGameAccountId, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "mergeAccount", NcDomain.NcAuth_MergeAccount);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }

        AuthManagerNew.mergeAccount(targetGameAccountId, onCompleted, md);
    }

    /**
     * 지정한 로그인 타입으로 로그인한다.
     *
     * @param activity
     * @param loginType   로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void login(Activity activity, String loginType, NcCallback onCompleted) {
        login(activity, loginType, onCompleted, null);
    }

    /**
     * 지정한 로그인 타입으로 로그인한다.
     *
     * @param activity
     * @param loginType   로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData    가공된 metaData
     */
    public static void login(Activity activity, String loginType, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "login", NcDomain.NcAuth_Login);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        // The type is resolved before any validator runs. An unrecognised loginType is therefore
        // reported by the branch below as INVALID_PARAMETER, not by the NotEmptyValidator added
        // later.
        NcLoginType ncLoginType = NcLoginType.get(loginType);

        // 알 수 없는 로그인 타입이거나 Ncj, Nct 일 경우 에러
        if (ncLoginType == null || ncLoginType == NcLoginType.Ncj || ncLoginType == NcLoginType.Nct) {
            onCompleted.onCompleted(
                    NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        // 게스트 로그인은 activity가 필요하지 않음
        if (ncLoginType != NcLoginType.Guest) {
            validate.addValidator(new NotNullValidator("activity", activity));
        }
        validate.addValidator(new NotEmptyValidator("loginType", loginType));
        if (!validate.isValid()) {
            return;
        }

        NcResult result = checkTargetLoginTypeInitializeSdk(md.getApiDomain(), ncLoginType);
        if (result.hasError()) {
            onCompleted.onCompleted(result);
            return;
        }

        // For Guest the activity is not validated and may reach loginViaLoginType as null.
        AuthManager.get().loginViaLoginType(activity, ncLoginType, null, onCompleted, md);
    }

    /**
     * 모든 계정에서 로그아웃한다.
     *
     * @param activity
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void logoutAll(Activity activity, NcCallback onCompleted) {
        logoutAll(activity, onCompleted, null);
    }

    /**
     * 모든 계정에서 로그아웃한다.
     *
     * @param activity
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData    가공된 metaData
     */
    public static void logoutAll(Activity activity, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logoutAll", NcDomain.NcAuth_LogoutAll);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().logoutAll(activity, onCompleted, md);
    }

    /**
     * 저장된 세션 목록을 보여주고 선택된 세션으로 로그인한다.
     *
     * @param activity
     * @param cancelable
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void showStoredSessionsForLogin(Activity activity, boolean cancelable, NcCallback onCompleted) {
        showStoredSessionsForLogin(activity, cancelable, onCompleted, null);
    }

    /**
     * 저장된 세션 목록을 보여주고 선택된 세션으로 로그인한다.
     *
     * @param activity
     * @param cancelable
     * @param onCompleted 성공여부를 전달하는 콜백
     * @param metaData    가공된 metaData
     */
    public static void showStoredSessionsForLogin(Activity activity, boolean cancelable, NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showStoredSessionsForLogin", NcDomain.NcAuth_ShowStoredSessionsForLogin);
        onCompleted = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        if (Utils.checkApiStatusBusy(domain, onCompleted)) return;

        // Unlike showLogin, nothing can fail between the busy check and the hand-off, so the
        // release wrapper is built inline and passed straight to AuthManagerNew.
        AuthManagerNew.showStoredSessionsForLogin(activity, cancelable, Utils.wrapForReleaseApiStatusBusy(domain, onCompleted), md);
    }

    private static void refreshSession() {
        MetaData md = MetaData.get().setApiInfo(TAG, "refreshSession", NcDomain.NcAuth_RefreshSession);

        // Nothing is passed as the result callback here, so the refresh outcome is not reported to
        // any caller.
        AuthManager.get().refreshSession(null, md);
    }

    private static void oauthToken() {
        oauthToken(null);
    }

    /**
     * The listener may be null; the no-argument overload passes null.
     */
    private static void oauthToken(BaseHttpRequest.Listener listener) {
        MetaData md = MetaData.get().setApiInfo(TAG, "oauthToken", NcDomain.NcAuth_OauthToken);

        AuthManager.get().oauthToken(listener, md);
    }

    /**
     * 플레이엔씨 아이디 인증 토큰으로 로그인한다.
     *
     * @param activity
     */
    private static void loginPlaync(final Activity activity, final NcCallback onCompleted) {
        MetaData md = MetaData.get().setApiInfo(TAG, "", NcDomain.NcAuth_LoginPlaync);

        AuthManager.get().loginPlayncForAuthnToken(activity, onCompleted, md);
    }

    /**
     * 간편 로그인 UI를 보여주고 선택된 로그인 타입에 따라 로그인을 수행한다.
     * <p>
     * 세션 검증을 함께 수행한다.
     *
     * @param activity
     * @param loginTypes    로그인 타입 목록. (NCT 또는 NCJ가 포함되면 다국적 로그인)
     * @param cancelable    취소 버튼 표시 유무 설정
     * @param handleable    네이티브 UI 노출 유무 설정
     * @param onCompleted   성공여부를 전달하는 콜백
     */
    public static void showSimpleLogin(final Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable,
                                       final NcCallback onCompleted) {
        showSimpleLogin(activity, loginTypes, cancelable, handleable, onCompleted, null);
    }

    /**
     * 간편 로그인 UI를 보여주고 선택된 로그인 타입에 따라 로그인을 수행한다.
     * <p>
     * 세션 검증을 함께 수행한다.
     *
     * @param activity
     * @param loginTypes    로그인 타입 목록. (NCT 또는 NCJ가 포함되면 다국적 로그인)
     * @param cancelable    취소 버튼 표시 유무 설정
     * @param handleable    네이티브 UI 노출 유무 설정
     * @param onCompleted   성공여부를 전달하는 콜백
     * @param metaData metaData
     */
    public static void showSimpleLogin(final Activity activity, List<String> loginTypes, boolean cancelable, boolean handleable,
                                       final NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showSimpleLogin", NcDomain.NcAuth_ShowSimpleLogin);
        // Every result from here on, including validation errors, goes through this wrapped
        // callback and not the final onCompleted parameter.
        NcCallback onCompletedForApiLog = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompletedForApiLog, md);
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s", loginTypes, cancelable, handleable);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        if (Utils.checkApiStatusBusy(domain, onCompletedForApiLog)) return;

        // Both branches below must use castedCallback and not onCompletedForApiLog, so that the
        // busy status taken above is released on success and on error alike.
        NcCallback castedCallback = Utils.wrapForReleaseApiStatusBusy(domain, onCompletedForApiLog);

        NcResult result = checkBeforeShowLogin(loginTypes, md.getApiDomain());
        if (result.hasError()) {
            castedCallback.onCompleted(result);
        } else {
            boolean isMultinational = result.getData().optBoolean(KEY_MULTINATIONAL, false);
            AuthManager.get().showSimpleLoginWithVerifySession(activity, loginTypes, cancelable, handleable, isMultinational, castedCallback, md);
        }
    }

    /**
     * 3자 계정 연동 기능.
     * <p>외부 계정 연동을 위해 로그인 화면을 보여준다.</p>
     *
     * @param activity 연동할 Activity
     * @param loginType 연동시킬 로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void linkExternalAccount(final Activity activity, final String loginType, final NcCallback onCompleted) {
        linkExternalAccount(activity, loginType, onCompleted, null);
    }

    /**
     * 3자 계정 연동 기능.
     * <p>외부 계정 연동을 위해 로그인 화면을 보여준다.</p>
     *
     * @param activity 연동할 Activity
     * @param loginType 연동시킬 로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void linkExternalAccount(final Activity activity, final String loginType, final NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "linkExternalAccount", NcDomain.NcAuth_LinkExternalAccount);
        // As in showSimpleLogin, all outcomes go through the logging wrapper; onCompleted itself
        // is never called directly.
        NcCallback onCompletedForApiLog = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompletedForApiLog, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("loginType", loginType));
        if (!validate.isValid()) {
            return;
        }

        NcLoginType ncLoginType = NcLoginType.get(loginType);
        // Linking is limited to the types accepted by isValidLoginTypeForLinking. An unknown name
        // resolves to null, fails that test and is answered with INVALID_PARAMETER before the
        // switch in checkTargetLoginTypeInitializeSdk could see it.
        if (!isValidLoginTypeForLinking(ncLoginType)) {
            onCompletedForApiLog.onCompleted(
                    NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        NcResult result = checkTargetLoginTypeInitializeSdk(md.getApiDomain(), ncLoginType);
        if (result.hasError()) {
            onCompletedForApiLog.onCompleted(result);
            return;
        }

        AuthManagerNew.linkExternalAccount(activity, loginType, onCompletedForApiLog, md);
    }

    /**
     * 3자 계정 연동 기능.
     * <p>외부 계정 연동을 해제한다.</p>
     *
     * @param loginType 연동 해제 시킬 로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void unlinkExternalAccount(final String loginType, final NcCallback onCompleted) {
        unlinkExternalAccount(loginType, onCompleted, null);
    }

    /**
     * 3자 계정 연동 기능.
     * <p>외부 계정 연동을 해제한다.</p>
     *
     * @param loginType 연동 해제 시킬 로그인 타입
     * @param onCompleted 성공여부를 전달하는 콜백
     */
    public static void unlinkExternalAccount(final String loginType, final NcCallback onCompleted, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "unlinkExternalAccount", NcDomain.NcAuth_UnlinkExternalAccount);
        NcCallback onCompletedForApiLog = ApiLogHelper.wrap(onCompleted, md);

        final Validate validate = new Validate(onCompletedForApiLog, md);
        validate.addValidator(new NotEmptyValidator("loginType", loginType));
        if (!validate.isValid()) {
            return;
        }

        // Unlinking checks only the allowed type list and not SDK readiness, so an account can be
        // unlinked even when that type's module or URL is not set up.
        if (!isValidLoginTypeForLinking(NcLoginType.get(loginType))) {
            onCompletedForApiLog.onCompleted(
                    NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            return;
        }

        AuthManagerNew.unlinkExternalAccount(loginType, onCompletedForApiLog, md);
    }

    /**
     * A null type returns false. Guest, Plaync, Nct, Ncj and Beanfun are never linkable.
     */
    private static boolean isValidLoginTypeForLinking(NcLoginType ncLoginType) {
        return ncLoginType == NcLoginType.Google ||
                ncLoginType == NcLoginType.Facebook ||
                ncLoginType == NcLoginType.Appleid ||
                ncLoginType == NcLoginType.Twitter ||
                ncLoginType == NcLoginType.Line ||
                ncLoginType == NcLoginType.PlayStation ||
                ncLoginType == NcLoginType.XBox ||
                ncLoginType == NcLoginType.Vk ||
                ncLoginType == NcLoginType.Steam;
    }


    /**
     * /ping 패킷 기능.
     * /ping 요청을 서버에 보낸다.
     *
     * @param callback /ping 성공, 실패 콜백
     */
    public static void ping(NcCallback callback) {
        ping(callback, null);
    }

    /**
     * /ping 패킷 기능.
     * /ping 요청을 서버에 보낸다.
     *
     * @param callback /ping 성공, 실패 콜백
     * @param metaData 가공된 metaData
     */
    public static void ping(NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "ping", NcDomain.NcAuth_Ping);
        callback = ApiLogHelper.wrap(callback, md);

        final Validate validate = new Validate(callback, md);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().ping(callback, md);
    }

    /**
     * 그룹법인 번들의 다른 어플리케이션의 인증 토큰을 이용해 로그인한다.
     *
     * @param activity 현재 로그인을 진행하고자 하는 액티비티
     * @param authnToken 그룹법인용 번들의 다른 앱에서 발급 받은 인증 토큰
     * @param callback
     */
    public static void loginByAuthnToken(final Activity activity,
                                         final String authnToken,
                                         NcCallback callback) {
        loginByAuthnToken(activity, authnToken, callback, null);
    }

    public static void loginByAuthnToken(final Activity activity,
                                         final String authnToken,
                                         NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginByAuthnToken", NcDomain.NcAuth_LoginByAuthnToken);
        callback = ApiLogHelper.wrap(callback, md);

        final Validate validate = new Validate(callback, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));

        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().loginByAuthnToken(activity, authnToken, callback, md);
    }

    /**
     * <b>[DEV-ONLY]</b> 그룹법인 번들의 다른 어플리케이션의 인증 토큰을 이용해 로그인한다.
     *
     * @param activity 현재 로그인을 진행하고자 하는 액티비티
     * @param authProviderCode 로그인 대상 로그인 타입
     * @param authnToken 그룹법인용 번들의 다른 앱에서 발급 받은 인증 토큰
     * @param callback
     */
    public static void loginByAuthnTokenForDev(final Activity activity,
                                               final String authProviderCode,
                                               final String authnToken,
                                               NcCallback callback) {
        loginByAuthnTokenForDev(activity, authProviderCode, authnToken, callback, null);
    }

    public static void loginByAuthnTokenForDev(final Activity activity,
                                               final String authProviderCode,
                                               final String authnToken,
                                               NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginByAuthnTokenForDev", NcDomain.NcAuth_LoginByAuthnTokenForDev);
        callback = ApiLogHelper.wrap(callback, md);

        final Validate validate = new Validate(callback, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));

        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().loginByAuthnTokenForDev(activity, authProviderCode, authnToken, callback, md);
    }

    /**
     * Checks the list for showLogin and showSimpleLogin and reports whether it is multinational. A
     * null or empty list is INVALID_PARAMETER, each with its own message. The first unknown or
     * Plaync entry aborts the whole check. Nct and Ncj entries only mark the login as
     * multinational and skip the SDK check. Every other entry must pass
     * checkTargetLoginTypeInitializeSdk, and the first failure is returned as is. For example, a
     * list holding the Google and Nct types checks the Google module, counts one multinational
     * entry and succeeds with multinational=true.
     */
    private static NcResult checkBeforeShowLogin(List<String> loginTypes, int apiDomain) {
        if (loginTypes == null) {
            // Null and empty lists give the same error code with different messages.
            return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER, "loginType is null");
        }

        if (loginTypes.isEmpty()) {
            return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER, "loginType is empty");
        }

        boolean isMultinational = false;
        int multinationalCount = 0;

        for (String loginType : loginTypes) {
            NcLoginType ncLoginType = NcLoginType.get(loginType);

            // 알 수 없는 로그인 타입이거나 Plaync 일 경우 에러
            if (ncLoginType == NcLoginType.Plaync || ncLoginType == null) {
                // Plaync is rejected in a login-screen list, and unknown names are rejected
                // together with it.
                return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER);
            } else if (ncLoginType == NcLoginType.Nct || ncLoginType == NcLoginType.Ncj) {
                ++multinationalCount;
            } else {
                // This check runs once per entry, so a duplicated type is simply checked again. A
                // mixed list such as Google plus Nct still requires the Google module to be
                // initialised.
                NcResult result = checkTargetLoginTypeInitializeSdk(apiDomain, ncLoginType);
                if (result.hasError()) {
                    return result;
                }
            }
        }

        // Only "at least one" matters. One Nct or Ncj among any number of other types makes the
        // whole login multinational.
        if (multinationalCount > 0) {
            isMultinational = true;
        }

        // Successful data always carries this key, so the false default used by callers of
        // checkBeforeShowLogin is never reached through this method.
        NcJSONObject data = new NcJSONObject();
        data.put(KEY_MULTINATIONAL, isMultinational);

        return NcResultBuilder.buildSuccess(data);
    }

    /**
     * targetNcLoginType must not be null, because a switch on a null enum throws
     * NullPointerException. Every caller rejects null first: login and loginForTransferAccount
     * test for it, checkBeforeShowLogin returns early on it, and isValidLoginTypeForLinking
     * returns false for it.
     */
    private static NcResult checkTargetLoginTypeInitializeSdk(int apiDomain, NcLoginType targetNcLoginType) {
        switch (targetNcLoginType) {
            case Twitter:
            case Line:
            case Appleid:
            case Facebook:
                // Twitter, Line, Appleid and Facebook share one requirement: the third-party auth
                // web URL. TextUtils.isEmpty treats null and "" alike, so either gives
                // NOT_SET_SERVER_URL.
                if (TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl())) {
                    LogUtils.e(TAG, "checkTargetAuthProviderCodeInitializeSdk - thirdparty_auth_web_url is not set");
                    return NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_SET_SERVER_URL, "thirdparty_auth_web_url is not set");
                }
                break;
            case Google:
                // Google login works only after the Google module has registered its callback with
                // InternalCallbackHelper. Without it the result is NOT_INITIALIZED.
                if (InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH) == null) {
                    LogUtils.e(TAG, "NcGoogleSdk is not initialized");
                    return NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized");
                }
                break;

            case Beanfun:
                // Beanfun has the same registration requirement, checked under its own callback
                // id.
                if (InternalCallbackHelper.getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH) == null) {
                    LogUtils.e(TAG, "NcBeanfunSdk is not initialized");
                    return NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcBeanfunSdk is not initialized");
                }
                break;
        }

        // Types without a case here pass with no check at all. Guest, Nct, Ncj, Steam, Vk,
        // PlayStation, XBox and Plaync all fall into this group.
        return NcResultBuilder.buildSuccess();
    }
}
