/*
 * Gathers the fixed values the package shares: integer module and result codes, login and store
 * type strings, the Intent extra keys and action codes for the web login screen, callback query
 * keys, REST path templates and numeric device-factor IDs. getConfigPrivateKey is the only member
 * with behavior; it forwards each call to BaseNdk. Nested classes group the values by feature.
 * Classes declared without public, and the package-private keys in WebView, can be read only from
 * com.sybenex.android.mop. Templates in ApiUri carry %s placeholders that must be filled before a
 * path can be used.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.ndk.BaseNdk;

/**
 * Holds only static members, so callers reach everything through the class name and never need an
 * instance.
 */
public class Constants {

    /**
     * Given as a charset name rather than a Charset object, so it suits APIs that take a name; a
     * misspelled name there fails only at runtime, with UnsupportedEncodingException.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final String CUSTOM_VALUE_NAME = "custom_value";
    public static final String CUSTOM_VALUE_PARAMETER = "values";
    /**
     * Integer encoding of a boolean result: 1 means true and 0 means false. Compare against these
     * names, since no other values are defined here.
     */
    public static final int RESULT_TRUE = 1;
    public static final int RESULT_FALSE = 0;

    // GOOGLE
    public static final int MODULE_GOOGLE_AUTH_LOGIN = 20001;
    /**
     * The ten-thousands digit groups the module codes by provider: 2xxxx Google, 3xxxx the block
     * after it, 4xxxx Twitter, 5xxxx LINE and 6xxxx Apple. The low digits pick the operation.
     * Values such as 20004 are not assigned here, so a new code must avoid every value already
     * listed in all blocks.
     */
    public static final int MODULE_GOOGLE_AUTH_LOGOUT = 20002;
    public static final int MODULE_GOOGLE_AUTH_ASSOCIATE_ACCOUNT = 20003;
    public static final int MODULE_GOOGLE_AUTH_LOGIN_GOOGLE = 20005;
    public static final int MODULE_GOOGLE_AUTH_GET_GOOGLE_AUTHN_TOKEN = 20006;
    // GOOGLE PLAY GAME
    public static final int MODULE_GOOGLE_PLAY_GAME_LOGOUT = 20007;
    // BEANFUN
    public static final int MODULE_BEANFUN_AUTH_LOGIN = 30001;
    public static final int MODULE_BEANFUN_AUTH_LOGOUT = 30002;
    public static final int MODULE_BEANFUN_AUTH_LOGIN_BEANFUN = 30003;
    public static final int MODULE_BEANFUN_AUTH_GET_BEANFUN_AUTHN_TOKEN = 30004;
    // TWITTER
    public static final int MODULE_TWITTER_AUTH_LOGIN = 40001;
    public static final int MODULE_TWITTER_AUTH_LOGOUT = 40002;
    /**
     * 40003 (AUTH_TOKEN) and 40005 (AUTHN_TOKEN) are separate codes whose names differ by one
     * letter, so pick by value when wiring a handler.
     */
    public static final int MODULE_TWITTER_AUTH_GET_TWITTER_AUTH_TOKEN = 40003;
    public static final int MODULE_TWITTER_AUTH_LOGIN_TWITTER = 40004;
    public static final int MODULE_TWITTER_AUTH_GET_TWITTER_AUTHN_TOKEN = 40005;
    // LINE
    public static final int MODULE_LINE_AUTH_LOGIN = 50001;
    public static final int MODULE_LINE_AUTH_LOGOUT = 50002;
    public static final int MODULE_LINE_AUTH_LOGIN_LINE = 50003;
    // APPLEID
    public static final int MODULE_APPLE_AUTH_LOGIN = 60001;
    public static final int MODULE_APPLE_AUTH_LOGOUT = 60002;
    public static final int MODULE_APPLE_AUTH_LOGIN_APPLE = 60003;
    public static final int MODULE_APPLE_AUTH_GET_APPLE_AUTHN_TOKEN = 60004;

    /**
     * Login Campaign 관련 ResultReceiver DateType
     */
    public static final int RECEIVER_WEB_VEIW = 0;
    /**
     * RECEIVER_PURCHASE_REPEATEDLY below also uses the value 1. A receiver result code therefore
     * means something only together with the receiver flow that delivered it.
     */
    public static final int RECEIVER_CAMPAIGN = 1;

    /**
     * Purchase Repeatedly 관련 ResultReceiver DataType
     */
    public static final int RECEIVER_PURCHASE_REPEATEDLY = 1;

    /**
     * The leading dot lets this be appended straight onto another name with no separator added.
     */
    public static final String STORAGE_BUCKET_MAINTENANCE_POSTFIX = ".Android";
    public static final String STORAGE_BUCKET_MAINTENANCE_OBJECT_NAME = "common";

    /**
     * Fetches the value from BaseNdk on every call instead of caching it in a field, so this class
     * keeps no copy. There is no try block, so any exception from BaseNdk reaches the caller
     * unchanged.
     */
    public static String getConfigPrivateKey() {
        return BaseNdk.getConfigPrivateKey();
    }


    /**
     * Values run from 1 to 4 with no zero, so an int field left at its default of 0 matches none
     * of these behaviors.
     */
    public static final int LOGIN_BEHAVIOR_CLIENT = 1;
    public static final int LOGIN_BEHAVIOR_WEB = 2;
    public static final int LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW = 3;
    public static final int LOGIN_BEHAVIOR_IN_PROGRESS = 4;

    /**
     * Codes run from 0 to 5, and 0 is EMAIL_ACCOUNT, so an int field that was never assigned reads
     * as an email account.
     */
    public static class AccountType{
        public static final int EMAIL_ACCOUNT = 0;
        public static final int GP_ACCOUNT = 1;
        public static final int LINEAGE_ACCOUNT = 2;
        public static final int LINEAGE2_ACCOUNT = 3;
        public static final int GLOBAL_NCT_ACCOUNT = 4;
        public static final int GLOBAL_NCJ_ACCOUNT = 5;

        public static final String EMAIL_PLAYNC = "@portal.example";
        public static final String EMAIL_LINEAGE = "@game1.portal.example";
        public static final String EMAIL_LINEAGE2 = "@game2.portal.example";
    }

    /**
     * Starts at 1, so a default 0 matches neither notification type.
     */
    public static class NotificationType {
        public static final int REMOTE = 1;
        public static final int LOCAL = 2;
    }

    /**
     * Lowercase literal codes; compare them with equals, not ==, since strings built at runtime
     * are different objects.
     */
    public static class StoreCodes {
        public static final String GOOGLE = "google";
        public static final String ONE = "one";
    }

    /**
     * Matched as exact lowercase text. GOOGLE here has the same value as StoreCodes.GOOGLE, so a
     * bare "google" string does not show which set it came from.
     */
    public static class LoginTypes {
        public static final String PLAYNC = "plaync";
        public static final String FACEBOOK = "facebook";
        public static final String GOOGLE = "google";
        public static final String LINE = "line";
        public static final String TWITTER = "twitter";
        public static final String GUEST = "guest";
        public static final String GAMANIA = "gamania";
        public static final String APPLEID = "appleid";

        // 이메일/전화번호 로그인에 대한 loginType 상수
        public static final String NP_EMAIL = "np_email";
        public static final String NP_PHONE = "np_phone";

        // 구글플레이게임 로그인을 위한 loginType 명시 상수
        public static final String GOOGLE_PLAY_GAME = "google_play_game";

        // VK loginType 명시 상수
        public static final String VK = "vk";
    }

    /**
     * WebView 로그인에 사용 할 ACTION 상수
     */
    public static class WebView {
        /**
         * Package-private, so only classes in com.sybenex.android.mop can read these keys. The
         * EXTRA_PARAMS_KEY values below are public.
         */
        static final String EXTRA_ACTION = "extra_action";
        static final String EXTRA_PARAMS = "extra_params";

        static final String EXTRA_KEY_IS_CLIENT_CODE = "extra_key_is_client_code";
        static final String EXTRA_KEY_LOGIN_TYPE = "extra_key_login_type";
        static final String EXTRA_KEY_LOGIN_DATA = "extra_key_login_data";
        static final String EXTRA_KEY_IS_TRANSFER = "extra_key_is_transfer";
        static final String EXTRA_KEY_IS_ONLY_ONE_COUNTRY = "extra_key_is_only_one_country";
        static final String EXTRA_KEY_METADATA = "extra_key_metadata";

        /**
         * ACTION_CODE is a key string, while the ACTION_ values are ints. Values 1 through 15 run
         * without gaps, and 50 and 99 stand apart from that run, so the next consecutive value,
         * 16, collides with nothing here.
         */
        static final String ACTION_CODE = "action_code";
        static final int ACTION_PLAYNC_LOGIN = 1;
        static final int ACTION_FACEBOOK_LOGIN = 2;
        static final int ACTION_GOOGLE_LOGIN = 3;
        static final int ACTION_TWITTER_LOGIN = 4;
        static final int ACTION_LINE_LOGIN = 5;
        static final int ACTION_APPLEID_LOGIN = 6;
        static final int ACTION_PLAYNC_LOGIN_PHONE = 7;
        static final int ACTION_PLAYNC_LOGIN_EMAIL = 8;
        static final int ACTION_VK_LOGIN = 9;
        static final int ACTION_NCT_LOGIN = 10;
        static final int ACTION_NCJ_LOGIN = 11;
        static final int ACTION_PLAY_STATION_LOGIN = 12;
        static final int ACTION_XBOX_LOGIN = 13;
        static final int ACTION_STEAM_LOGIN = 14;
        static final int ACTION_NINTENDO_ACCOUNT_LOGIN = 15;
        static final int ACTION_CUSTOM_URL = 50;
        static final int ACTION_ACCOUNT_ERROR = 99;

        /**
         * These keys are public and camelCase, unlike the package-private snake_case keys above.
         * Their exact spelling is what gets matched, and "version" and "appVersion" are two
         * different keys.
         */
        public static final String EXTRA_PARAMS_KEY_APPID = "appId";
        public static final String EXTRA_PARAMS_KEY_OS = "os";
        public static final String EXTRA_PARAMS_KEY_VERSION = "version";
        public static final String EXTRA_PARAMS_KEY_ADID = "adid";
        public static final String EXTRA_PARAMS_KEY_LOCALE = "locale";
        public static final String EXTRA_PARAMS_KEY_SDK = "sdk";
        public static final String EXTRA_PARAMS_KEY_THEME = "theme";
        public static final String EXTRA_PARAMS_KEY_APPVERSION = "appVersion";


    }

    /**
     * These keys have the same literal values as the matching keys in ThirdPartyAuthWeb, so both
     * callbacks carry these fields under the same names. Changing one copy without the other
     * splits them.
     */
    static class SignUp {
        static final String CALLBACK_QUERY_KEY_LOGIN_TOKEN = "login_token";
        static final String CALLBACK_QUERY_KEY_CONSENT_VALUE = "consent_value";
        static final String CALLBACK_QUERY_KEY_AD_PUSH_ENABLE = "ad_push_enable";
        static final String CALLBACK_QUERY_KEY_NIGHT_PUSH_ENABLE = "night_push_enable";
    }

    static class ThirdPartyAuthWeb {
        static final String URL_GET_CLIENT_CODE = "/oauth/client_code";
        static final String RETURN_URL_SCHEME = "ncmop";
        static final String RETURN_URL_SCHEME_DELIMITER = "://";
        static final String RETURN_URL_HOST = "nc_authn_token";
        static final String RETURN_URL_GUEST_LOGIN = "guest_login";
        static final String RETURN_URL_COUNTRY_SELECTION = "select_country";
        static final String RETURN_URL_CLIENT_CODE = "oauth_client_code";
        static final String CALLBACK_QUERY_KEY_CODE = "code";
        static final String CALLBACK_QUERY_KEY_AUTHNTOKEN = "authn_token";
        static final String CALLBACK_QUERY_KEY_AD_PUSH_ENABLE = "ad_push_enable";
        static final String CALLBACK_QUERY_KEY_NIGHT_PUSH_ENABLE = "night_push_enable";
        static final String CALLBACK_QUERY_KEY_CONSENT_VALUE = "consent_value";
        /**
         * This is a value, not a key: compare it with the value of a query parameter rather than
         * use it as a parameter name.
         */
        static final String CALLBACK_QUERY_ERROR_VALUE_CONSENT_REQUIRED = "consent_required";
        static final String CALLBACK_QUERY_KEY_ERROR_CODE = "error_code";
        static final String CALLBACK_QUERY_KEY_AUTH_PROVIDER_CODE = "auth_provider_code";
        static final String QUERY_KEY_APP_ID = "app_id";
        static final String QUERY_KEY_CUSTOM_PARAMS = "custom_params";
        /**
         * Like URL_GET_CLIENT_CODE, this starts with a slash, so joining it to a base that already
         * ends in "/" gives a double slash.
         */
        static final String URL_GET_AUTHNTOKEN = "/login/authntoken";
        static final String QUERY_KEY_CUSTOM_SCHEME = "custom_scheme";
        static final String QUERY_KEY_CALLBACK_TYPE = "callback_type";
        static final String QUERY_KEY_RETURN_URI = "return_uri";
    }

    /**
     * Paths are relative and include the version. Placeholders are filled by position, as with
     * String.format: String.format(SESSIONS, "abc") gives "/sessions/v1.0/abc". Too few arguments
     * throws MissingFormatArgumentException, and extra arguments are silently ignored.
     */
    static class ApiUri {
        static final String SESSIONS = "/sessions/v1.0/%s";

        static final String ACCESS_TOKEN = "/sessions/v1.0/%s/access_token";
        /**
         * Formatting SESSIONS with the text "guest_token" gives exactly this path, so that text
         * must not be passed as the SESSIONS argument.
         */
        static final String GUEST_TOKEN = "/sessions/v1.0/guest_token";

        /**
         * These two paths differ only by the trailing "s" of devices.
         */
        static final String USERS_DEVICES = "/mobile_push/v1.0/devices";
        static final String USERS_DEVICE = "/mobile_push/v1.0/device";
        static final String USERS_ME = "/users/v1.0/me";
        static final String USERS_ME_ACCOUNT_CREDENTIALS = "/users/v1.0/me/account/credentials";
        static final String USERS_ME_EXTERNAL_ACCOUNT_LINK = "/users/v1.0/me/external_account/link";
        static final String MOBILE_CONFIG_WHITE_LIST_CHECK = "/mobile_config/v1.0/whitelist/check";

        static final String ACCOUNT_SMS_OPTIN = "/account/v1.0/my/contacts/sms_optin";

        // region: Backup Auth
        /**
         * Backup Auth 등록 타입 목록
         */
        static final String BACKUP_AUTH_MY_AUTH_TYPES = "/backup_auth/v1.0/my/auth_types";

        /**
         * Backup Auth 타입 정보
         */
        static final String BACKUP_AUTH_GET_AUTH_TYPE_INFO = "/backup_auth/v1.0/my/auth_types/%s/info";

        /**
         * Backup Auth 등록
         */
        static final String BACKUP_AUTH_REGISTER_START = "/backup_auth/v1.0/my/auth_types/%s/register;start";
        /**
         * ";start" and ";finish" are part of the path text. Percent-encoding the whole formatted
         * path would turn ";" into %3B, and the result would no longer match these templates.
         */
        static final String BACKUP_AUTH_REGISTER_FINISH = "/backup_auth/v1.0/my/auth_types/%s/register;finish";

        /**
         * Backup Auth 해지
         */
        static final String BACKUP_AUTH_DELETE_START = "/backup_auth/v1.0/my/auth_types/%s/unregister;start";
        static final String BACKUP_AUTH_DELETE_FINISH = "/backup_auth/v1.0/my/auth_types/%s/unregister;finish";

        /**
         * Backup Auth 인증
         */
        static final String BACKUP_AUTH_START = "/backup_auth/v1.0/my/auth_types/%s/auth;start";
        static final String BACKUP_AUTH_FINISH = "/backup_auth/v1.0/my/auth_types/%s/auth;finish";
        // endregion

        // region: Device Auth
        /**
         * Device Auth 목록
         */
        static final String DEVICE_AUTH_MY_DEVICES = "/device_auth/v1.0/my/devices";

        /**
         * Device 정보
         */
        static final String DEVICE_AUTH_MY_DEVICE_DESCRIPTION = "/device_auth/v1.0/my/devices/%s/description";

        /**
         * Device 인증
         */
        static final String DEVICE_AUTH_START = "/device_auth/v1.0/my/devices/%s/auth;start";
        /**
         * Here the start and finish templates each take one %s. The secondary-auth templates that
         * follow differ: register start has no %s but register finish has one, and auth start and
         * finish have none. Check each template's placeholder count before formatting.
         */
        static final String DEVICE_AUTH_FINISH = "/device_auth/v1.0/my/devices/%s/auth;finish";
        // endregion

        // region: Secondary Auth
        /**
         * 2 step 기기등록 시작
         */
        static final String SECONDARY_AUTH_REGISTER_DEVICE_START = "/secondary_auth/v1.0/my/devices/register;start";

        /**
         * 2 step 기기등록 완료
         */
        static final String SECONDARY_AUTH_REGISTER_DEVICE_FINISH = "/secondary_auth/v1.0/my/devices/%s/register;finish";

        /**
         * 2 step 인증 시작
         */
        static final String SECONDARY_AUTH_AUTH_START = "/secondary_auth/v1.0/my/auth;start";

        /**
         * 2 step 인증 완료
         */
        static final String SECONDARY_AUTH_AUTH_FINISH = "/secondary_auth/v1.0/my/auth;finish";

        /**
         * 2 step 기기 해지
         */
        static final String SECONDARY_AUTH_UNREGISTER_DEVICE = "/secondary_auth/v1.0/my/devices/%s/unregister";

        /**
         * 2 step 기기 검증 시작
         */
        static final String SECONDARY_AUTH_VERIFY_DEVICE_START = "/secondary_auth/v1.0/my/devices/%s/verify;start";

        /**
         * 2 step 기기 검증 완료
         */
        static final String SECONDARY_AUTH_VERIFY_DEVICE_FINISH = "/secondary_auth/v1.0/my/devices/%s/verify;finish";
        // endregion

        static final String ONESTORE_PAYMENTS_TRY = "/mpay/v1.0/payments/try";
        /**
         * Note the singular and plural forms: PAY_TRY is ".../payment", GET_PAY_TRY_INFO is
         * ".../payment/try" and ONESTORE_PAYMENTS_TRY is ".../payments/try". These are three
         * distinct paths.
         */
        static final String PAY_TRY = "/mpay/v1.0/payment";
        /**
         * The single %s is the path segment between "payment/" and "/fail".
         */
        static final String PAY_FAIL = "/mpay/v1.0/payment/%s/fail";
        static final String GOOGLE_PAY_COMPLETE = "/mpay/v1.0/payment/complete/google";
        static final String ONESTORE_PAY_COMPLETE = "/mpay/v1.0/payment/complete/onestore";
        static final String OAUTH_TOKEN = "/oauth2/v1.0/token";

        /**
         * This is GET_REBILLING with "/count" appended; the two differ only by that last segment.
         */
        static final String GET_REBILLING_COUNT = "/mpay/v1.0/payments/rebilling/count";
        static final String GET_REBILLING = "/mpay/v1.0/payments/rebilling";
        static final String GET_PAY_TRY_INFO = "/mpay/v1.0/payment/try";

        static final String SEND_PUSH_WITH_NP = "/users/v1.0/user/device/message";

        /**
         * Both log paths take one %s, placed right after the version segment.
         */
        static final String MAP = "/logs/v1.0/%s/logs";
        static final String SCV_SERVER_SEND = "/scvlog/v1.0/producer/message/%s/send";
        /**
         * Ends with "/", so whatever follows is appended directly without adding a slash.
         */
        static final String CAMPAIGNS = "/campaigns/v1.0/";

        /**
         * Ends with "?", so the query string is appended directly. A second "?" added by the
         * caller would become part of the first parameter.
         */
        static final String STORAGE_GET_MULTIPLE_BUCKET_OBJECTS = "/storage/v1.0/buckets/objects;multi?";
        static final String STORAGE_GET_BUCKET = "/storage/v1.0/buckets/%s";
        /**
         * The two %s slots are filled in order: the first argument becomes the bucket segment and
         * the second the object segment.
         */
        static final String STORAGE_GET_BUCKET_OBJECT = "/storage/v1.0/buckets/%s/objects/%s";

        static final String PAY_PROMO_COMPLETE = "/mpay/v1.0/google/promocode/complete";

        // Mobile Stock
        static final String MOBILE_STOCK_GET_MY_UNDELIVERED_ITEMS = "/mobile_stock/v1.0/my/deliveries";
        static final String MOBILE_STOCK_GET_MY_PURCHASED_ITEMS = "/mobile_stock/v1.0/my/purchases";
        static final String MOBILE_STOCK_GET_MY_SELLING_ITEMS = "/mobile_stock/v1.0/my/sales";
        /**
         * The stock sale-limit check takes no placeholder, while the trade version below takes one
         * %s before "/sales/limit".
         */
        static final String MOBILE_STOCK_CHECK_SALE_LIMIT= "/mobile_stock/v1.0/my/check_sale";
        static final String MOBILE_STOCK_GET_SALES_DATA= "/mobile_stock/v1.0/items";
        static final String MOBILE_STOCK_GET_POLICY_INFO = "/mobile_stock/v1.0/policies";

        // Mobile Trade
        static final String MOBILE_TRADE_GET_SELLING_ITEMS = "/mobile_trade/v1.0/sales";
        static final String MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO = "/mobile_trade/v1.0/average_sale_price";
        static final String MOBILE_TRADE_GET_SELLING_ITEM_STATES = "/mobile_trade/v1.0/sales/current_state";
        /**
         * In these trade paths the %s sits right after "v1.0/", ahead of the rest of the path.
         */
        static final String MOBILE_TRADE_GET_MY_SELLING_ITEMS = "/mobile_trade/v1.0/%s/sales";
        static final String MOBILE_TRADE_CHECK_SALE_LIMIT= "/mobile_trade/v1.0/%s/sales/limit";
        static final String MOBILE_TRADE_GET_UNDELIVERED_EARNINGS = "/mobile_trade/v1.0/%s/deliveries/earnings";
        static final String MOBILE_TRADE_GET_DELIVERED_EARNINGS = "/mobile_trade/v1.0/%s/deliveries/earnings/changes";
        static final String MOBILE_TRADE_GET_POLICY_INFO = "/mobile_trade/v1.0/policies";

        // Mobile BIZ
        static final String MOBILEBIZ_MY_PROFILE_IMAGE = "/mobilebiz/v1.0/my/profile_image";
        /**
         * The "my" form takes no argument; the "users" form needs one %s for the user segment.
         */
        static final String MOBILEBIZ_USERS_PROFILE_IMAGE = "/mobilebiz/v1.0/users/%s/profile_image";
        static final String MOBILEBIZ_MY_PROFILE_IMAGES = "/mobilebiz/v1.0/my/profile_images";

        // Profile Image
        static final String GET_PROFILE_IMAGE = "/profileimage/v1.0/game_profile_images/%s";
        /**
         * Both take one %s as the last segment; only SET sits under "/my/".
         */
        static final String SET_PROFILE_IMAGE = "/profileimage/v1.0/my/game_profile_images/%s";

        static final String START_MOVING_GAME_ACCOUNT_ID = "/users/v1.0/me/game_accounts/move;start";
        static final String GET_GAME_ACCOUNT_ID_MOVABLE_STATE = "/users/v1.0/me/game_accounts/move;check";
        /**
         * Formatting this with "move;start" gives exactly START_MOVING_GAME_ACCOUNT_ID, and
         * "move;check" or "move;end" gives the check or finish path, so such texts must not be
         * passed as the %s argument.
         */
        static final String GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE = "/users/v1.0/me/game_accounts/%s";
        static final String FINISH_MOVING_GAME_ACCOUNT_ID = "/users/v1.0/me/game_accounts/move;end";
    }

    /**
     * This is an inner class with no static modifier. Its fields are compile-time constants, which
     * Java allows in inner classes, so they are read as Constants.DeviceFactor.KEY_DEVICE_TAG
     * without creating an instance.
     */
    class DeviceFactor {
        static final String KEY_DEVICE_TAG = "device_tag";
        static final String KEY_DEVICE_FINGERPRINTING = "device_fingerprint";
        static final String KEY_DEVICE_TOKEN = "device_token";

        static final String PLATFORM_ANDROID_ID = "AOS";

        /**
         * Element IDs are fixed, sparse numbers: 0, 1, 4, 5, 8 to 11, 41, 59 to 86, 102, 103 and
         * 107. No two constants here share an ID, so the gaps must not be closed by renumbering.
         */
        static final int ELEMENT_REQUIRED_ID_DEVICE_TAG = 0;
        static final int ELEMENT_REQUIRED_ID_USER_AGENT_STRING = 1;
        static final int ELEMENT_REQUIRED_ID_SCREEN_INFORMATION = 4;
        static final int ELEMENT_REQUIRED_ID_TIMEZONE = 5;
        static final int ELEMENT_REQUIRED_ID_PLATFORM = 8;
        static final int ELEMENT_REQUIRED_ID_CANVAS_FACTOR = 9;
        static final int ELEMENT_REQUIRED_ID_SYSTEM_LANGUAGE = 10;
        static final int ELEMENT_REQUIRED_ID_TYPEFACE_LIST = 11;
        static final int ELEMENT_REQUIRED_ID_OS_NAME = 41;
        static final int ELEMENT_REQUIRED_ID_UNIQUE_ID = 107;


        /**
         * Whether a name carries REQUIRED cannot be told from the number: 59 lacks it while 60 to
         * 62 have it, and 63 to 66 lack it again.
         */
        static final int ELEMENT_ID_USER_PACKAGE_LIST = 59;
        static final int ELEMENT_REQUIRED_ID_DEVICE_MODEL = 60;
        static final int ELEMENT_REQUIRED_ID_APP_ID = 61;
        static final int ELEMENT_REQUIRED_ID_GOOGLE_ADID = 62;
        static final int ELEMENT_ID_DEVICE_ID = 63;
        static final int ELEMENT_ID_EXTERNAL_STORAGE_CAPACITY = 64;
        static final int ELEMENT_ID_KERNEL_INFORMATION = 65;
        static final int ELEMENT_ID_SYSTEM_STORAGE_STRUCTURE = 66;
        static final int ELEMENT_ID_DEVICE_MANUFACTURER = 102;
        static final int ELEMENT_ID_INTERNAL_STORAGE_CAPACITY = 103;

        /**
         * IDs 67 through 86 run without gaps down to ELEMENT_ID_ANDROID_ID.
         */
        static final int ELEMENT_ID_HOUR_FORMAT = 67;
        static final int ELEMENT_ID_DATE_FORMAT = 68;
        static final int ELEMENT_ID_AUTO_TIME_SYNC = 69;
        static final int ELEMENT_ID_AUTO_TIMEZONE = 70;

        static final int ELEMENT_ID_SCREEN_LOCKING_TIME = 71;

        static final int ELEMENT_ID_WIFI_SLEEPING_POLICY = 72;
        static final int ELEMENT_ID_GPS_PROVIDER_ENABLED = 73;
        static final int ELEMENT_ID_NETWORK_PROVIDER_ENABLED = 74;
        static final int ELEMENT_ID_INPUT_METHODS = 75;
        static final int ELEMENT_ID_IS_ROOTED = 76;
        static final int ELEMENT_ID_FONT_SIZE = 77;
        static final int ELEMENT_ID_SYSTEM_PACKAGE_LIST = 78;
        static final int ELEMENT_ID_RINGTONE =79;
        static final int ELEMENT_ID_ALARM_ALERT =80;
        static final int ELEMENT_ID_NOTIFICATION = 81;
        static final int ELEMENT_ID_SOUND_EFFECTS_ENABLED = 82;
        static final int ELEMENT_ID_SCREEN_BRIGHTNESS_MODE = 83;
        static final int ELEMENT_ID_AUTO_SCREEN_ROTATION = 84;
        static final int ELEMENT_ID_INSTANCE_ID= 85;
        static final int ELEMENT_ID_ANDROID_ID= 86;
    }

}
