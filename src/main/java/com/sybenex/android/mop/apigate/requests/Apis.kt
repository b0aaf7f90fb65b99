/*
 * Holds the relative request paths used by the API gateway client as compile-time string
 * constants, grouped by service, with a version segment such as v1.0 or v2.0 in most of them. Each
 * path begins with a slash and carries no scheme or host. Entries containing %s are format
 * patterns that need one argument per placeholder, in left-to-right order; the others are complete
 * paths. The object has no state and no methods, only these values.
 */
package com.sybenex.android.mop.apigate.requests

/**
 * Being internal, these constants are visible only inside this module, and as const vals they are
 * inlined where they are used, so editing a value takes effect only in code compiled afterwards.
 */
internal object Apis {
    /**
     * GET_REPORT_RESTRICTED below is this path plus "/restricted", but it is spelled out in full
     * rather than built from this constant, so changing one leaves the other unchanged.
     */
    const val REPORT = "/reports/v1.0/session/reports"
    const val POST_REPORTS = "/enforcement/v2.0/reports"

    /**
     * The single %s fills the last segment, so formatting with "abc" yields "/sessions/v1.0/abc".
     */
    const val SESSIONS = "/sessions/v1.0/%s"
    const val SIGNUP = "/users/v1.0/signup"
    const val AUTHN_TOKEN = "/sessions/v1.0/authn_token"
    const val LOGIN_SESSIONS = "/sessions/v1.0/sessions"
    const val DEVICE_ID_SEND_FACTOR = "/device_id/v1.0/devices"
    /**
     * The ";token" suffix is part of the literal string, so it appears in the path exactly as
     * written; the same holds for the ";check", ";start", ";end" and ";pin_code" suffixes further
     * down.
     */
    const val POST_ATTACHMENTS_TOKEN = "/enforcement/v1.0/reports/attachments;token"
    const val NLP_TRANSLATION_HEALTH = "/translation/v1.0/health"
    const val NLP_TRANSLATION_SHORT_TEXT = "/translation/v1.0/short_text"
    const val NLP_TRANSLATION_BATCH = "/translation/v1.0/batch"
    const val NLP_TRANSLATION_USERNAME = "/translation/v1.0/username"
    const val NLP_TRANSLATION_MAIL = "/translation/v1.0/mail"

    const val GOOD_REVIEWS_STATUS = "/good_reviews/v2.0/reviews/me/status"
    const val GOOD_REVIEWS = "/good_reviews/v2.0/reviews"
    const val DAILY_DASH_POLICIES = "/mobile_daily_dash/v1.0/policies/list"
    const val GET_APP_ID_GROUP_CODE = "/apps/v1.0/%s/group_code"

    const val GUARDIAN_POLICIES = "/guardian/v1.0/policies"
    const val GUARDIAN_VERIFY_EMAIL = "/guardian/v1.0/sessions/%s/email/verify"
    const val GUARDIAN_SEND_EMAIL = "/guardian/v1.0/sessions/%s/email/send"
    const val GUARDIAN_AGREE = "/guardian/v1.0/sessions/%s/agree"
    const val GUARDIAN_MEET_AGE_LIMIT = "/guardian/v1.0/sessions/%s/meet_age_limit"

    const val MOBILE_COUPON_CONSUME_COUPON = "/mobile_coupon/v1.0/coupon/%s/redeem"
    /**
     * The query string is built into the pattern, and its arguments go in order: page index first,
     * then page size, so formatting with 0 and 20 gives
     * "...user_coupons?page_index=0&page_size=20".
     */
    const val MOBILE_COUPON_GET_CONSUMED_COUPONS = "/mobile_coupon/v1.0/user_coupons?page_index=%s&page_size=%s"

    const val GET_REPORT_RESTRICTED = "/reports/v1.0/session/reports/restricted"

    const val GET_ADS_CONFIGURATION = "/ads/v1.0/config/%s"
    /**
     * This pattern takes two arguments, filling the first and then the second segment after
     * "/ad/"; the complete and fail paths below take only one.
     */
    const val POST_TRY_AD = "/ads/v1.0/ad/%s/%s/try"
    const val POST_COMPLETE_AD = "/ads/v1.0/ad/%s/complete"
    const val POST_FAIL_AD = "/ads/v1.0/ad/%s/fail"

    const val MOBILE_GOODS_STORES_GOODS = "/mobile_goods/v1.0/stores/%s/goods"
    const val MOBILE_GOODS_LIST_DISPLAY = "/mobile_goods/v1.0/display_policies/goods"

    const val AGREEMENTS_MARKET_POLICIES = "/users/v1.0/agreements/%s/market_policies"
    const val USER_GET_MY_PROFILE = "/users/v1.0/me/user_profile"

    const val ITEM_QUOTA = "/mpay/v1.0/payments/quota"

    const val GET_CHECK_CONDITION = "/account/v2.0/merge/condition;check"
    const val POST_MERGE_START = "/account/v2.0/merge;start"
    const val POST_MERGE_END = "/account/v2.0/merge;end"
    /**
     * Holds the same string as POST_SUBSCRIPTION_STATUS, so the two constants can only be told
     * apart by how a caller uses them, not by their values.
     */
    const val GET_POLL_SUBSCRIBED = "/account/v2.0/merge/subscription"
    const val POST_MERGE_SESSION_GAME_ACCOUNT = "/account/v2.0/merge/%s/game_account"
    const val POST_MERGE_OBLIGATIONS = "/account/v2.0/merge/%s/obligations"
    const val POST_SUBSCRIPTION_STATUS = "/account/v2.0/merge/subscription"

    const val CHECK_SUBSCRIPTIONS = "/mpay/v1.0/subscription/me/subscriptions/check"

    const val GET_USER_ACCOUNT_COUNTRY = "/account/v1.0/me/country"
    const val GET_USER_ACCOUNT_INFO = "/account/v1.0/me/user_credentials"
    const val USER_CREDENTIAL = "/account/v1.0/me/user_credentials/%s"

    const val PAYMENT_LIMIT = "/mobile_limit/v1.0/limits"
    const val PAYMENT_LIMIT_ME = "/mobile_limit/v1.0/me/limits"
    const val ITEM_PURCHASE_QUOTA = "/mobile_limit/v1.0/me/purchase_quota"

    const val MOBILE_TRADE_FAVORITES = "/mobile_trade/v2.0/me/favorites"
    const val MOBILE_TRADE_GET_UNDELIVERED_EARNINGS = "/mobile_trade/v2.0/me/earnings"
    const val MOBILE_TRADE_GET_DELIVERED_EARNINGS = "/mobile_trade/v2.0/me/earnings/changes"
    const val MOBILE_TRADE_GET_POLICY_INFO = "/mobile_trade/v2.0/policies"
    const val MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO = "/mobile_trade/v2.0/sales/average_sale_price"
    const val MOBILE_TRADE_GET_SELLING_ITEMS = "/mobile_trade/v2.0/sales/valid"
    const val MOBILE_TRADE_CHART = "/mobile_trade/v2.0/sales/chart"
    const val MOBILE_TRADE_CHECK_SALE_LIMIT = "/mobile_trade/v2.0/me/sales/limit"
    const val MOBILE_TRADE_GET_MY_SELLING_ITEMS = "/mobile_trade/v2.0/me/sales"
    const val MOBILE_TRADE_GET_SELLING_ITEM_STATES = "/mobile_trade/v2.0/sales/valid/current_state"

    const val MOBILE_WAREHOUSE_GET_MY_ITEMS = "/mobile_warehouse/v1.0/my/items"

    const val SAMSUNG_PAY_COMPLETE = "/mpay/v1.0/payment/complete/samsung"
    const val ONESTORE_PAY_COMPLETE_V2 = "/mpay/v1.0/payment/complete/onestore/v6"
    const val GET_REBILLING_COUNT = "/mpay/v1.0/payments/rebilling/count"

    const val GET_CONTEXT_DATA_BY_REPORT_TYPE_ID = "/enforcement/v1.0/report_types/%s/context"
    const val GET_MY_DAILY_REPORT_LIMITS = "/enforcement/v1.0/reports/daily_report_limits"

    /**
     * This is MOBILE_PUSH_GET_DEVICE_TOPICS with one more segment for the %s argument.
     */
    const val MOBILE_PUSH_DEVICE_TOPICS = "/mobile_push/v1.0/device/topics/%s"
    const val MOBILE_PUSH_GET_DEVICE_TOPICS = "/mobile_push/v1.0/device/topics"

    const val POST_CDST_START = "/two_channel_auth/v1.0/cdst/start"
    const val POST_CDST_PINCODE = "/two_channel_auth/v1.0/cdst/pin_code"
    const val POST_CDST_PRESENT = "/two_channel_auth/v1.0/cdst/present"
    const val POST_CDST_FINISH = "/two_channel_auth/v1.0/cdst/finish"
    const val GET_CDST_RESULT = "/two_channel_auth/v1.0/cdst/result"

    const val PROFILE_IMAGE_TOKEN = "/fizz/v2.0/tokens"
    const val PROFILE_PERMANENT_FILE = "/fizz/v2.0/permanent_files"
    const val PROFILE_IMAGE_GAME = "/profileimage/v1.0/my/game_profile_images/%s"

    /**
     * The code key in the middle of this path is fixed text, not a placeholder, so no arguments
     * are needed.
     */
    const val GET_PLATFORM_CODE_POLICY = "/platform_code/v1.0/codes/nrn:np:code:country/values"
    /**
     * These three paths have no version segment and use mixed case, unlike the rest, and case is
     * kept as written.
     */
    const val POLICY_MAINTENANCE = "/MobileAppConfigSdk/app/policy/maintenance"
    const val POLICY_KEY = "/MobileAppConfigSdk/app/key"
    const val POLICY_CONFIGURATION = "/MobileAppConfigSdk/app/policy"

    const val QR_CODE_CERTIFY = "/qr/v1.0/certify"
    const val QR_CODE_RECOGNIZE = "/qr/v1.0/recognize"
    const val QR_CODE_CANCEL = "/qr/v1.0/cancel"

    const val DELIVER_YOUTUBE_REWARDS = "/mpay/v1.0/reward/deliver/google"
    const val GET_SUBSCRIPTION_STATUS = "/mpay/v1.0/subscription/me/subscriptions"
    const val GET_SUBSCRIPTION_PRODUCT_LIST = "/mpay/v1.0/subscription/policies"

    const val GOODS_LIST = "/goods/v2.0/goods"
    const val GOODS_ME_GOODS = "/goods/v2.0/me/goods/policy"

    const val DAILY_DASH_REWARDS = "/mobile_daily_dash/v1.0/me/rewards"
    const val DAILY_DASH_BOARDS = "/mobile_daily_dash/v1.0/me/boards"

    const val GET_ACCOUNTS_BY_GAME_CODE = "/users/v1.0/me/games/%s/accounts"

    const val GET_ACCESS_TOKEN = "/account/v2.0/me/external_account/%s/access_token"

    const val LOGIN_SESSION_TOKEN = "/sessions/v1.0/login_sessions;token"
    const val POST_LOGIN_SESSIONS_PINCODE = "/sessions/v1.0/login_sessions;pin_code"

    const val STORAGE_MODIFY_BUCKET = "/storage/v1.0/buckets/%s"
    const val STORAGE_MODIFY_BUCKET_OBJECT = "/storage/v1.0/buckets/%s/objects/%s"

    const val GEOLOCATIONS = "/geolocations/v1.0/me"

    const val PAY_TRY = "/mpay/v1.0/payment"

    const val ACCOUNT_MY_EXTERNAL_ACCOUNT = "/account/v2.0/me/external_account"
    /**
     * String templates that refer only to other constants are allowed in a const val, so this
     * resolves at compile time to "/account/v2.0/me/external_account/%s", and its %s stays a
     * format placeholder.
     */
    const val ACCOUNT_MY_EXTERNAL_ACCOUNT_WITH_PARAM = "$ACCOUNT_MY_EXTERNAL_ACCOUNT/%s"

    // two-factor authentication (NcTwoFactorAuth); a registered device is DEVICE_ID_SEND_FACTOR/{device_id}
    const val TWO_FACTOR_AUTH_STATUS = "/two_factor_auth/v1.0/me/status"
    /**
     * Shares the "/two_factor_auth/v1.0/me" prefix with the status path, and neither takes a
     * format argument.
     */
    const val TWO_FACTOR_AUTH_AUTHENTICATE = "/two_factor_auth/v1.0/me/authenticate"
}
