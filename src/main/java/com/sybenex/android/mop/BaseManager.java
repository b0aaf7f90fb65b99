/*
 * Shared base for the SDK's managers: it keeps the login session in NcPreference, refreshes it
 * when a request fails with a session error, and maintains the saved list of users who logged in
 * before. Requests get their listeners from getListener. Their errors pass through
 * checkSessionError, which may resend the request with a newer session, start refreshSession, or
 * log out and report the error. While a refresh is running, other failing requests wait in a
 * static queue that executePendingRequest drains when the refresh ends, resending them or failing
 * them with the refresh error. Login and logout write or clear the stored session and then notify
 * the registered listeners, and saveUser drops the least recently logged-on user once the list
 * grows past ten.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class BaseManager {
    private static final String TAG = BaseManager.class.getSimpleName();
    /**
     * Cap on the saved user list; saveUser removes one user when the list holds more than this
     * many.
     */
    private final int USER_LIST_MAX_COUNT = 10;

    protected interface OnLoginStateChangeListener {
        void onLoggedIn();

        void onLoggedOut();
    }

    /**
     * Listeners keyed by name and shared by every manager instance; adding a listener under a name
     * already in use replaces the earlier one.
     */
    protected static Map<String, OnLoginStateChangeListener> mLoginListeners = new ConcurrentHashMap<String, OnLoginStateChangeListener>();
    /**
     * Static flag shared by all managers that marks a refresh in flight; while it is set,
     * refreshSession and checkSessionError queue requests instead of starting another refresh. It
     * is set just before the refresh request is sent and cleared only in executePendingRequest, on
     * both success and error.
     */
    private static AtomicBoolean mIsSessionRefreshing = new AtomicBoolean(false);
    /**
     * Requests that hit a session error, or asked for a refresh, while one was already running;
     * they wait here until executePendingRequest resends or fails them.
     */
    private static Queue<BaseHttpRequest> mPendingRequests = new ConcurrentLinkedQueue<>();

    protected void addLoginListener(String name, OnLoginStateChangeListener listener) {
        mLoginListeners.put(name, listener);
    }

    /**
     * Null entries are skipped, and each listener is called directly on the calling thread.
     */
    private void notifyLogout() {
        for (OnLoginStateChangeListener l : mLoginListeners.values()) {
            if (l != null) {
                l.onLoggedOut();
            }
        }
    }

    private void notifyLogin() {
        for (OnLoginStateChangeListener l : mLoginListeners.values()) {
            if (l != null) {
                l.onLoggedIn();
            }
        }
    }

    public interface CheckSessionCallback {
        void onCompleted(HttpResponse result);
    }

    /**
     * Refresh without a session-check callback, so a failed refresh is reported only to the queued
     * requests.
     */
    protected void refreshSession(final NcHttpRequest requestTrigger, final MetaData meta) {
        refreshSession(requestTrigger, null, meta);
    }

    /**
     * Resends requestTrigger under a fresh session, with three outcomes. If a refresh is already
     * running, the trigger is queued and nothing else happens. If the stored session already
     * differs from the one the trigger used, the trigger is resent at once. Otherwise a refresh
     * request is sent. checkSessionCallback is called only when the refresh fails; on success the
     * resent trigger reports its own result.
     */
    protected synchronized void refreshSession(final NcHttpRequest requestTrigger, final CheckSessionCallback checkSessionCallback, final MetaData meta) {
        if (mIsSessionRefreshing.get()) {
            if (requestTrigger != null) mPendingRequests.add(requestTrigger);
            return;
        }

        String session = NcPreference.getSession();
        String sessionSecret = NcPreference.getSessionSecret();

        // 세션이 이미 변경되었다면 재전송한다.
        if (requestTrigger != null && !TextUtils.equals(session, requestTrigger.getSession())) {
            // Covers a refresh that finished between the trigger being sent and its error
            // arriving, so no new refresh is needed.
            requestTrigger.setRefreshed(session);
            requestTrigger.execute(meta);
            return;
        }

        // Set before sending so that errors arriving during the round trip are queued rather than
        // starting more refreshes.
        mIsSessionRefreshing.set(true);
        AuthRequest.refreshSession(session, sessionSecret, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                String userId = data.optString("user_id");
                String gameAccountId = data.optString("game_account_id");
                String session = data.optString("session");
                String sessionSecret = data.optString("session_secret");

                NcPreference.putUserId(userId);
                NcPreference.putGameAccountId(gameAccountId);

                // Stored before the pending requests run, because executePendingRequest reads the
                // new session back from NcPreference.
                updateSession(session, sessionSecret);
                // Keeps this user's saved-list entry in step with the new session; it has no
                // effect if the user is not in the list.
                updateSessionForUserList(userId, session, sessionSecret);

                // The trigger is resent before the queued requests are.
                if (requestTrigger != null) {
                    requestTrigger.setRefreshed(session);
                    requestTrigger.execute(meta);
                }

                // execute pending requests after refreshing session
                executePendingRequest(response, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                // On error the trigger itself is neither resent nor failed here; only the callback
                // learns of the error.
                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(response);
                }

                // execute pending requests after refreshing session
                executePendingRequest(response, meta);
            }
        }).execute(meta);
    }

    /**
     * Ends a refresh. It clears the flag first, so requests that fail from now on may start a new
     * refresh, then copies the queue and empties it. With an error response, each queued request
     * receives that error through onResponse; otherwise each is resent with the session now
     * stored. Every queued entry must be an NcHttpRequest because of the cast.
     */
    private synchronized void executePendingRequest(HttpResponse response, MetaData meta) {
        mIsSessionRefreshing.set(false);

        BaseHttpRequest[] pendingRequests = mPendingRequests.toArray(new BaseHttpRequest[0]);
        mPendingRequests.clear();

        String newSession = NcPreference.getSession();

        for (BaseHttpRequest pendingRequest : pendingRequests) {
            NcHttpRequest r = (NcHttpRequest) pendingRequest;
            if (response.hasError()) {
                r.onResponse(null, response.getError());
            } else {
                r.setRefreshed(newSession);
                r.execute(meta);
            }
        }
    }

    /**
     * Decides what a failed response leads to. For codes 3325 and 3102, the request is first
     * queued if a refresh is running, in which case the callback is not called now. It is resent
     * instead if the stored session is non-empty and differs from the one it used. After that, a
     * 3325 starts a refresh unless the request was already refreshed, and then the user is logged
     * out; other codes accepted by NcError.isInvalidSession log out directly; anything else goes
     * straight to the callback. Example: a first 3325 with no refresh running and an unchanged
     * session calls refreshSession, and the callback runs only if that refresh fails.
     */
    protected void checkSessionError(HttpResponse response,
                                     CheckSessionCallback checkSessionCallback, MetaData meta) {
        int errorCode = response.getError().optInt("error");

        if (errorCode == 3325 || errorCode == 3102) {
            NcHttpRequest request = (NcHttpRequest) response.getRequest();

            if (mIsSessionRefreshing.get()) {
                mPendingRequests.add(request);
                return;
            }

            // 세션이 이미 변경되었다면 재전송한다.
            String session = NcPreference.getSession();
            // An empty stored session is never used for a resend; in that case the code falls
            // through to the checks below.
            if (!TextUtils.isEmpty(session) && !TextUtils.equals(request.getSession(), session)) {
                request.setRefreshed(session);
                request.execute(meta);
                return;
            }
        }

        if (errorCode == 3325) {
            // A request that was already resent after a refresh and still gets 3325 leads to
            // logout rather than another refresh, which stops refreshing in a loop.
            if (response.getRequest().isRefreshed() == false) {
                refreshSession((NcHttpRequest) response.getRequest(), checkSessionCallback, meta);
            } else {
                LogUtils.e(TAG, "Session error : " + errorCode);
                logoutInternal();
                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(response);
                }
            }
        } else if (NcError.isInvalidSession(errorCode)) {
            LogUtils.e(TAG, "Session error : " + errorCode);
            logoutInternal();
            if (checkSessionCallback != null) {
                checkSessionCallback.onCompleted(response);
            }
        } else {
            if (checkSessionCallback != null) {
                checkSessionCallback.onCompleted(response);
            }
        }
    }

    /**
     * A listener that answers the callback with the response data, or with the error after the
     * session check (checkSessionError).
     */
    protected BaseHttpRequest.Listener getListener(final NcCallback callback, final MetaData metaData) {
        return getListener(callback, metaData, true);
    }

    /**
     * As above; without checkSession the error goes straight to the callback.
     */
    protected BaseHttpRequest.Listener getListener(final NcCallback callback, final MetaData metaData, final boolean checkSession) {
        // A new listener is made for each request. callback may be null; results are then dropped,
        // but checkSessionError still runs, so a refresh or logout can still happen.
        return new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                // metaData is read only on this error path and must be non-null here whenever
                // callback is set.
                if (!checkSession) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                    }
                    return;
                }
                // The callback gets an error result only when checkSessionError reports one; if
                // the request is queued or resent instead, no error result is delivered here.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }
        };
    }

    /**
     * Clears the stored session, user ids, incomplete payment ids, FCM token and messages, cookies
     * and account country, and only then notifies listeners so they see the logged-out state. The
     * saved user list is left in place.
     */
    protected void logoutInternal() {
        NcPreference.removeSession();
        NcPreference.removeSessionSecret();
        NcPreference.removeUserId();
        NcPreference.removeGameAccountId();
        NcPreference.removeAllIncompletedPaymentIds();
        NcPreference.removeFcmDeviceToken();
        NcPreference.removeFcmMessages();

        Utils.removeAllCookies();

        UserManager.setAccountCountry("");

        notifyLogout();
    }

    /**
     * Logs out first and then reports INVALID_SESSION under the given domain, whatever caused the
     * logout.
     */
    protected void logoutInternalWithCallback(int domain, NcCallback ncCallback) {
        LogUtils.d(TAG, "logoutInternalWithCallback[domain=%s]", domain);

        logoutInternal();

        if (ncCallback != null) {
            ncCallback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.INVALID_SESSION));
        }
    }

    protected void sendInitializeError(int sdkType, NcError.Error error, NcCallback callback) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(sdkType, error));
        }
    }

    /**
     * Null data is ignored entirely, including the listener notification. Otherwise it stores the
     * login type, ids and names, then the session, and notifies listeners last so they see the
     * complete login.
     */
    protected void loginInternal(String loginType, NcJSONObject data) {
        if (data == null) {
            return;
        }

        NcPreference.putLoginType(loginType);

        String userId = data.optString("user_id");
        String gameAccountId = data.optString("game_account_id");
        String loginName = data.optString("login_name");
        String userName = data.optString("user_name");

        NcPreference.putUserId(userId);
        NcPreference.putGameAccountId(gameAccountId);
        NcPreference.putLoginName(loginName);
        NcPreference.putUserName(userName);

        String session = data.optString("session");
        String sessionSecret = data.optString("session_secret");

        updateSession(session, sessionSecret);

        notifyLogin();
    }

    private void updateSession(String session, String sessionSecret) {
        NcPreference.putSession(session);
        NcPreference.putSessionSecret(sessionSecret);
    }

    protected void updateGameAccountId(String gameAccountId) {
        NcPreference.putGameAccountId(gameAccountId);
    }

    /**
     * Returns true only when the string maps to a module callback id and InternalCallbackHelper
     * has a callback registered under that id. The Play Games value also needs the Games class on
     * the classpath; if the class is missing, the error is logged and the result is false. Any
     * other unrecognised string gives false.
     */
    protected boolean checkSdkInitialize(String sdkStringValue) {
        InternalCallbackHelper.CallbackId callbackId = null;

        switch (sdkStringValue) {
            case "google":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;

            case "google_play_game":
                try {
                    Class.forName("com.google.android.gms.games.Games");
                    callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                } catch (ClassNotFoundException e) {
                    LogUtils.e(TAG, "ClassNotFoundException : ", e);
                }
                break;

            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;

            default:
                break;
        }

        InternalCallback internalCallback = null;
        if (callbackId != null) {
            internalCallback = InternalCallbackHelper.getCallback(callbackId);
        }

        return (internalCallback != null);
    }

    /**
     * Rebuilds an error result for apiDomain from the error code, message, extras and http_status
     * in result's error object, which must be non-null.
     */
    protected void setCallbackBuildError(int apiDomain, NcResult result, NcCallback ncCallback) {
        if (ncCallback == null) {
            return;
        }

        int error = result.getError().optInt("error");
        int httpStatus = result.getError().optInt("http_status");

        ncCallback.onCompleted(NcResultBuilder.buildError(apiDomain, error, result.getError().optString("message"), result.getError().optJSONObject("extras"), httpStatus));
    }

    /**
     * params must hold at least two entries, with an Integer error code at index 1. A String at
     * index 2, if present and non-empty, becomes the error message; index 0 is not read. Example:
     * (x, 3325) builds the error for code 3325 with no custom message.
     */
    protected void setErrorCallback(NcCallback ncCallback, MetaData meta, Object... params) {
        if (ncCallback == null) {
            return;
        }

        String errorMessage = params.length >= 3 ? (String) params[2] : null;
        int errorCode = (int) params[1];

        if (TextUtils.isEmpty(errorMessage)) {
            ncCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode)));
        } else {
            ncCallback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
        }
    }

    protected int getUserListSize() {
        ArrayList<JSONObject> userList = NcPreference.getUserList();
        // A missing list counts as empty.
        return userList != null ? userList.size() : 0;
    }

    /**
     * Acts only when the user is already stored. The entry at the same position is replaced by a
     * copy carrying the new session, secret and last_logon_date, so list order is kept. On any
     * exception the error is logged and the list is not saved.
     */
    protected void updateSessionForUserList(String userId, String session, String sessionSecret) {
        JSONObject localUserData = NcPreference.getUser(userId);
        if (localUserData != null) {
            try {
                NcJSONObject updateDataJson = new NcJSONObject(localUserData);
                updateDataJson.put("session", session);
                updateDataJson.put("session_secret", sessionSecret);
                updateDataJson.put("last_logon_date", System.currentTimeMillis());

                ArrayList<JSONObject> userList = NcPreference.getUserList();

                for(int i = 0; i < userList.size(); i++) {
                    String uid = userList.get(i).optString("user_id");
                    if(TextUtils.equals(userId, uid)) {
                        userList.remove(i);
                        userList.add(i, updateDataJson);
                        break ;
                    }
                }

                NcJSONObject jsonObject = new NcJSONObject();
                jsonObject.put(NcPlatformSdk.getAppIdInternal(), userList);

                NcPreference.putUserList(userList);
            } catch (Exception e) {
                LogUtils.e(TAG, "updateSession JSON Exception");
            }
        }
    }

    /**
     * Records a login in the saved user list. A new user is inserted at index 0; a known user is
     * replaced in place, keeping its registered_date and memo, and also its stored user_name when
     * it signed in by phone or isDisconnectedAccount holds. When usePartnerCode is true, non-empty
     * stored login_custom_params win over the new ones. After insertion the second guest entry in
     * list order is removed, the list is saved, and if it then holds more than ten users, the one
     * with the oldest last_logon_date is removed.
     */
    protected void saveUser(NcJSONObject userData, Boolean usePartnerCode, HashMap<String, String> automaticCashVerify) {
        if (userData == null) {
            return;
        }

        NcJSONObject dataJson = null;
        try {
            dataJson = new NcJSONObject();
            dataJson.put("user_id", userData.optString("user_id"));
            dataJson.put("game_account_id", userData.optString("game_account_id"));
            dataJson.put("login_name", userData.optString("login_name"));
            dataJson.put("session", userData.optString("session"));
            dataJson.put("session_secret", userData.optString("session_secret"));

            // set login_type
            JSONObject externalAccount = userData.optJSONObject("external_account");
            // The empty default lets getLoginType call equals on it without a null check.
            String userCredentialCode = userData.optString("user_credential_code", "");

            dataJson.put("login_type", getLoginType(externalAccount, userCredentialCode));

            // set user_name
            if (userData.optString("user_credential_code").equals(NcLoginType.NpPhone.getCode())) {
                // Phone sign-ins take their name from display_name; every other case goes through
                // getUserName.
                dataJson.put("user_name", userData.optString("display_name", ""));
            } else {
                String userName = userData.optString("user_name");
                userName = getUserName(userName, externalAccount);
                dataJson.put("user_name", userName);
            }

            if (automaticCashVerify != null && !automaticCashVerify.isEmpty()) {
                dataJson.put("login_custom_params", JsonUtils.mapToJson(automaticCashVerify));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "saveUser JSON Exception");
        }

        // dataJson is null only if the constructor itself threw; a failure while filling fields
        // keeps the partly built record.
        if (dataJson == null) {
            return;
        }

        ArrayList<JSONObject> userList = NcPreference.getUserList();

        // Stays 0 for a user not yet in the list, so new users go to the front.
        int insertIndex = 0;
        long time = System.currentTimeMillis();
        // Both dates start at the current time; for a known user, registered_date is overwritten
        // below with the stored value.
        dataJson.put("last_logon_date", time);
        dataJson.put("registered_date", time);

        for (int i = 0; i < userList.size(); i++) {
            JSONObject countObject = userList.get(i);
            String userId = countObject.optString("user_id");

            if (userId != null && TextUtils.equals(dataJson.optString("user_id"), userId)) {
                insertIndex = i;

                JSONObject externalAccountData = userData.optJSONObject("external_account");
                String userCredentialCode = userData.optString("user_credential_code");

                // keep the stored user name
                if (countObject.optString("login_type").equals(NcLoginType.NpPhone.getCode()) // login type is phone
                        || countObject.optString("auth_provider_code").equals(NcLoginType.NpPhone.getCode()) // authentication provider is phone
                        || isDisconnectedAccount(countObject, externalAccountData, userCredentialCode)) { // disconnected an account
                    dataJson.put("user_name", countObject.optString("user_name"));
                }

                String registeredDate = countObject.optString("registered_date");
                String memo = countObject.optString("memo");
                JSONObject customParam = countObject.optJSONObject("login_custom_params");

                // The old entry is removed here and the new one is inserted at the same index
                // below, so the user keeps their position.
                userList.remove(i);

                dataJson.put("registered_date", registeredDate);
                dataJson.put("memo", memo);

                if (usePartnerCode) {
                    if ((customParam != null && customParam.length() > 0)) {
                        dataJson.put("login_custom_params", customParam);
                    }
                }
                break;
            }
        }

        userList.add(insertIndex, dataJson);

        // At most one extra guest is removed per call. Example: with [guestNew, a, guestOld] the
        // count reaches 2 at index 2, so guestOld is removed and guestNew stays.
        int registeredGuestCount = 0;
        for (int j = 0; j < userList.size(); j++) {
            String value = userList.get(j).optString("login_type");
            if (TextUtils.equals(value, "guest") && ++registeredGuestCount > 1) {
                userList.remove(j);
                break;
            }
        }

        NcPreference.putUserList(userList);

        // Re-reads the saved list, and one user is removed when it is over the cap; for example,
        // 11 entries drop to 10.
        if (getUserListSize() > USER_LIST_MAX_COUNT) {
            NcPreference.removeUser(getLastUserId());
        }
    }

    /**
     * Sorts the list read from NcPreference by last_logon_date in ascending order and returns the
     * first user id, which is the least recently logged-on user, or null when the list is empty or
     * missing. Entries without the field read as 0 and so sort first.
     */
    private String getLastUserId() {
        String lastLogonUserId = null;
        ArrayList<JSONObject> userList = NcPreference.getUserList();

        if (userList != null && userList.size() > 0) {
            Collections.sort(userList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    long lastTime1 = o1.optLong("last_logon_date");
                    long lastTime2 = o2.optLong("last_logon_date");

                    if (lastTime1 < lastTime2) {
                        return -1;
                    } else if (lastTime1 > lastTime2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            LogUtils.d(TAG, "getLastUserId : %s", userList.get(0));
            lastLogonUserId = userList.get(0).optString("user_id");
        }

        return lastLogonUserId;
    }

    /**
     * Picks the login type in this order: the phone code when the credential code is phone, then
     * the external account's login_type, then its auth_provider_code, then the credential code
     * itself. Example: credential x with an external account holding only auth_provider_code y
     * gives y; with no external account it gives x.
     */
    private String getLoginType(JSONObject externalAccount, String userCredentialCode) {
        String loginType = null;

        // phone인증인 경우엔 user_credential_code로 login type을 정한다.
        if (userCredentialCode.equals(NcLoginType.NpPhone.getCode())) {
            loginType = NcLoginType.NpPhone.getCode();
        } else {
            if (externalAccount != null) {
                loginType = externalAccount.optString("login_type");

                // login_type값이 없으면 auth_provider_code 값을 사용한다.
                if (TextUtils.isEmpty(loginType)) {
                    loginType = externalAccount.optString("auth_provider_code");
                }
            }

            // loginType값이 비었으면 user_credential_code값을 사용한다.
            if (TextUtils.isEmpty(loginType)) {
                loginType = userCredentialCode;
            }
        }

        return loginType;
    }

    /**
     * If the external account's type is neither Plaync nor Guest, the name becomes
     * external_account_name, even when that is empty. With no external account, the given name is
     * returned unchanged.
     */
    private String getUserName(String userName, JSONObject externalAccount) {
        // nc, guest 계정이 아니면 external_account_name을 사용한다.
        if (externalAccount != null) {
            String loginType = externalAccount.optString("login_type");
            if (TextUtils.isEmpty(loginType)) {
                loginType = externalAccount.optString("auth_provider_code");
            }

            if (!TextUtils.equals(loginType, NcLoginType.Plaync.getCode()) && !TextUtils.equals(loginType, NcLoginType.Guest.getCode())) {
                userName = externalAccount.optString("external_account_name");
            }
        }

        return userName;
    }

    /**
     * Both strings are used as regular expressions. phoneEmail matches the phone or the email
     * code. accountInfo matches either the stored login_type or the text true or false, which
     * records whether the credential code equals the stored auth_provider_code. Example: stored
     * login_type abc and credential code abc, not phone or email, return true.
     */
    private boolean isDisconnectedAccount(JSONObject userData, JSONObject externalAccountData, String credentialCode) {
        String phoneEmail = NcLoginType.NpPhone.getCode() + "|" + NcLoginType.NpEmail.getCode();
        String accountInfo = userData.optString("login_type") + "|" + Boolean.toString(credentialCode.equals(userData.optString("auth_provider_code")));

        if (userData != null && credentialCode != null || externalAccountData == null) {
            return !credentialCode.matches(phoneEmail) && credentialCode.matches(accountInfo);
        }

        return false;
    }

    /**
     * True for five codes, among them 3325 and 3102, the two that checkSessionError may retry
     * before deciding.
     */
    protected boolean isSessionError(int code) {
        switch(code) {
            case 3018:
            case 3100:
            case 3101:
            case 3102:
            case 3325:
                return true;

            default:
                return false;
        }
    }
}
