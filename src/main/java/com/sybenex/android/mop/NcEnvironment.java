/*
 * Keeps one shared set of SDK settings for the process: server URLs, timeouts, log switches,
 * store, refund and payment options, and a JSON policy string. Callers reach the single instance
 * through get(). Values arrive one at a time through typed setters, or in bulk through
 * setEnvironment, which checks every entry of a string map against getKeys and per-key format
 * rules before it assigns anything. getEnvironment reads the same keys back as strings, and
 * initialize puts every field back to its default. The two write paths differ: the URL setters
 * strip one trailing slash, while the bulk path stores URL strings exactly as given.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network and Refund Extra Environment
 */
public class NcEnvironment {
    private static final String TAG = NcEnvironment.class.getSimpleName();
    /**
     * Lower bound in milliseconds for both gate timeouts, enforced by setEnvironment and by
     * setApiGateTimeout and setApiGateMapLogTimeout; the defaults below (30000 and 5000) are
     * milliseconds too.
     */
    public static final int DEFAULT_MIN_TIMEOUT = 1000;
    public static final boolean DEFAULT_ENABLE_LOG = false;
    public static final boolean DEFAULT_ENABLE_ACTION_LOG = true;
    public static final boolean DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG = true;
    public static final boolean DEFAULT_ENABLE_MAP_LOG = true;
    public static final int DEFAULT_API_GATE_TIMEOUT = 30 * 1000; //30sec
    public static final int DEFAULT_API_GATE_MAP_LOG_TIMEOUT = 5 * 1000; //5sec
    public static final boolean DEFAULT_IS_PERSISTENT = true;
    public static final boolean DEFAULT_IMMERSIVE_MODE = true;
    public static final boolean DEFAULT_NOTCH_SCREEN = false;
    public static final boolean DEFAULT_ENABLE_GLOBAL_SERVICE = true;
    public static final boolean DEFAULT_ENABLE_DEVICE_FACTOR = true;
    public static final boolean DEFAULT_ENABLE_ALWAYS_STORE_SESSIONS = false;
    public static final boolean DEFAULT_MIGRATION_SECONDARY_AUTH_ADID = false;
    public static final int DEFAULT_MAP_LOG_MAX_COUNT = 100;

    /**
     * String keys accepted by setEnvironment and produced by getEnvironment. getKeys lists them,
     * and any map key that is not in that list is rejected as invalid.
     */
    public class Key{
        /**
         * Server Url
         */
        public static final String CONFIGURATION_SERVER_URL = "configuration_server_url";
        public static final String LOGIN_WEB_URL = "login_web_url";
        public static final String LOGIN_API_URL = "login_api_url";
        public static final String API_URL = "api_url";

        /**
         * Client Type
         */
        public static final String ID_TYPE = "id_type";
        public static final String PLAYNC_APP_ID = "plaync_app_id";

        /**
         * Timeout
         * must be 1000 or more
         */
        public static final String API_GATE_TIMEOUT = "api_gate_timeout";
        public static final String API_GATE_MAP_LOG_TIMEOUT = "api_gate_map_log_timeout";

        /**
         * Web Url
         */
        public static final String REFUND_CONTACT_URL = "refund_contact_url";
        public static final String REFUND_CONTACT_URL_SSO_ENABLED = "refund_contact_url_sso_enabled";
        public static final String PG_ID = "pg_id";
        public static final String SAMSUNG_TEST_PAYMENT = "samsung_test_payment";
        public static final String STORE_APP_URL = "store_app_url";
        public static final String STORE_WEB_URL = "store_web_url";
        public static final String THIRDPARTY_AUTH_WEB_URL = "thirdparty_auth_web_url";
        public static final String GLOBAL_LOGIN_TYPE = "global_login_type";
        public static final String POLICY_INFO = "policy_info";

        /**
         * Log
         */
        public static final String ENABLE_LOG = "enable_log";
        public static final String ENABLE_SDK_MAP_CUSTOM_LOG = "enable_sdk_map_custom_log";
        public static final String ENABLE_MAP_LOG = "enable_map_log";

        public static final String IS_PERSISTENT = "is_persistent";
        public static final String STORE_TYPE = "store_type";
        public static final String ONE_STORE_LICENSE_KEY = "one_store_license_key";

        public static final String MAP_LOG_MAX_COUNT = "map_log_max_count";

        public static final String LATENCY_SERVER_URL = "latency_server_url";
        public static final String IMMERSIVE_MODE_ENABLED = "immersive_mode_enabled";
        public static final String NOTCH_SCREEN = "notch_screen";

        public static final String SIGN_UP_POLICY_URL = "sign_up_policy_url";

        public static final String ENABLE_GLOBAL_SERVICE = "enable_global_service";
        public static final String DEVICE_MANAGEMENT_URL = "device_management_url";
        public static final String PHONE_NUMBER_MANAGEMENT_URL = "phone_number_management_url";
        public static final String PRIVACY_TERMS_URL = "privacy_terms_url";
        public static final String ENABLE_DEVICE_FACTOR = "enable_device_factor";
        public static final String MIGRATION_SECONDARY_AUTH_ADID = "migration_secondary_auth_adid";

        public static final String PUSH_BUTTON_ACTION_URL = "push_button_action_url";
        public static final String ENABLE_ALWAYS_STORE_SESSIONS = "enable_always_store_sessions";
    }

    /**
     * Keys for development settings; each one carries PREFIX, so the value of
     * PLAYSTATION_NETWORK_ENVIRONMENT is "--dev--psn_env" and a bare "psn_env" is rejected as an
     * unknown key.
     */
    public class DevKey{
        private static final String PREFIX = "--dev--";
        /**
         * Dev
         * Playstation Network - Build Environment
         */
        public static final String PLAYSTATION_NETWORK_ENVIRONMENT = PREFIX + "psn_env";

    }

    /**
     * Accepted values for the id type. DEFAULT and GAME_ACCOUNT_ID hold the same string, so the
     * default setting makes isBasedOnUserId return false.
     */
    public class IdType {
        public static final String DEFAULT = "game_account_id";
        public static final String GAME_ACCOUNT_ID = "game_account_id";
        public static final String USER_ID = "user_id";
    }

    /**
     * Store types, all lowercase. setEnvironment lowercases its input before comparing and
     * storing, so "OneStore" is accepted and kept as "onestore".
     */
    public class StoreType {
        public static final String PLAYSTORE = "playstore";
        public static final String ONESTORE = "onestore";
        public static final String SAMSUNG = "samsung";
    }

    /**
     * Fallback app id: the field starts with it and initialize restores it. setPlayncAppId ignores
     * empty input, so the field stays at this value until a non-empty id arrives.
     */
    private static final String PLAYNC_APP_ID = "00000000-0000-0000-0000-000000000000";

    private String mConfigurationServerUrl;
    /**
     * Has no setter. It is null until initialize runs and an empty string afterwards.
     */
    private String mConfigurationBucketName;
    private String mLoginWebUrl;
    private String mLoginApiUrl;
    private String mApiUrl;

    private String mPlayncAppId = PLAYNC_APP_ID;

    private boolean mEnableLog = DEFAULT_ENABLE_LOG;
    /**
     * Separate from mEnableLog and absent from getKeys, so only setInternalEnableLog changes it;
     * getCurrentEnableLog ORs the two flags.
     */
    private boolean mInternalEnableLog = false;
    /**
     * Not among the keys, so only setEnableActionLog changes it.
     */
    private boolean mEnableActionLog = DEFAULT_ENABLE_ACTION_LOG;
    private boolean mEnableSdkMapCustomLog = DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG;
    private boolean mEnableMapLog = DEFAULT_ENABLE_MAP_LOG;

    private int mApiGateTimeout = DEFAULT_API_GATE_TIMEOUT;
    private int mApiGateMapLogTimeout = DEFAULT_API_GATE_MAP_LOG_TIMEOUT;

    private String mRefundContactUrl;
    private boolean mRefundContactUrlSsoEnabled = true;
    /**
     * Starts at 1. The bulk path accepts only the values in the PG_ID pattern, but setPgId takes
     * any int.
     */
    private int mPgId = 1;

    private String mIdType = IdType.DEFAULT;

    private boolean mIsPersistent = DEFAULT_IS_PERSISTENT;

    private String mStoreType = StoreType.PLAYSTORE;
    private String mOneStoreLicenseKey;

    private boolean mImmersiveModeEnabled = DEFAULT_IMMERSIVE_MODE;
    private boolean mNotchScreen = DEFAULT_NOTCH_SCREEN;

    private String mSignUpPolicyUrl;

    private boolean mEnableGlobalService = DEFAULT_ENABLE_GLOBAL_SERVICE;
    private String mDeviceManagementUrl;
    private String mPhoneNumberManagementUrl;
    private String mPrivacyTermsUrl;
    private boolean mEnableDeviceFactor = DEFAULT_ENABLE_DEVICE_FACTOR;
    private boolean mMigrationSecondaryAuthAdid = DEFAULT_MIGRATION_SECONDARY_AUTH_ADID;

    private String mStoreAppUrl;
    private String mStoreWebUrl;
    private String mThirdpartyAuthWebUrl;

    private String mLatencyServerUrl;

    private boolean mSamsungTestPayment = false;

    private String mPlaystationNetworkEnvironment;
    private String mGlobalLoginType;
    private String mPushButtonActionUrl;
    private String mPolicyInfo;
    private boolean mEnableAlwaysStoreSessions = DEFAULT_ENABLE_ALWAYS_STORE_SESSIONS;

    private int mMapLogMaxCount = DEFAULT_MAP_LOG_MAX_COUNT;

    /**
     * Not among the keys. Only setEnableHashingMapLogAdid and initialize change it.
     */
    private boolean mEnableHashingMapLogAdid = false;

    private String mPlayAuthProviderIconType = null;

    /* For Singleton instantiation */
    private NcEnvironment() {
    }

    /**
     * Created on the first call to get() and never replaced afterwards.
     */
    private static NcEnvironment mInstance = null;

    /**
     * Lazy creation. The second null check inside the lock handles two threads that both saw null
     * before one of them took the lock; only the first one through creates the instance.
     */
    public static NcEnvironment get() {
        if (mInstance == null) {
            synchronized (NcEnvironment.class) {
                if (mInstance == null) {
                    mInstance = new NcEnvironment();
                }
            }
        }
        return mInstance;
    }

    /**
     * 모든 키 List
     */
    public List<String> getKeys() {
        // Builds a new list on every call, so callers may change it freely. setEnvironment uses it
        // only as a membership test for incoming keys.
        return new ArrayList<>(Arrays.asList(
                Key.CONFIGURATION_SERVER_URL,
                Key.LOGIN_WEB_URL,
                Key.LOGIN_API_URL,
                Key.API_URL,
                Key.ID_TYPE,
                Key.PLAYNC_APP_ID,
                Key.API_GATE_TIMEOUT,
                Key.API_GATE_MAP_LOG_TIMEOUT,
                Key.REFUND_CONTACT_URL,
                Key.REFUND_CONTACT_URL_SSO_ENABLED,
                Key.PG_ID,
                Key.SAMSUNG_TEST_PAYMENT,
                Key.STORE_APP_URL,
                Key.STORE_WEB_URL,
                Key.THIRDPARTY_AUTH_WEB_URL,
                Key.ENABLE_LOG,
                Key.ENABLE_SDK_MAP_CUSTOM_LOG,
                Key.ENABLE_MAP_LOG,
                Key.IS_PERSISTENT,
                Key.STORE_TYPE,
                Key.ONE_STORE_LICENSE_KEY,
                Key.MAP_LOG_MAX_COUNT,
                Key.LATENCY_SERVER_URL,
                Key.IMMERSIVE_MODE_ENABLED,
                Key.NOTCH_SCREEN,
                Key.SIGN_UP_POLICY_URL,
                Key.ENABLE_GLOBAL_SERVICE,
                Key.DEVICE_MANAGEMENT_URL,
                Key.PHONE_NUMBER_MANAGEMENT_URL,
                Key.PRIVACY_TERMS_URL,
                DevKey.PLAYSTATION_NETWORK_ENVIRONMENT,
                Key.PUSH_BUTTON_ACTION_URL,
                Key.ENABLE_ALWAYS_STORE_SESSIONS,
                Key.GLOBAL_LOGIN_TYPE, Key.POLICY_INFO, Key.ENABLE_DEVICE_FACTOR
        ));
    }

    /**
     * Formats one rejection line with the key repeated before the rule text. For example, key
     * pg_id with value 2 logs "setEnvironment invalid value for pg_id : 2 (pg_id can be integer 1
     * or 3 ...)".
     */
    private static void logInvalidValue(String message, String key, String value) {
        LogUtils.force(TAG, "setEnvironment invalid value for %s : %s (%s %s)", key, value, key, message);
    }

    /**
     * Validates then applies a whole map. It returns false if any key or value fails, and in that
     * case no field has been changed. A null map is treated as nothing to do and returns true.
     */
    @SuppressWarnings("unused")
    boolean setEnvironment(Map<String, String> extras) {
        if (extras == null) {
            return true;
        }

        LogUtils.d(TAG, "setEnvironment : %s", extras.toString());
        // Fetched once before the loop rather than rebuilt for each key.
        List<String> keys = getKeys();
        // The loop does not stop at the first failure, so every bad entry is logged in a single
        // call before the method returns false.
        boolean hasInvalidKey = false;
        for (String key : extras.keySet()) {
            // An unknown key marks the call as failed and skips value checking for that key, but
            // the loop still checks the remaining keys.
            if (!keys.contains(key)) {
                LogUtils.force(TAG, "setEnvironment invalid key : %s", key);
                hasInvalidKey = true;
                continue;
            }

            String value = extras.get(key);
            // A null value becomes "" here, and every case of the switch below rejects "". So a
            // key with a null value always fails, and the assignments after the loop never call
            // trim() on a null.
            if (value == null) {
                value = "";
            }
            // Only this local copy is trimmed. The assignments further down read the raw map
            // again, which is why the numeric, flag and choice ones call trim() themselves.
            value = value.trim();

            switch (key) {
                case NcEnvironment.Key.API_GATE_TIMEOUT:
                case NcEnvironment.Key.API_GATE_MAP_LOG_TIMEOUT:
                    // \d+ with matches() must cover the whole string, so signs, decimals and
                    // exponents fail. "1500" passes, "999" passes this test but fails the 1000
                    // minimum in the next branch, and "-5" and "1e3" fail here.
                    if (!value.matches("\\d+")) {
                        logInvalidValue("can be 1000 or more integer number", key, value);
                        hasInvalidKey = true;
                    } else if (Integer.parseInt(value) < DEFAULT_MIN_TIMEOUT) {
                        logInvalidValue("can be 1000 or more integer number", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                case NcEnvironment.Key.MAP_LOG_MAX_COUNT:
                    // Any non-empty digit string passes, including "0"; no minimum is applied to
                    // this count.
                    if (!value.matches("\\d+")) {
                        logInvalidValue("can be integer number", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                case NcEnvironment.Key.ID_TYPE:
                    // Case-insensitive: "USER_ID" passes here and is later stored lowercased as
                    // "user_id".
                    if (!TextUtils.equals(value.toLowerCase(), IdType.GAME_ACCOUNT_ID)
                            && !TextUtils.equals(value.toLowerCase(), IdType.USER_ID)) {
                        logInvalidValue("can be 'game_account_id' or 'user_id'", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                case NcEnvironment.Key.STORE_TYPE:
                    // Same case-insensitive check as ID_TYPE, limited to the three StoreType
                    // values.
                    if (!TextUtils.equals(value.toLowerCase(), StoreType.PLAYSTORE)
                            && !TextUtils.equals(value.toLowerCase(), StoreType.ONESTORE)
                            && !TextUtils.equals(value.toLowerCase(), StoreType.SAMSUNG)) {
                        logInvalidValue("can be 'playstore', 'onestore' or 'samsung'", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                case Key.REFUND_CONTACT_URL_SSO_ENABLED:
                case Key.ENABLE_LOG:
                case Key.ENABLE_SDK_MAP_CUSTOM_LOG:
                case Key.ENABLE_MAP_LOG:
                case Key.ENABLE_GLOBAL_SERVICE:
                case Key.ENABLE_DEVICE_FACTOR:
                case Key.NOTCH_SCREEN:
                case Key.IMMERSIVE_MODE_ENABLED:
                case Key.IS_PERSISTENT:
                case Key.SAMSUNG_TEST_PAYMENT:
                    // Only the words true and false in any letter case pass; "1", "yes" and "" are
                    // rejected.
                    if (!TextUtils.equals(value.toLowerCase(), "true") && !TextUtils.equals(value.toLowerCase(), "false")) {
                        logInvalidValue("can be 'true' or 'false'", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                case Key.PG_ID:
                    // matches() must cover the whole value, so only these eight exact numbers
                    // pass: "13" passes, while "2" and "131" fail.
                    if (!value.matches("(1|3|4|5|6|13|21|22)")) {
                        logInvalidValue("can be integer 1 or 3 or 4 or 5 or 6 or 13 or 21 or 22 ", key, value);
                        hasInvalidKey = true;
                    }
                    break;
                default:
                    // Every remaining listed key, such as the URLs, app id, license key and policy
                    // info, is checked only for being non-empty after trimming. URL format is not
                    // checked.
                    if (TextUtils.isEmpty(value)) {
                        logInvalidValue("can not be null or empty", key, value);
                        hasInvalidKey = true;
                    }
                    break;
            }

        }

        // Validation is all-or-nothing: one bad entry leaves every field as it was before the
        // call.
        if (hasInvalidKey) {
            return false;
        }

        // Each field is assigned only when its key is present, so keys absent from the map keep
        // their current values. URL strings here are stored untrimmed and keep any trailing slash,
        // unlike the typed URL setters.
        if (extras.containsKey(Key.CONFIGURATION_SERVER_URL)) {
            mConfigurationServerUrl = extras.get(Key.CONFIGURATION_SERVER_URL);
        }
        if (extras.containsKey(Key.API_URL)) {
            mApiUrl = extras.get(Key.API_URL);
        }
        if (extras.containsKey(Key.LOGIN_WEB_URL)) {
            mLoginWebUrl = extras.get(Key.LOGIN_WEB_URL);
        }
        if (extras.containsKey(Key.LOGIN_API_URL)) {
            mLoginApiUrl = extras.get(Key.LOGIN_API_URL);
        }
        if (extras.containsKey(Key.PLAYNC_APP_ID)) {
            mPlayncAppId = extras.get(Key.PLAYNC_APP_ID);
        }
        if (extras.containsKey(Key.API_GATE_TIMEOUT)) {
            // Reads the raw map value again, so it trims again before parsing. For " 2000 ", the
            // trimmed check passed and this assignment parses 2000.
            mApiGateTimeout = Integer.parseInt(extras.get(Key.API_GATE_TIMEOUT).trim());
        }
        if (extras.containsKey(Key.API_GATE_MAP_LOG_TIMEOUT)) {
            mApiGateMapLogTimeout = Integer.parseInt(extras.get(Key.API_GATE_MAP_LOG_TIMEOUT).trim());
        }
        if (extras.containsKey(Key.REFUND_CONTACT_URL)) {
            mRefundContactUrl = extras.get(Key.REFUND_CONTACT_URL);
        }
        if (extras.containsKey(Key.REFUND_CONTACT_URL_SSO_ENABLED)) {
            // Boolean.valueOf is case-insensitive, so "TRUE" sets true. Validation has already
            // limited the value to true or false.
            mRefundContactUrlSsoEnabled = Boolean.valueOf(extras.get(Key.REFUND_CONTACT_URL_SSO_ENABLED).trim());
        }
        if (extras.containsKey(Key.PG_ID)) {
            // Validation allowed only the eight listed numbers, so the stored id is one of them.
            mPgId = Integer.parseInt(extras.get(Key.PG_ID).trim());
        }
        if (extras.containsKey(Key.SAMSUNG_TEST_PAYMENT)) {
            mSamsungTestPayment = Boolean.parseBoolean(extras.get(Key.SAMSUNG_TEST_PAYMENT));
        }
        if (extras.containsKey(Key.STORE_APP_URL)) {
            mStoreAppUrl = extras.get(Key.STORE_APP_URL);
        }
        if (extras.containsKey(Key.STORE_WEB_URL)) {
            mStoreWebUrl = extras.get(Key.STORE_WEB_URL);
        }
        if (extras.containsKey(Key.THIRDPARTY_AUTH_WEB_URL)) {
            mThirdpartyAuthWebUrl = extras.get(Key.THIRDPARTY_AUTH_WEB_URL);
        }
        if (extras.containsKey(Key.ENABLE_LOG)) {
            mEnableLog = Boolean.parseBoolean(extras.get(Key.ENABLE_LOG).trim());
        }
        if (extras.containsKey(Key.ENABLE_MAP_LOG)) {
            mEnableMapLog = Boolean.parseBoolean(extras.get(Key.ENABLE_MAP_LOG).trim());
        }
        if (extras.containsKey(Key.ENABLE_SDK_MAP_CUSTOM_LOG)) {
            mEnableSdkMapCustomLog = Boolean.parseBoolean(extras.get(Key.ENABLE_SDK_MAP_CUSTOM_LOG).trim());
        }
        if (extras.containsKey(Key.ID_TYPE)) {
            // Stored trimmed and lowercased, so isBasedOnUserId can compare it exactly against
            // IdType.USER_ID.
            mIdType = extras.get(Key.ID_TYPE).trim().toLowerCase();
        }
        if (extras.containsKey(Key.STORE_TYPE)) {
            // Stored trimmed and lowercased, so the exact comparisons in isUsingStoreTypeOnestore
            // and isUsingStoreTypeSamsung match.
            mStoreType = extras.get(Key.STORE_TYPE).trim().toLowerCase();
        }
        if (extras.containsKey(Key.ONE_STORE_LICENSE_KEY)) {
            mOneStoreLicenseKey = extras.get(Key.ONE_STORE_LICENSE_KEY);
        }
        if (extras.containsKey(Key.IS_PERSISTENT)) {
            mIsPersistent = Boolean.parseBoolean(extras.get(Key.IS_PERSISTENT).trim());
        }
        if (extras.containsKey(Key.MAP_LOG_MAX_COUNT)) {
            // Any non-negative digit string that passed validation becomes the count, including 0.
            mMapLogMaxCount = Integer.parseInt(extras.get(Key.MAP_LOG_MAX_COUNT).trim());
        }
        if (extras.containsKey(Key.LATENCY_SERVER_URL)) {
            mLatencyServerUrl = extras.get(Key.LATENCY_SERVER_URL);
        }
        if (extras.containsKey(Key.IMMERSIVE_MODE_ENABLED)) {
            mImmersiveModeEnabled = Boolean.valueOf(extras.get(Key.IMMERSIVE_MODE_ENABLED).trim());
        }
        if (extras.containsKey(Key.NOTCH_SCREEN)) {
            mNotchScreen = Boolean.valueOf(extras.get(Key.NOTCH_SCREEN).trim());
        }
        if (extras.containsKey(Key.SIGN_UP_POLICY_URL)) {
            mSignUpPolicyUrl = extras.get(Key.SIGN_UP_POLICY_URL);
        }

        if (extras.containsKey(Key.ENABLE_GLOBAL_SERVICE)) {
            mEnableGlobalService = Boolean.parseBoolean(extras.get(Key.ENABLE_GLOBAL_SERVICE).trim());
        }
        if (extras.containsKey(Key.DEVICE_MANAGEMENT_URL)) {
            mDeviceManagementUrl = extras.get(Key.DEVICE_MANAGEMENT_URL);
        }
        if (extras.containsKey(Key.PHONE_NUMBER_MANAGEMENT_URL)) {
            mPhoneNumberManagementUrl = extras.get(Key.PHONE_NUMBER_MANAGEMENT_URL);
        }
        if (extras.containsKey(Key.PRIVACY_TERMS_URL)) {
            mPrivacyTermsUrl = extras.get(Key.PRIVACY_TERMS_URL);
        }
        if (extras.containsKey(Key.ENABLE_DEVICE_FACTOR)) {
            mEnableDeviceFactor = Boolean.valueOf(extras.get(Key.ENABLE_DEVICE_FACTOR).trim());
        }

        if (extras.containsKey(DevKey.PLAYSTATION_NETWORK_ENVIRONMENT)) {
            mPlaystationNetworkEnvironment = extras.get(DevKey.PLAYSTATION_NETWORK_ENVIRONMENT);
        }

        if (extras.containsKey(Key.GLOBAL_LOGIN_TYPE)) {
            mGlobalLoginType = extras.get(Key.GLOBAL_LOGIN_TYPE);
        }

        if (extras.containsKey(Key.PUSH_BUTTON_ACTION_URL)) {
            // Goes through the setter rather than assigning the field, so the value is also handed
            // to NcPreference.putPushButtonActionUrl.
            setPushButtonActionUrl(extras.get(Key.PUSH_BUTTON_ACTION_URL));
        }

        if (extras.containsKey(Key.POLICY_INFO)) {
            mPolicyInfo = extras.get(Key.POLICY_INFO);
        }

        if (extras.containsKey(Key.ENABLE_ALWAYS_STORE_SESSIONS)) {
            mEnableAlwaysStoreSessions = Boolean.parseBoolean(extras.get(Key.ENABLE_ALWAYS_STORE_SESSIONS));
        }

        LogUtils.d(TAG, "getEnvironment : %s", extras.toString());

        return true;
    }

    /**
     * Returns a fresh map with one entry for each key that getKeys lists. Numbers and flags become
     * their string forms, and unset string fields appear as null values.
     */
    Map<String, String> getEnvironment() {
        Map<String, String> ret = new HashMap<>();

        ret.put(Key.CONFIGURATION_SERVER_URL, mConfigurationServerUrl);
        ret.put(Key.API_URL, mApiUrl);
        ret.put(Key.LOGIN_WEB_URL, mLoginWebUrl);
        ret.put(Key.LOGIN_API_URL, mLoginApiUrl);
        ret.put(Key.PLAYNC_APP_ID, mPlayncAppId);
        ret.put(Key.API_GATE_TIMEOUT, String.valueOf(mApiGateTimeout));
        ret.put(Key.API_GATE_MAP_LOG_TIMEOUT, String.valueOf(mApiGateMapLogTimeout));
        // Read through the getter, which currently returns the field unchanged.
        ret.put(Key.REFUND_CONTACT_URL, getRefundContactUrl());
        ret.put(Key.REFUND_CONTACT_URL_SSO_ENABLED, String.valueOf(mRefundContactUrlSsoEnabled));
        ret.put(Key.PG_ID, String.valueOf(mPgId));
        ret.put(Key.SAMSUNG_TEST_PAYMENT, String.valueOf(mSamsungTestPayment));
        ret.put(Key.STORE_APP_URL, mStoreAppUrl);
        ret.put(Key.STORE_WEB_URL, mStoreWebUrl);
        ret.put(Key.THIRDPARTY_AUTH_WEB_URL, mThirdpartyAuthWebUrl);
        ret.put(Key.ENABLE_LOG, String.valueOf(mEnableLog));
        ret.put(Key.ENABLE_SDK_MAP_CUSTOM_LOG, String.valueOf(mEnableSdkMapCustomLog));
        ret.put(Key.ENABLE_MAP_LOG, String.valueOf(mEnableMapLog));
        ret.put(Key.ID_TYPE, mIdType);
        ret.put(Key.IS_PERSISTENT, String.valueOf(mIsPersistent));
        ret.put(Key.STORE_TYPE, mStoreType);
        ret.put(Key.ONE_STORE_LICENSE_KEY, mOneStoreLicenseKey);
        ret.put(Key.MAP_LOG_MAX_COUNT, String.valueOf(mMapLogMaxCount));
        ret.put(Key.LATENCY_SERVER_URL, mLatencyServerUrl);
        ret.put(Key.IMMERSIVE_MODE_ENABLED, String.valueOf(mImmersiveModeEnabled));
        ret.put(Key.NOTCH_SCREEN, String.valueOf(mNotchScreen));
        ret.put(Key.SIGN_UP_POLICY_URL, mSignUpPolicyUrl);
        ret.put(Key.ENABLE_GLOBAL_SERVICE, String.valueOf(mEnableGlobalService));
        ret.put(Key.DEVICE_MANAGEMENT_URL, mDeviceManagementUrl);
        ret.put(Key.PHONE_NUMBER_MANAGEMENT_URL, mPhoneNumberManagementUrl);
        ret.put(Key.PRIVACY_TERMS_URL, mPrivacyTermsUrl);
        ret.put(Key.ENABLE_DEVICE_FACTOR, String.valueOf(mEnableDeviceFactor));
        ret.put(DevKey.PLAYSTATION_NETWORK_ENVIRONMENT, mPlaystationNetworkEnvironment);
        // This entry and POLICY_INFO pass through String.valueOf, so a null field becomes the text
        // "null" instead of a null value, unlike the other string entries.
        ret.put(Key.GLOBAL_LOGIN_TYPE, String.valueOf(mGlobalLoginType));
        ret.put(Key.PUSH_BUTTON_ACTION_URL, mPushButtonActionUrl);
        ret.put(Key.POLICY_INFO, String.valueOf(mPolicyInfo));
        ret.put(Key.ENABLE_ALWAYS_STORE_SESSIONS, String.valueOf(mEnableAlwaysStoreSessions));

        return ret;
    }

    public String getLoginWebUrl() {
        return mLoginWebUrl;
    }

    /**
     * 로그인 관련 페이지를 표시하기 위한 웹서버 Url을 설정한다.
     *
     * @param loginWebUrl 로그인 웹서버 URL
     */
    public void setLoginWebUrl(String loginWebUrl) {
        LogUtils.d(TAG, "setLoginWebUrl[loginWebUrl=%s]", loginWebUrl);
        if (TextUtils.isEmpty(loginWebUrl)) {
            return;
        }

        try {
            mLoginWebUrl = loginWebUrl.substring(0,
                    loginWebUrl.length() - (loginWebUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setLoginWebUrl Exception: ", e);
        }
    }

    public String getLoginApiUrl() {
        return mLoginApiUrl;
    }

    /**
     * 로그인 API 서버의 Url을 설정한다.
     *
     * @param loginApiUrl 로그인 API 서버 Url
     */
    public void setLoginApiUrl(String loginApiUrl) {
        // Same rule as setLoginWebUrl: empty input is ignored, and a single trailing slash is
        // dropped before storing.
        LogUtils.d(TAG, "setLoginApiUrl[loginApiUrl=%s]", loginApiUrl);
        if (TextUtils.isEmpty(loginApiUrl)) {
            return;
        }

        try {
            mLoginApiUrl = loginApiUrl.substring(0,
                    loginApiUrl.length() - (loginApiUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setLoginApiUrl Exception: ", e);
        }
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    /**
     * API 서버 Url을 설정한다.
     *
     * @param apiUrl 기본 API 서버 Url
     */
    public void setApiUrl(String apiUrl) {
        // Same rule as setLoginWebUrl: empty input is ignored, and a single trailing slash is
        // dropped before storing.
        LogUtils.d(TAG, "setApiUrl[apiUrl=%s]", apiUrl);
        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }

        try {
            mApiUrl = apiUrl.substring(0, apiUrl.length() - (apiUrl.endsWith("/") ? 1 : 0));

        } catch (Exception e) {
            LogUtils.e(TAG, "setApiUrl Exception : ", e);
        }
    }

    public String getThirdpartyAuthWebUrl() {
        return mThirdpartyAuthWebUrl;
    }

    /**
     * 3rdParty 인증 페이지를 표시하기 위한 웹서버 Url을 설정한다.
     *
     * @param thirdpartyAuthWebUrl 3rdParty 인증 웹서버 Url
     */
    public void setThirdpartyAuthWebUrl(String thirdpartyAuthWebUrl) {
        // Same rule as setLoginWebUrl: empty input is ignored, and a single trailing slash is
        // dropped before storing.
        LogUtils.d(TAG, "setThirdpartyAuthWebUrl[thirdpartyAuthWebUrl=%s]", thirdpartyAuthWebUrl);
        if (TextUtils.isEmpty(thirdpartyAuthWebUrl)) {
            return;
        }

        try {
            mThirdpartyAuthWebUrl = thirdpartyAuthWebUrl.substring(0,
                    thirdpartyAuthWebUrl.length() - (thirdpartyAuthWebUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setThirdpartyAuthWebUrl Exception: ", e);
        }
    }

    public String getConfigurationServerUrl() {
        return mConfigurationServerUrl;
    }

    /**
     * Configuration 서버 Url을 설정한다.
     *
     * @param configurationServerUrl Configuration 서버 Url
     */
    public void setConfigurationServerUrl(String configurationServerUrl) {
        // Unlike the other URL setters, this has no empty check. An empty string is stored as
        // empty, and a null argument throws inside the try, is logged, and leaves the field
        // unchanged.
        LogUtils.d(TAG, "setConfigurationServerUrl[configurationServerUrl=%s]", configurationServerUrl);
        try {
            mConfigurationServerUrl = configurationServerUrl.substring(0,
                    configurationServerUrl.length() - (configurationServerUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setConfigurationServerUrl Exception : ", e);
        }
    }

    public String getConfigurationBucketName() {
        return mConfigurationBucketName;
    }

    /**
     * Updates the field and also passes the same value to NcPreference.putPushButtonActionUrl;
     * setEnvironment uses this method so both paths reach the preference store.
     */
    public void setPushButtonActionUrl(String pushButtonActionUrl) {
        mPushButtonActionUrl = pushButtonActionUrl;
        NcPreference.putPushButtonActionUrl(pushButtonActionUrl);
    }

    public String getPushButtonActionUrl() {
        return mPushButtonActionUrl;
    }

    public String getPlayncAppId() {
        return mPlayncAppId;
    }

    /**
     * Null or empty ids are ignored, and the current id is kept.
     */
    public void setPlayncAppId(String playncAppId) {
        LogUtils.d(TAG, "setPlayncAppId[playncAppId=%s]", playncAppId);
        if (TextUtils.isEmpty(playncAppId)) {
            return;
        }

        mPlayncAppId = playncAppId;
    }

    public boolean getEnableLog() {
        return mEnableLog;
    }

    public void setEnableLog(boolean enableLog) {
        LogUtils.d(TAG, "setEnableLog[enableLog=%b]", enableLog);
        mEnableLog = enableLog;
    }

    /**
     * True when either the public or the internal log switch is on, so setInternalEnableLog(true)
     * turns logging on even while setEnableLog(false) is in effect.
     */
    public boolean getCurrentEnableLog() {
        return mEnableLog || mInternalEnableLog;
    }

    public boolean getInternalEnableLog() {
        return mInternalEnableLog;
    }

    public void setInternalEnableLog(boolean internalEnableLog) {
        LogUtils.d(TAG, "setInternalEnableLog[internalEnableLog=%b]", internalEnableLog);
        mInternalEnableLog = internalEnableLog;
    }

    /**
     * Returns the custom flag ANDed with mEnableMapLog. Turning map logging off therefore also
     * turns this off, even when the custom flag itself is true.
     */
    public boolean getEnableSdkMapCustomLog() {
        return mEnableSdkMapCustomLog && mEnableMapLog;
    }

    public boolean getEnableMapLog() {
        return mEnableMapLog;
    }

    public void setEnableSdkMapCustomLog(boolean enableSdkMapCustomLog) {
        LogUtils.d(TAG, "setEnableSdkMapCustomLog[enableSdkMapCustomLog=%b]", enableSdkMapCustomLog);
        mEnableSdkMapCustomLog = enableSdkMapCustomLog;
    }

    public void setEnableMapLog(boolean enableMapLog) {
        LogUtils.d(TAG, "setEnableMapLog[enableMapLog=%b]", enableMapLog);
        mEnableMapLog = enableMapLog;
    }

    public boolean getEnableActionLog() {
        return mEnableActionLog;
    }

    public void setEnableActionLog(boolean enableActionLog) {
        LogUtils.d(TAG, "setEnableActionLog[enableActionLog=%b]", enableActionLog);
        mEnableActionLog = enableActionLog;
    }

    public int getApiGateTimeout() {
        return mApiGateTimeout;
    }

    /**
     * Values below DEFAULT_MIN_TIMEOUT are dropped without an error: 500 leaves the current
     * timeout in place, while 1000 is accepted.
     */
    public void setApiGateTimeout(int apiGateTimeout) {
        LogUtils.d(TAG, "setApiGateTimeout[apiGateTimeout=%d]", apiGateTimeout);
        if (apiGateTimeout < DEFAULT_MIN_TIMEOUT) {
            return;
        }
        mApiGateTimeout = apiGateTimeout;
    }

    public int getApiGateMapLogTimeout() {
        return mApiGateMapLogTimeout;
    }

    /**
     * Same minimum rule as setApiGateTimeout, applied to the map log timeout.
     */
    public void setApiGateMapLogTimeout(int apiGateMapLogTimeout) {
        LogUtils.d(TAG, "setApiGateMapLogTimeout[apiGateMapLogTimeout=%d]", apiGateMapLogTimeout);
        if (apiGateMapLogTimeout < DEFAULT_MIN_TIMEOUT) {
            return;
        }

        mApiGateMapLogTimeout = apiGateMapLogTimeout;
    }

    public String getRefundContactUrl() {
        return mRefundContactUrl;
    }

    /**
     * Stored as given. No trimming or trailing-slash removal is done here.
     */
    public void setRefundContactUrl(String refundContactUrl) {
        mRefundContactUrl = refundContactUrl;
    }

    public void setRefundContactUrlSsoEnabled(boolean enabled) {
        this.mRefundContactUrlSsoEnabled = enabled;
    }

    public boolean isRefundContactUrlSsoEnabled() {
        return mRefundContactUrlSsoEnabled;
    }

    public int getPgId() {
        return mPgId;
    }

    /**
     * No range check here, unlike the PG_ID validation in setEnvironment.
     */
    public void setPgId(int pgId) {
        mPgId = pgId;
    }

    public String getStoreAppUrl() {
        return mStoreAppUrl;
    }

    public void setStoreAppUrl(String storeAppUrl) {
        mStoreAppUrl = storeAppUrl;
    }

    public String getStoreWebUrl() {
        return mStoreWebUrl;
    }

    public void setStoreWebUrl(String storeWebUrl) {
        mStoreWebUrl = storeWebUrl;
    }

    public boolean isSamsungTestPayment() {
        return mSamsungTestPayment;
    }

    public void setSamsungTestPayment(boolean testPayment) {
        mSamsungTestPayment = testPayment;
    }

    String getIdType() {
        return mIdType;
    }

    /**
     * Stored as given, with no lowercasing or validation, so isBasedOnUserId is true only for the
     * exact string "user_id".
     */
    void setIdType(String idType) {
        mIdType = idType;
    }

    /**
     * Exact, case-sensitive comparison. The bulk path lowercases before storing, but setIdType
     * does not.
     */
    public boolean isBasedOnUserId() {
        return TextUtils.equals(mIdType, IdType.USER_ID);
    }

    public boolean isPersistent() {
        return mIsPersistent;
    }

    String getStoreType() {
        return mStoreType;
    }

    /**
     * Stored as given, so the isUsingStoreType checks below match only exact lowercase names.
     */
    void setStoreType(String storeType) {
        mStoreType = storeType;
    }

    boolean isUsingStoreTypeOnestore() {
        return TextUtils.equals(mStoreType, StoreType.ONESTORE);
    }

    boolean isUsingStoreTypeSamsung() {
        return TextUtils.equals(mStoreType, StoreType.SAMSUNG);
    }

    void setOneStoreLicenseKey(String oneStoreLicenseKey) {
        mOneStoreLicenseKey = oneStoreLicenseKey;
    }

    String getOneStoreLicenseKey() {
        return mOneStoreLicenseKey;
    }

    public int getMapLogMaxCount() {
        return mMapLogMaxCount;
    }

    /**
     * Any int is accepted, including negatives. The bulk path only admits non-negative digit
     * strings.
     */
    public void setMapLogMaxCount(int maxCount) {
        mMapLogMaxCount = maxCount;
    }

    public String getLatencyServerUrl() {
        return mLatencyServerUrl;
    }

    public void setLatencyServerUrl (String serverUrl) {
        mLatencyServerUrl = serverUrl;
    }

    public void setEnableHashingMapLogAdid(boolean enableHashing) {
        mEnableHashingMapLogAdid = enableHashing;
    }

    public boolean isEnableHashingMapLogAdid() {
        return mEnableHashingMapLogAdid;
    }

    public void setImmersiveModeEnabled(boolean immersiveModeEnabled) {
        LogUtils.d(TAG, "setImmersiveModeEnabled[immersiveModeEnabled=%b]", immersiveModeEnabled);
        mImmersiveModeEnabled = immersiveModeEnabled;
    }

    public boolean isImmersiveModeEnabled() {
        return mImmersiveModeEnabled;
    }

    public void setNotchScreen(boolean notchScreen) {
        LogUtils.d(TAG, "setNotchScreen[notchScreen=%b", notchScreen);
        mNotchScreen = notchScreen;
    }

    public boolean isNotchScreen() {
        return mNotchScreen;
    }

    public String getSignUpPolicyUrl() { return mSignUpPolicyUrl; }

    public void setSignUpPolicyUrl(String signUpPolicyUrl) { this.mSignUpPolicyUrl = signUpPolicyUrl; }

    public boolean isEnableGlobalService() {
        return mEnableGlobalService;
    }

    public void setEnableGlobalService(boolean enableGlobalService) {
        mEnableGlobalService = enableGlobalService;
    }

    public String getDeviceManagementUrl() {return mDeviceManagementUrl;}

    public void setDeviceManagementUrl(String deviceManagementUrl) {
        this.mDeviceManagementUrl = deviceManagementUrl;
    }

    public String getPhoneNumberManagementUrl() {return mPhoneNumberManagementUrl;}

    public void setPhoneNumberManagementUrl(String phoneNumberManagementUrl) {
        this.mPhoneNumberManagementUrl = phoneNumberManagementUrl;
    }

    public String getPrivacyTermsUrl() {return mPrivacyTermsUrl;}

    public void setPrivacyTermsUrl(String privacyTermsUrl) {
        this.mPrivacyTermsUrl = privacyTermsUrl;
    }

    public void setEnableDeviceFactor(boolean enableDeviceFactor) {
        mEnableDeviceFactor = enableDeviceFactor;
    }

    public boolean getEnableDeviceFactor() {
        return mEnableDeviceFactor;
    }

    public void setMigrationSecondaryAuthAdid(boolean result) {
        mMigrationSecondaryAuthAdid = result;
    }

    public boolean getMigrationSecondaryAuthAdid() {
        return mMigrationSecondaryAuthAdid;
    }

    public void setPlaystationNetworkEnvironment(String environment) {
        mPlaystationNetworkEnvironment = environment;
    }

    public String getPlaystationNetworkEnvironment() {
        return mPlaystationNetworkEnvironment;
    }

    public void setGlobalLoginType(String loginType) {
        mGlobalLoginType = loginType;
    }

    public String getGlobalLoginType() {
        return mGlobalLoginType;
    }

    public void setPolicyInfo(String info) { mPolicyInfo = info;}

    /**
     * The policy string is read as a JSON object whose members, keyed by policy name, are objects
     * with an "enable" flag. For {"terms":{"enable":true}}, key "terms" gives true. A missing key,
     * a missing flag, or malformed JSON gives false. After initialize the string is "", which
     * fails to parse and so also gives false.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean getPolicyEnable(String key) {
        if (mPolicyInfo == null)  return false;

        boolean ret = false;
        try {
            JSONObject json = new JSONObject(mPolicyInfo);
            JSONObject data = json.optJSONObject(key);

            if (data != null) {
                ret = data.optBoolean("enable");
            }
        } catch (JSONException e) {
            LogUtils.d(TAG, "getPolicyEnable JSONException: " + e.getMessage());
            ret = false;
        }

        return ret;
    }

    public void setEnableAlwaysStoreSessions(boolean enableAlwaysStoreSessions) {
        this.mEnableAlwaysStoreSessions = enableAlwaysStoreSessions;
    }

    @SuppressWarnings("unused")
    public boolean getEnableAlwaysStoreSessions() {
        return mEnableAlwaysStoreSessions;
    }

    /**
     * Reads the "url" member of the named policy object in the same JSON. For
     * {"terms":{"url":"u"}}, key "terms" gives "u". A missing key or member, a null policy string,
     * or unparsable text gives "".
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getPolicyUrl(String key) {
        if (mPolicyInfo == null)  return "";

        String url = "";
        try {
            JSONObject json = new JSONObject(mPolicyInfo);
            JSONObject data = json.optJSONObject(key);

            if (data != null) {
                url = data.optString("url");
            }
        } catch (JSONException e) {
             LogUtils.d(TAG, "getPolicyUrl JSONException: " + e.getMessage());
             url = "";
        }

        return url;
    }

    /**
     * Puts every field back to its default. Unlike the constructor state, string fields become ""
     * instead of null, except mPlayAuthProviderIconType, which becomes null. The push button URL
     * is cleared only in this object and is not passed to NcPreference.
     */
    @SuppressWarnings("unused")
    public void initialize() {
        mLoginWebUrl = "";
        mLoginApiUrl = "";
        mApiUrl = "";

        mConfigurationServerUrl = "";
        mConfigurationBucketName = "";

        mStoreAppUrl = "";
        mStoreWebUrl = "";
        mThirdpartyAuthWebUrl = "";
        mGlobalLoginType = "";

        // Platform
        mPlayncAppId = PLAYNC_APP_ID;
        mEnableLog = DEFAULT_ENABLE_LOG;
        mInternalEnableLog = false;
        mEnableActionLog = DEFAULT_ENABLE_ACTION_LOG;
        mEnableSdkMapCustomLog = DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG;
        mEnableMapLog = DEFAULT_ENABLE_MAP_LOG;

        // Network
        mApiGateTimeout = DEFAULT_API_GATE_TIMEOUT;
        mApiGateMapLogTimeout = DEFAULT_API_GATE_MAP_LOG_TIMEOUT;
        mIdType = IdType.DEFAULT;
        mIsPersistent = DEFAULT_IS_PERSISTENT;
        mStoreType = StoreType.PLAYSTORE;
        mOneStoreLicenseKey = "";
        mImmersiveModeEnabled = DEFAULT_IMMERSIVE_MODE;
        mNotchScreen = DEFAULT_NOTCH_SCREEN;
        mEnableGlobalService = DEFAULT_ENABLE_GLOBAL_SERVICE;
        mDeviceManagementUrl = "";
        mPhoneNumberManagementUrl = "";
        mPrivacyTermsUrl = "";
        mEnableDeviceFactor = DEFAULT_ENABLE_DEVICE_FACTOR;
        mMigrationSecondaryAuthAdid = DEFAULT_MIGRATION_SECONDARY_AUTH_ADID;
        mPushButtonActionUrl = "";
        mEnableAlwaysStoreSessions = DEFAULT_ENABLE_ALWAYS_STORE_SESSIONS;

        // Refund
        mRefundContactUrl = "";
        mRefundContactUrlSsoEnabled = true;
        mPgId = 1;
        mGlobalLoginType = "";

        // Samsung
        mSamsungTestPayment = false;

        mMapLogMaxCount = DEFAULT_MAP_LOG_MAX_COUNT;

        mEnableHashingMapLogAdid = false;

        mLatencyServerUrl = "";

        mSignUpPolicyUrl = "";

        // Assigned here to null. No method in this class reads it.
        mPlayAuthProviderIconType = null;
        mPlaystationNetworkEnvironment = "";

        // Empty rather than null, so the policy getters now take the parse path, which fails on ""
        // and returns false or "".
        mPolicyInfo = "";
    }
}
