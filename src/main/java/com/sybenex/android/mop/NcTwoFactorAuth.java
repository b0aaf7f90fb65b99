/*
 * Public static entry points for device two-factor authentication, each following the same order.
 * It stamps the caller's MetaData with this class's tag, the method name and an NcDomain, and
 * wraps the callback for API logging. It then runs argument validation and hands off to
 * TwoFactorAuthManager.INSTANCE. The calls that open a screen or authenticate also refuse a second
 * call on the same domain while one is in flight, and wrap the callback again before the manager
 * receives it. getActiveStatus skips that guard, so it can run beside the others.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * 2단계 인증(기기 인증)과 관련된 API 제공 모듈
 */
public class NcTwoFactorAuth {
    private static final String TAG = "NcTwoFactorAuth";

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private NcTwoFactorAuth() {
    }

    /**
     * 2단계 인증 활성화 상태를 가져온다.
     */
    public static void getActiveStatus(NcCallback callback, MetaData metaData) {
        // MetaData is prepared first so that the logging wrapper and Validate both see this API's
        // name and domain, even when validation fails.
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getActiveStatus", NcDomain.NcTwoFactorAuth_GetActiveStatus);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        // No validator is added here, so isValid() applies only whatever Validate checks on its
        // own; on failure the manager is never called, and any answer comes from Validate.
        Validate validate = new Validate(onCompleted, md);
        if (!validate.isValid()) {
            return;
        }

        TwoFactorAuthManager.INSTANCE.getActiveStatus(onCompleted, md);
    }

    /**
     * 이 기기를 2단계 인증 기기로 등록한다 (등록된 기기를 답한다).
     */
    public static void showRegister(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showRegister", NcDomain.NcTwoFactorAuth_ShowRegister);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // Resolves md's domain back to the NcDomain that setApiInfo set above; this is the key the
        // busy check and its release wrapper share.
        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        // checkApiStatusBusy is handed onCompleted so it can answer the caller itself; true means
        // another call on this domain is running, and this one stops here.
        if (Utils.checkApiStatusBusy(domain, onCompleted)) return;
        // The release wrapper is added only after the busy check has passed, and it wraps the
        // logging callback, so the manager's answer passes through both wrappers.
        onCompleted = Utils.wrapForReleaseApiStatusBusy(domain, onCompleted);

        TwoFactorAuthManager.INSTANCE.showRegister(activity, onCompleted, md);
    }

    /**
     * 대상 앱에 대해 2단계 인증을 수행한다.
     *
     * @param targetAppId 대상 애플리케이션 아이디
     */
    public static void authenticate(String targetAppId, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "authenticate", NcDomain.NcTwoFactorAuth_Authenticate);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        Validate validate = new Validate(onCompleted, md);
        // Rejects a null or empty targetAppId before the busy state is touched, so a bad argument
        // never blocks later calls.
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        if (Utils.checkApiStatusBusy(domain, onCompleted)) return;
        onCompleted = Utils.wrapForReleaseApiStatusBusy(domain, onCompleted);

        TwoFactorAuthManager.INSTANCE.authenticate(targetAppId, onCompleted, md);
    }

    /**
     * 등록된 2단계 인증 기기 관리 화면을 보여준다.
     */
    public static void showDeviceManager(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showDeviceManager", NcDomain.NcTwoFactorAuth_ShowDeviceManager);
        NcCallback onCompleted = ApiLogHelper.wrap(callback, md);

        Validate validate = new Validate(onCompleted, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        NcDomain domain = NcDomain.valueOf(md.getApiDomain());
        if (Utils.checkApiStatusBusy(domain, onCompleted)) return;
        onCompleted = Utils.wrapForReleaseApiStatusBusy(domain, onCompleted);

        TwoFactorAuthManager.INSTANCE.showDeviceManager(activity, onCompleted, md);
    }
}
