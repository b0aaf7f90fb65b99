/*
 * Stores the SDK's session, identity, device-auth, payment, push, log and login-history values as
 * static typed accessors over one private SharedPreferences file named ncmop.preferences. Every
 * accessor reaches the file through get(), which asks NcPlatformSdk for the application context on
 * each call, so that context must be available before any accessor runs. Every write goes through
 * commit(), so it runs synchronously and reports whether the disk write succeeded. Lists and maps
 * are kept as JSON text: string and object lists as JSON arrays; campaign data, marketing info and
 * SDK history as JSON objects; the login history as an object keyed by app id. List edits are
 * unlocked read-modify-write sequences, and only the device tag, session and session-secret
 * accessors are synchronized.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the stored values live only in the
 * preferences file, so all callers in the process share them.
 */
class NcPreference {

    private static final String TAG = NcPreference.class.getSimpleName();

    private static final String PREFERENCE_NAME = "ncmop.preferences";

    private static final String KEY_APP_VERSION = "ncmop.app_version";
    private static final String KEY_LOG_SEQ = "ncmop.log_seq";
    private static final String KEY_SESSION_SECRET = "ncmop.session_secret";
    private static final String KEY_SESSION = "ncmop.session";
    private static final String KEY_DEVICE_UUID = "ncmop.device_uuid";
    private static final String KEY_DEVICE_TAG = "ncmop.device_tag";
    private static final String KEY_AUTH_PROVIDER_CODE = "ncmop.auth_provider_code";
    private static final String KEY_LOGIN_TYPE = "ncmop.login_type";
    private static final String KEY_GUEST_TOKEN = "ncmop.guest_token";
    private static final String KEY_FCM_DEVICE_TOKEN = "ncmop.fcm_device_token";
    /**
     * Only getFcmDeviceToken reads this key. It moves any value found here to KEY_FCM_DEVICE_TOKEN
     * and then deletes this key.
     */
    private static final String KEY_GCM_DEVICE_TOKEN_LEGACY = "ncmop.gcm_device_token";
    private static final String KEY_MAP_DEVICE_ID = "ncmop.device_id";
    private static final String KEY_SCV_DEVICE_ID = "ncmop.scv_device_id";
    private static final String KEY_USER_ID = "ncmop.user_id";
    private static final String KEY_GAME_ACCOUNT_ID = "ncmop.game_account_id";
    /**
     * The three keys with %s are completed by String.format with a jwtId, so each id gets its own
     * entry; for example jwtId "abc" gives ncmop.device_auth_nonce_abc.
     */
    private static final String KEY_DEVICE_AUTH_INITIALIZATION_VECTOR = "ncmop.device_auth_initialization_vector_%s";
    private static final String KEY_DEVICE_AUTH_DEVICE_ID = "ncmop.device_auth_device_id_%s";
    private static final String KEY_DEVICE_AUTH_NONCE = "ncmop.device_auth_nonce_%s";
    private static final String KEY_DEVICE_AUTH_DID = "ncmop.device_auth_device_did";
    private static final String KEY_DEVICE_AUTH_START_REGISTER_INFO = "ncmop.device_auth_start_register_info";
    private static final String KEY_DEVICE_AUTH_START_AUTH_INFO = "ncmop.device_auth_start_auth_info";
    private static final String KEY_DEVICE_AUTH_START_DELETE_INFO = "ncmop.device_auth_start_delete_info";
    private static final String KEY_EXCEPT_CAMPAIGN_DATA = "ncmop.except_campaign_data";
    private static final String KEY_INCOMPLETED_PAYMENT_ID = "ncmop.billing.incompleted_payment_id";
    /**
     * Completed with the payment argument, so payment "p1" is stored under
     * ncmop.parent_payment_id_p1; KEY_PAYMENT_ID below works the same way.
     */
    private static final String KEY_PARENT_PAYMENT_ID = "ncmop.parent_payment_id_%s";
    private static final String KEY_PAYMENT_ID = "ncmop.payment_id_%s";
    private static final String KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER = "ncmop.sms_reception_agreement_sent_to_server";
    private static final String KEY_LANGUAGE_CODE = "ncmop.language_code";
    private static final String KEY_COUNTRY_CODE = "ncmop.country_code";
    private static String KEY_STORED_LOGS = "ncmop.stored.logs";
    private static String KEY_MAP_LOG_LIMIT_SIZE = "ncmop.map_log_limit_size";
    private static String KEY_MAP_LOG_MAX_COUNT = "ncmop.map_log_max_count";
    private static final String KEY_FCM_MESSAGES = "ncmop.fcm_messages";
    private static String KEY_MAP_LOG_OVERFLOW_POLICY = "ncmop.map_log_overflow_policy";
    private static final String KEY_GOOGLE_PLAY_ENABLED = "ncmop.google_play_enabled";
    private static final String KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS = "ncmop.good_reviews_postponed_reviewers";
    private static final String KEY_ANDROID_EMULATOR_NAME = "ncmop.android_emulator_name";
    private static String KEY_USER_LIST = "ncmop.user_list"; // 로그인 이력
    private static final String KEY_LOGIN_NAME = "ncmop.login_name";
    private static final String KEY_USER_NAME = "ncmop.user_name";
    private static final String KEY_TEMP_TRANSFER_ACCOUNT_LOGIN_TYPE = "ncmop.temp_transfer_account_login_type";
    private static String KEY_MULTINATIONAL_LOGIN_COUNTRY_CODE = "ncmop.multinational_login_country_code";
    private static String KEY_PUSH_AGREEMENTS = "ncmop.push_agreements";
    private static final String KEY_SDK_VERSION_HISTORY = "ncmop.sdk_version_history";
    private static final String KEY_CURRENT_SDK_VERSION = "ncmop.current_sdk_version";
    private static final String KEY_TEMP_TRANSFER_ACCOUNT_AUTH_PROVIDER_CODE = "ncmop.temp_transfer_account_auth_provider_code";
    private static final String KEY_PUSH_ACTIONABLE_BUTTONS = "ncmop.push_actionable_buttons";
    private static final String KEY_PUSH_BUTTON_ACTION_URL = "ncmop.push_button_action_url";
    private static String KEY_MARKETING_INFO = "ncmop.marketing_info";
    private static final String KEY_GDPR_CONSENT_MODE = "ncmop.gdpr_consent_mode";
    private static final String KEY_IS_START_PURCHASE = "ncmop.billing.is_start_purchase";


    static void putAppVersion(String appVersion) {
        putString(KEY_APP_VERSION, appVersion);
    }

    static String getAppVersion() {
        return getString(KEY_APP_VERSION, null);
    }


    /**
     * The synchronized accessors lock on NcPreference.class, so they only exclude each other;
     * unsynchronized accessors can still interleave with them.
     */
    static synchronized void putDeviceTag(String deviceTag) {
        putString(KEY_DEVICE_TAG, deviceTag);
    }

    static synchronized String getDeviceTag() {
        return getString(KEY_DEVICE_TAG, null);
    }

    static synchronized void removeDeviceTag() {
        remove(KEY_DEVICE_TAG);
    }


    public static synchronized void putSession(String session) {
        putString(KEY_SESSION, session);
    }

    public static synchronized String getSession() {
        return getString(KEY_SESSION, null);
    }

    static synchronized void removeSession() {
        remove(KEY_SESSION);
    }


    public static synchronized void putSessionSecret(String sessionSecret) {
        putString(KEY_SESSION_SECRET, sessionSecret);
    }

    static synchronized String getSessionSecret() {
        return getString(KEY_SESSION_SECRET, null);
    }

    static synchronized void removeSessionSecret() {
        remove(KEY_SESSION_SECRET);
    }

    /**
     * Picks which stored id to return from NcEnvironment's idType. Only the exact text "user_id"
     * selects the user id; any other value, including null, returns the game account id, and
     * either branch yields null when that key was never written.
     */
    static String getIdByIdType() {
        // idType 이 "user_id" 이면 user_id, 그 외에는 game_account_id 를 반환한다.
        String idType = NcEnvironment.get().getIdType();

        return TextUtils.equals("user_id", idType) ?
                getString(KEY_USER_ID, null) :
                getString(KEY_GAME_ACCOUNT_ID, null);
    }

    static void putUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    static String getUserId() {
        return getString(KEY_USER_ID, null);
    }

    static void removeUserId() {
        remove(KEY_USER_ID);
    }


    static void putGameAccountId(String gameAccountId) {
        putString(KEY_GAME_ACCOUNT_ID, gameAccountId);
    }

    static String getGameAccountId() {
        return getString(KEY_GAME_ACCOUNT_ID, null);
    }

    static void removeGameAccountId() {
        remove(KEY_GAME_ACCOUNT_ID);
    }


    static void putMapDeviceId(String mapDeviceId) {
        putString(KEY_MAP_DEVICE_ID, mapDeviceId);
    }

    static String getMapDeviceId() {
        return getString(KEY_MAP_DEVICE_ID, null);
    }


    static void putScvDeviceId(String scvDeviceId) {
        putString(KEY_SCV_DEVICE_ID, scvDeviceId);
    }

    static String getScvDeviceId() {
        return getString(KEY_SCV_DEVICE_ID, null);
    }

    static void putDeviceId(String deviceId) {
        putString(KEY_DEVICE_UUID, deviceId);
    }

    static String getDeviceId() {
        return getString(KEY_DEVICE_UUID, null);
    }

    /**
     * Stored as a long. Until the first put, getLogSeq reports 1 instead of 0.
     */
    static void putLogSeq(long logSeq) {
        putLong(KEY_LOG_SEQ, logSeq);
    }

    static long getLogSeq() {
        return getLong(KEY_LOG_SEQ, 1);
    }

    static void putGuestToken(String guestToken) {
        putString(KEY_GUEST_TOKEN, guestToken);
    }

    static String getGuestToken() {
        return getString(KEY_GUEST_TOKEN, null);
    }

    /**
     * Returns commit()'s result, so true means the write succeeded, even when no guest token was
     * stored.
     */
    static boolean removeGuestToken() {
        return remove(KEY_GUEST_TOKEN);
    }


    static void putFcmDeviceToken(String fcmToken) {
        putString(KEY_FCM_DEVICE_TOKEN, fcmToken);
    }

    /**
     * Migration runs lazily on each read. When a legacy GCM token is present, it overwrites any
     * FCM token already stored and is then deleted, so it is copied only once. The copy is written
     * before the legacy key is removed, so an interruption between the two steps leaves the token
     * in both places instead of losing it.
     */
    static String getFcmDeviceToken() {

        // 이전버전에 GCM 토큰이 있는지 체크하고 있으면 FCM 토큰으로 변환한다.
        String prefGcmDeviceToken = getString(KEY_GCM_DEVICE_TOKEN_LEGACY, null);
        if (!TextUtils.isEmpty(prefGcmDeviceToken)) {
            putFcmDeviceToken(prefGcmDeviceToken);
            remove(KEY_GCM_DEVICE_TOKEN_LEGACY);
        }

        return getString(KEY_FCM_DEVICE_TOKEN, null);
    }

    static void removeFcmDeviceToken() {
        remove(KEY_FCM_DEVICE_TOKEN);
    }

    static String getAuthProviderCode() {
        return getString(KEY_AUTH_PROVIDER_CODE, null);
    }

    static String getLoginType() {
        return getString(KEY_LOGIN_TYPE, null);
    }

    static void putLoginType(String loginType) {
        putString(KEY_LOGIN_TYPE, loginType);
    }

    static void removeLoginType() {
        remove(KEY_LOGIN_TYPE);
    }

    // deviceAuthInitializationVector를 SharedPreferences 저장
    static String getDeviceAuthInitializationVector(String jwtId) {
        // Returns null when nothing was stored for this jwtId. Each jwtId has its own key, so
        // values for different ids never overwrite each other.
        return getString(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, jwtId), null);
    }

    static void putDeviceAuthInitializationVector(String jwtId, String deviceAuthInitializationVector) {
        putString(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, jwtId), deviceAuthInitializationVector);
    }

    static void removeDeviceAuthInitializationVector(String jwtId) {
        remove(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, jwtId));
    }

    // deviceAuthDeviceId를 SharedPreferences 저장
    static String getDeviceAuthDeviceId(String jwtId) {
        return getString(String.format(KEY_DEVICE_AUTH_DEVICE_ID, jwtId), null);
    }

    static void putDeviceAuthDeviceId(String jwtId, String deviceAuthDeviceId) {
        putString(String.format(KEY_DEVICE_AUTH_DEVICE_ID, jwtId), deviceAuthDeviceId);
    }

    static void removeDeviceAuthDeviceId(String jwtId) {
        remove(String.format(KEY_DEVICE_AUTH_DEVICE_ID, jwtId));
    }

    // deviceAuthNonce를 SharedPreferences 저장
    static String getDeviceAuthNonce(String jwtId) {
        return getString(String.format(KEY_DEVICE_AUTH_NONCE, jwtId), null);
    }

    static void putDeviceAuthNonce(String jwtId, String deviceAuthNonce) {
        putString(String.format(KEY_DEVICE_AUTH_NONCE, jwtId), deviceAuthNonce);
    }

    static void removeDeviceAuthNonce(String jwtId) {
        remove(String.format(KEY_DEVICE_AUTH_NONCE, jwtId));
    }

    // deviceAuthDid를 SharedPreferences 저장
    static String getDeviceAuthDid() {
        return getString(KEY_DEVICE_AUTH_DID, null);
    }

    static void putDeviceAuthDid(String deviceAuthDid) {
        putString(KEY_DEVICE_AUTH_DID, deviceAuthDid);
    }

    /**
     * Clears the single device DID key; the jwtId argument is not used to build the key.
     */
    static void removeDeviceAuthUid(String jwtId) {
        remove(String.format(KEY_DEVICE_AUTH_DID));
    }

    // deviceAuthStartRegisterInfo를 SharedPreferences 저장
    static String getDeviceAuthStartRegisterInfo() {
        return getString(KEY_DEVICE_AUTH_START_REGISTER_INFO, null);
    }

    static void putDeviceAuthStartRegisterInfo(String deviceAuthStartRegisterInfo) {
        putString(KEY_DEVICE_AUTH_START_REGISTER_INFO, deviceAuthStartRegisterInfo);
    }

    static void removeDeviceAuthStartRegisterInfo() {
        remove(KEY_DEVICE_AUTH_START_REGISTER_INFO);
    }

    // deviceAuthStartAuthInfo 키를 SharedPreferences 저장
    static String getDeviceAuthStartAuthInfo() {
        return getString(KEY_DEVICE_AUTH_START_AUTH_INFO, null);
    }

    static void putDeviceAuthStartAuthInfo(String deviceAuthStartAuthInfo) {
        putString(KEY_DEVICE_AUTH_START_AUTH_INFO, deviceAuthStartAuthInfo);
    }

    static void removeDeviceAuthStartAuthInfo() {
        remove(KEY_DEVICE_AUTH_START_AUTH_INFO);
    }

    // KEY_DEVICE_AUTH_START_DELETE_INFO 키를 SharedPreferences 저장
    static String getDeviceAuthStartDeleteInfo() {
        return getString(KEY_DEVICE_AUTH_START_DELETE_INFO, null);
    }

    static void putDeviceAuthStartDeleteInfo(String deviceAuthStartDeleteInfo) {
        putString(KEY_DEVICE_AUTH_START_DELETE_INFO, deviceAuthStartDeleteInfo);
    }

    static void removeDeviceAuthStartDeleteInfo() {
        remove(KEY_DEVICE_AUTH_START_DELETE_INFO);
    }

    /**
     * 체험판 Campaign Data 저장
     */
    static void putExceptCampaignData(String campaignKey, int trialType, long message) {
        // A null or empty campaign key is ignored, so no entry is ever stored under an empty name.
        if (TextUtils.isEmpty(campaignKey)) {
            return;
        }
        Map<String, Object> exceptCampaignData = getExceptCampaignData();
        // The value is the text trialType;message; for example trialType 1 and message 300 store
        // "1;300". An existing entry for the same campaign key is replaced.
        exceptCampaignData.put(campaignKey, String.valueOf(trialType + ";" + message));
        // The whole map is written back as one JSON object. If the earlier read failed to parse
        // and returned an empty map, this write keeps only the new entry.
        putAllExceptCampaignData(exceptCampaignData);
    }

    /**
     * MaP 포멧의 체험판 Campaign Data 저장
     */
    static void putAllExceptCampaignData(Map<String, Object> exceptCampaignData) {
        // Replaces the stored JSON object wholesale, so entries missing from the given map are
        // dropped from storage.
        JSONObject exceptCampaignDataJson = JsonUtils.mapToJson(exceptCampaignData);
        putString(KEY_EXCEPT_CAMPAIGN_DATA, exceptCampaignDataJson.toString());
    }

    /**
     * MaP 포멧의 체험판 Campaign Data 조회
     *
     * @return key 가 campaignKey 이고 value 가 "trialType;message" 형태의 String 인 Map
     */
    static Map<String, Object> getExceptCampaignData() {
        // Always returns a new mutable map, never null: an absent or empty value gives an empty
        // map, and unparsable JSON is logged and also gives an empty map.
        Map<String, Object> experiencedTrialMap = new HashMap<>();
        try {
            String exceptCampaignData = getString(KEY_EXCEPT_CAMPAIGN_DATA, "");

            if (!TextUtils.isEmpty(exceptCampaignData)) {
                JSONObject exceptCampaignDataJson = new JSONObject(exceptCampaignData);
                experiencedTrialMap = JsonUtils.jsonToMap(exceptCampaignDataJson);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return experiencedTrialMap;
    }

    /**
     * MaP 포멧의 체험판 Campaign Data 삭제
     */
    static void removeExceptCampaignData(String campaignKey) {
        // Read, remove and write are separate steps with no lock, so a concurrent
        // putExceptCampaignData between them can be overwritten. A key that is not present leaves
        // the map as it was, but it is still written back.
        Map<String, Object> exceptCampaignData = getExceptCampaignData();
        LogUtils.d(TAG, "removeExceptCampaignData-before: " + exceptCampaignData.toString());
        exceptCampaignData.remove(campaignKey);
        putAllExceptCampaignData(exceptCampaignData);
        LogUtils.d(TAG, "removeExceptCampaignData-removed: " + exceptCampaignData);
    }

    static boolean putIncompletedPaymentId(String paymentId) {
        // Duplicates are skipped, but the list is committed either way, so the return value is the
        // commit result and not whether the id was newly added.
        return addStringToArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    /**
     * Returns an empty list when nothing is stored or the stored text fails to parse.
     */
    static ArrayList<String> getIncompletedPaymentIdList() {
        return getStringArrayList(KEY_INCOMPLETED_PAYMENT_ID);
    }

    static boolean removeIncompletedPaymentId(String paymentId) {
        return removeStringFromArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    /**
     * Deletes the whole list key in one commit instead of removing the entries one by one.
     */
    static boolean removeAllIncompletedPaymentIds() {
        return remove(KEY_INCOMPLETED_PAYMENT_ID);
    }

    // paymentId key 설정
    static void putPaymentId(String payment, String paymentId) {
        // The payment argument forms the key and paymentId is the stored value, so each payment
        // keeps one id, and a later put replaces it.
        putString(String.format(KEY_PAYMENT_ID, payment), paymentId);
    }

    static String getPaymentId(String payment) {
        return getString(String.format(KEY_PAYMENT_ID, payment), null);
    }

    static void removePaymentId(String payment) {
        remove(String.format(KEY_PAYMENT_ID, payment));
    }

    static void putParentPaymentId(String payment, String paymentId) {
        putString(String.format(KEY_PARENT_PAYMENT_ID, payment), paymentId);
    }

    static String getParentPaymentId(String payment) {
        return getString(String.format(KEY_PARENT_PAYMENT_ID, payment), null);
    }

    static void removeParentPaymentId(String payment) {
        remove(String.format(KEY_PARENT_PAYMENT_ID, payment));
    }

    /**
     * Written with putBoolean; getBoolean could read it back, but this file declares no public
     * getter for the flag.
     */
    static void putSmsAgreementSentToServer(boolean sentToServer) {
        putBoolean(KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER, sentToServer);
    }

    static void putLanguageCode(String langCode) {
        putString(KEY_LANGUAGE_CODE, langCode);
    }

    static String getLanguageCode() {
        return getString(KEY_LANGUAGE_CODE, null);
    }

    static void putCountryCode(String countryCode) {
        putString(KEY_COUNTRY_CODE, countryCode);
    }

    static String getCountryCode() {
        return getString(KEY_COUNTRY_CODE, null);
    }

    /**
     * Returns the raw JSON array text of stored logs, or an empty string when none are stored;
     * getLogList parses the same key into objects.
     */
    static String getLogs() {
        return getString(KEY_STORED_LOGS, "");
    }

    static ArrayList<JSONObject> getLogList() {
        return getJSONObjectArrayList(KEY_STORED_LOGS);
    }

    static void putLogList(List<JSONObject> logList) {
        // Overwrites the whole stored log array with the given list; it does not append.
        putJSONObjectArrayList(KEY_STORED_LOGS, logList);
    }

    static void removeAllLogs() {
        remove(KEY_STORED_LOGS);
    }


    static void putMapLogLimitSize(int size) {
        putInt(KEY_MAP_LOG_LIMIT_SIZE, size);
    }

    static int getMapLogLimitSize() {
        // Returns 100 until a size has been stored; getMapLogMaxCount below has the same default.
        return getInt(KEY_MAP_LOG_LIMIT_SIZE, 100);
    }

    static void putMapLogOverflowPolicy(int policy) {
        putInt(KEY_MAP_LOG_OVERFLOW_POLICY, policy);
    }

    static int getMapLogOverflowPolicy() {
        // Returns 0 until a policy has been stored; this file gives the numbers no meaning.
        return getInt(KEY_MAP_LOG_OVERFLOW_POLICY, 0);
    }

    static void putMapLogMaxCount(int maxCount) {
        putInt(KEY_MAP_LOG_MAX_COUNT, maxCount);
    }

    static int getMapLogMaxCount() {
        return getInt(KEY_MAP_LOG_MAX_COUNT, 100);
    }


    static void putGooglePlayEnabled(boolean enabled) {
        // Stored as the string "1" or "0", not as a preference boolean, so getGooglePlayEnabled
        // has to compare the text.
        putString(KEY_GOOGLE_PLAY_ENABLED, enabled ? "1" : "0");
    }

    static Boolean getGooglePlayEnabled() {
        String googlePlayEnabled = getString(KEY_GOOGLE_PLAY_ENABLED, null);

        // Never returns null: a missing key or any text other than "1" gives FALSE.
        return (googlePlayEnabled != null && "1".equals(googlePlayEnabled)) ? Boolean.TRUE : Boolean.FALSE;
    }


    static void putGoodReviewsPostponedReviewers(String reviewer) {
        // A reviewer already in the list is not added again; the list is committed in both cases.
        addStringToArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS, reviewer);
    }

    static void removeGoodReviewsPostponedReviewers(String reviewer) {
        removeStringFromArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS, reviewer);
    }

    static List<String> getGoodReviewsPostponedReviewerList() {
        return getStringArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS);
    }

    static void removeFcmMessages() {
        remove(KEY_FCM_MESSAGES);
    }

    static void putFcmMessage(String fcmMessage) {
        // Inserts at index 0, so getFcmMessages lists the newest message first. A message equal to
        // one already stored is skipped and keeps its old position.
        addStringToArrayList(KEY_FCM_MESSAGES, fcmMessage, 0);
    }

    static ArrayList<String> getFcmMessages() {
        return getStringArrayList(KEY_FCM_MESSAGES);
    }


    static boolean removeAll() {
        // Clears every key in the file at once, including session, device ids, payment ids and
        // login history for all apps, and returns the commit result.
        return clear();
    }

    static String getAndroidEmulatorName() {
        return getString(KEY_ANDROID_EMULATOR_NAME, null);
    }

    static void putAndroidEmulatorName(String modelName) {
        putString(KEY_ANDROID_EMULATOR_NAME, modelName);
    }


    /**
     * 현재 앱에서 로그인한 이력들을 반환한다.
     */
    static ArrayList<JSONObject> getUserList() {
        // The migration runs before every read, so history stored in the older plain-array format
        // is converted the first time any user-list accessor is called.
        String appId = NcPlatformSdk.getAppIdInternal();
        migrateUserList(appId);

        String userList = getString(KEY_USER_LIST, "");
        ArrayList<JSONObject> resultList = new ArrayList<>();
        try {
            NcJSONObject root = new NcJSONObject(userList);
            // Only the array under the current app id is returned; histories stored for other app
            // ids in the same file are left out.
            JSONArray appList = root.optJSONArray(appId);

            if (appList != null && appList.length() > 0) {
                int listSize = appList.length();
                for (int i = 0; i < listSize; ++i) {
                    // optJSONObject yields null for an element that is not an object, so the
                    // result may hold null entries.
                    resultList.add(appList.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // On a parse failure the list built so far is returned; if the root itself fails to
            // parse, that list is empty.
            LogUtils.e("getUserList", "JSONException : ", e);
        }
        return resultList;
    }

    /**
     * 이전 버전에서 저장된 유저 리스트를 마이그레이션한다.
     * 기존: [ {Object} ]
     * 변경: { "appId": [{Object}] } // app 별로 기존 유저리스트와 동일하게 유지되도록 변경
     */
    private static void migrateUserList(String appId) {
        // An empty or absent history needs no migration and is left absent.
        String userList = getString(KEY_USER_LIST, "");
        if (TextUtils.isEmpty(userList)) {
            return;
        }

        try {
            // 마이그레이션 되지 않았으면 JSONException 이 발생한다.
            NcJSONObject root = new NcJSONObject(userList);
            return;
        } catch (JSONException e) {
            LogUtils.e("migrateUserList", "JSONException : ", e);

            // 기존 JSONArray 형태의 목록을 appId 아래로 옮긴다.
            ArrayList<JSONObject> userListJson = getJSONObjectArrayList(KEY_USER_LIST);
            NcJSONObject newRoot = new NcJSONObject();
            newRoot.put(appId, new JSONArray(userListJson));
            // The wrapped form is written back at once, so the next call finds a JSON object and
            // skips migration.
            putString(KEY_USER_LIST, newRoot.toString());
        }
    }

    static void putUserList(List<JSONObject> list) {
        // Migrates first, so a list stored in the old array format is not parsed as an object
        // below and discarded in the catch.
        String appId = NcPlatformSdk.getAppIdInternal();
        migrateUserList(appId);

        // 로그인 이력 업데이트
        String userList = getString(KEY_USER_LIST, "");
        try {
            NcJSONObject root;

            if (TextUtils.isEmpty(userList)) {
                root = new NcJSONObject();
            } else {
                root = new NcJSONObject(userList);
            }

            if (root.has(appId)) {
                // Drops the app's previous array before the new one is stored, so the given list
                // replaces this app's history entirely. Arrays under other app ids are kept.
                root.remove(appId);
            }

            // The list is stored as given: entries are not deduplicated or sorted, and an empty
            // list stores an empty array instead of deleting the key.
            root.put(appId, new JSONArray(list));
            putString(KEY_USER_LIST, root.toString());
        } catch (JSONException e) {
            LogUtils.e("putUserList", "JSONException : ", e);
        }
    }

    /**
     * 로그인 이력 중 유저 정보 가져오기
     */
    static JSONObject getUser(String userId) {
        // getUserList never returns null, so the null check below cannot pass; only the empty-list
        // case returns early.
        List<JSONObject> userList = getUserList();
        JSONObject user = null;
        if (userList == null || userList.size() < 1) {
            return null;
        }

        for (JSONObject tempUser : userList) {
            // The first entry whose user_id field equals userId is returned. Entries with no
            // user_id give an empty string from optString, so a null userId matches none of them.
            if (TextUtils.equals(userId, tempUser.optString("user_id"))) {
                user = tempUser;
                break;
            }
        }
        return user;
    }

    /**
     * 로그인 이력 중 user memo 업데이트
     */
    static void updateUserMemo(String userId, String memo) {
        List<JSONObject> userList = getUserList();
        if (userList == null) {
            return;
        }

        // The loop does not stop at the first match, so every entry with this user_id gets the
        // memo.
        for (int i = 0; i < userList.size(); ++i) {
            if (TextUtils.equals(userId, userList.get(i).optString("user_id"))) {
                try {
                    // putOpt ignores a null memo, so passing null leaves any existing memo
                    // unchanged instead of clearing it.
                    userList.get(i).putOpt("memo", memo);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "JSON Exception : user memo");
                }
            }
        }
        // The list is written back even when no entry matched, which still runs migration and
        // rewrites this app's array.
        putUserList(userList);
    }

    /**
     * 로그인 이력 중 1개 항목 제거
     */
    static void removeUser(String userId) {
        List<JSONObject> userList = getUserList();
        // An empty userId returns before anything is written, so no entry can be removed by an
        // empty id.
        if (userList == null || TextUtils.isEmpty(userId)) {
            return;
        }

        for (int i = 0; i < userList.size(); ++i) {
            if (TextUtils.equals(userId, userList.get(i).optString("user_id"))) {
                // Only the first entry with this user_id is removed, and the loop ends because the
                // indexes shift after removal.
                userList.remove(i);
                break;
            }
        }
        putUserList(userList);
    }

    /**
     * 로그인 이력 중에 Guest 계정이 있는 경우 제거
     */
    static void removeGuestUser() {
        List<JSONObject> userList = getUserList();

        if (userList == null) {
            return;
        }

        for (int i = 0; i < userList.size(); ++i) {
            // An entry counts as a guest when either login_type or auth_provider_code is "guest".
            // Only the first such entry is removed on each call, so removing several guest entries
            // takes repeated calls.
            if (TextUtils.equals("guest", userList.get(i).optString("login_type")) ||
                    TextUtils.equals("guest", userList.get(i).optString("auth_provider_code"))) {
                userList.remove(i);
                break;
            }
        }
        putUserList(userList);
    }


    static void putLoginName(String loginName) {
        putString(KEY_LOGIN_NAME, loginName);
    }

    static String getLoginName() {
        return getString(KEY_LOGIN_NAME, null);
    }

    static void removeLoginName() {
        remove(KEY_LOGIN_NAME);
    }

    static void putUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    static String getUserName() {
        return getString(KEY_USER_NAME, null);
    }

    static void removeUserName() {
        remove(KEY_USER_NAME);
    }

    static void putTempTransferAccountLoginType(String tempTransferAccountLoginType) {
        putString(KEY_TEMP_TRANSFER_ACCOUNT_LOGIN_TYPE, tempTransferAccountLoginType);
    }

    static String getTempTransferAccountLoginType() {
        return getString(KEY_TEMP_TRANSFER_ACCOUNT_LOGIN_TYPE, null);
    }


    static void putMultinationalLoginCountryCode(String multinationalLoginCountryCode) {
        putString(KEY_MULTINATIONAL_LOGIN_COUNTRY_CODE, multinationalLoginCountryCode);
    }

    static String getMultinationalLoginCountryCode() {
        return getString(KEY_MULTINATIONAL_LOGIN_COUNTRY_CODE, null);
    }

    /**
     * Removes the same key that putMultinationalLoginCountryCode writes.
     */
    static void removeGlobalLoginCountryCode() {
        remove(KEY_MULTINATIONAL_LOGIN_COUNTRY_CODE);
    }

    static void putPushAgreements(String pushAgreements) {
        putString(KEY_PUSH_AGREEMENTS, pushAgreements);
    }

    static String getPushAgreements() {
        return getString(KEY_PUSH_AGREEMENTS, null);
    }

    static void putCurrentSdkVersion(String currentSdkVersion) {
        putString(KEY_CURRENT_SDK_VERSION, currentSdkVersion);
    }

    static String getCurrentSdkVersion() {
        return getString(KEY_CURRENT_SDK_VERSION, null);
    }

    static void putSdkVersionHistory(LongSparseArray<String> array) {
        // The array is converted by JsonUtils and stored as one JSON object, replacing any earlier
        // history.
        JSONObject json = JsonUtils.longSparseArrayToJson(array);
        putString(KEY_SDK_VERSION_HISTORY, json.toString());
    }

    /**
     * Rebuilds the array from the stored object: each key is parsed as a long and each value is
     * cast to String, so a stored key "123" with value "5.0" becomes entry 123 → "5.0".
     */
    static LongSparseArray<String> getSdkVersionHistory() {
        Map<String, Object> map = new HashMap<>();
        try {
            String versionLog = getString(KEY_SDK_VERSION_HISTORY, "");
            if (!TextUtils.isEmpty(versionLog)) {
                JSONObject json = new JSONObject(versionLog);
                map = JsonUtils.jsonToMap(json);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        LongSparseArray<String> array = new LongSparseArray<>();
        try {
            // One bad key or non-string value ends the loop with a logged exception, keeping only
            // the entries added before it. HashMap iteration order is unspecified, so which
            // entries survive cannot be predicted.
            for (String key : map.keySet()) {
                array.put(Long.parseLong(key), (String) map.get(key));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
        return array;
    }

    static void putPushActionableButtons(String pushActionableButtons) {
        putString(KEY_PUSH_ACTIONABLE_BUTTONS, pushActionableButtons);
    }

    static String getPushActionableButtons() {
        return getString(KEY_PUSH_ACTIONABLE_BUTTONS, null);
    }

    static void putPushButtonActionUrl(String pushButtonActionUrl) {
        putString(KEY_PUSH_BUTTON_ACTION_URL, pushButtonActionUrl);
    }

    static String getPushButtonActionUrl() {
        return getString(KEY_PUSH_BUTTON_ACTION_URL, null);
    }

    // 마케팅 수신 동의여부 정보 저장
    static void putMarketingInfo(Map<String, String> marketingInfo) {
        // Stored as the JSON text of the map, and the whole map replaces any earlier value.
        putString(KEY_MARKETING_INFO, JsonUtils.mapToJson(marketingInfo).toString());
    }

    // 마케팅 수신 동의여부 정보 삭제
    static void removeMarketingInfo() {
        remove(KEY_MARKETING_INFO);
    }

    // 마케팅 수신 동의여부 값
    static String getMarketingInfo() {
        // Returns the stored JSON text, or an empty string when nothing has been stored.
        return getString(KEY_MARKETING_INFO, "");
    }

    static void putGdprConsentMode(int mode) {
        putInt(KEY_GDPR_CONSENT_MODE, mode);
    }

    static void removeGdprConsentMode() {
        remove(KEY_GDPR_CONSENT_MODE);
    }

    static int getGdprConsentMode() {
        // Returns 2 until a mode has been stored; removeGdprConsentMode brings this default back.
        return getInt(KEY_GDPR_CONSENT_MODE, 2);
    }


    private static SharedPreferences get() {
        // Looked up by name each time; Android returns the same SharedPreferences instance for the
        // same name within a process, so all accessors share one in-memory copy.
        return NcPlatformSdk.getApplicationContext().getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    private static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns false if the write
        // fails; every put in this file passes that result back.
        return editor.commit();
    }

    private static String getString(String key, String defaultValue) {
        // Returns defaultValue when the key is missing. Reading a key stored with another type,
        // such as an int key through getString, throws ClassCastException.
        return get().getString(key, defaultValue);
    }

    private static boolean remove(String key) {
        SharedPreferences.Editor editor = get().edit();
        editor.remove(key);
        // Removing a key that does not exist still commits and normally returns true.
        return editor.commit();
    }

    private static boolean clear() {
        SharedPreferences.Editor editor = get().edit();
        editor.clear();
        return editor.commit();
    }


    private static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return get().getBoolean(key, defaultValue);
    }


    private static boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    private static long getLong(String key, long defaultValue) {
        return get().getLong(key, defaultValue);
    }

    private static boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    private static int getInt(String key, int defaultValue) {
        return get().getInt(key, defaultValue);
    }

    private static boolean putStringArrayList(String key, ArrayList<String> list) {
        // A null list becomes an empty JSON array through JSONArray's collection constructor, so
        // this never stores null.
        return putString(key, new JSONArray(list).toString());
    }

    private static ArrayList<String> getStringArrayList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String data = getString(key, "");
            // An absent or empty value counts as an empty array. Text that is not a JSON array is
            // logged, and an empty list is returned, so callers always get a non-null list.
            JSONArray jArr = TextUtils.isEmpty(data) ? new JSONArray() : new JSONArray(data);
            int len = jArr.length();
            for (int i = 0; i < len; i++) {
                // optString turns a non-string element into its string form, so every element
                // comes back as a String.
                list.add(jArr.optString(i));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return list;
    }

    private static boolean addStringToArrayList(String key, String value) {
        ArrayList<String> list = getStringArrayList(key);
        // contains uses String.equals, so an equal string already in the list is not added a
        // second time.
        if (list != null && list.contains(value) == false) {
            list.add(value);
        }
        // The list is written back even when nothing changed, so the return value only reports the
        // commit.
        return putStringArrayList(key, list);
    }


    private static boolean addStringToArrayList(String key, String value, int index) {
        ArrayList<String> list = getStringArrayList(key);
        if (list != null && list.contains(value) == false) {
            // The index applies to the list as stored; with index 0, as putFcmMessage uses, the
            // new value always goes first.
            list.add(index, value);
        }
        return putStringArrayList(key, list);
    }


    private static boolean putJSONObjectArrayList(String key, List<JSONObject> list) {
        return putString(key, new JSONArray(list).toString());
    }

    private static ArrayList<JSONObject> getJSONObjectArrayList(String key) {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            String data = getString(key, "");
            // Same empty and invalid-text handling as getStringArrayList, but elements that are
            // not JSON objects become null entries.
            JSONArray jArr = TextUtils.isEmpty(data) ? new JSONArray() : new JSONArray(data);
            int len = jArr.length();
            for (int i = 0; i < len; i++) {
                list.add(jArr.optJSONObject(i));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return list;
    }

    private static boolean addJSONObjectToArrayList(String key, JSONObject value) {
        ArrayList<JSONObject> list = getJSONObjectArrayList(key);
        // The value is appended unless the list already contains it; the whole array is then
        // written back.
        if (list != null && list.contains(value) == false) {
            list.add(value);
        }
        return putJSONObjectArrayList(key, list);
    }

    private static boolean removeStringFromArrayList(String key, String value) {
        ArrayList<String> list = getStringArrayList(key);
        // Only the first equal string is removed, so a duplicate stored through another route
        // would remain.
        if (list != null && list.contains(value)) {
            list.remove(value);
        }
        return putStringArrayList(key, list);
    }

    private static boolean removeFromArrayList(String key, int index) {
        ArrayList<String> list = getStringArrayList(key);
        // Removes the element at index only when index is below the list size; otherwise the list
        // is written back unchanged.
        if (list != null && list.size() > index) {
            list.remove(index);
        }
        return putStringArrayList(key, list);
    }
}
