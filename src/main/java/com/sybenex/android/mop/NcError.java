/*
 * Holds the SDK's numeric error codes and small helpers that format codes and build error JSON.
 * Error maps each constant to a fixed int, and getError maps back, falling back to UNKNOWN for any
 * unlisted number. buildErrorJsonObject writes that int into the error/http_status/text shape.
 * getDisplayError turns a code plus an optional HTTP status into a display string.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;

import java.util.Collections;
import java.util.List;

/**
 * SDK error codes and helpers for error objects (server keys: error, http_status, text). Codes:
 * 1-99 general, 100s payment, 200s inquiry upload, 300s coupon reader; 11, 49 and 167 stay free
 * for the server codes ErrorMessageUtils maps.
 */
public class NcError {

    private NcError() {
    }

    public enum Error {
        USER_CANCELED(1),
        UNKNOWN(2),
        INVALID_PARAMETER(3),
        INVALID_JSON_DATA(4),
        INVALID_RESPONSE_DATA(5),
        NOT_INITIALIZED(6),
        NETWORK_ERROR(7),
        NOT_SET_SERVER_URL(8),
        INVALID_SESSION(9),
        SESSION_NOT_CREATED(10),
        NO_DATA(12),
        BROWSER_NOT_FOUND(13),
        INVALID_PERMISSION(14),
        RESOURCE_DENY(15),
        NOT_SUPPORTED_FEATURE(16),
        NOT_SUPPORTED_LOGIN_TYPE(17),
        NOT_IMPLEMENTATION_POLICY(18),
        NEED_ANOTHER_LOGIN(19),
        EMPTY_STORED_SESSIONS(20),
        MOVE_ACCOUNT_INVALID_SESSION(21),
        GAME_ACCOUNT_ID_NOT_FOUND(22),
        GAME_ACCOUNT_ID_ARE_THE_SAME(23),
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE(24),
        CONTACT_NOT_AVAILABLE(25),
        NETWORK_NO_CONNECTION(26),
        PAGE_NOT_FOUND(27),
        UNHANDLED_HTTP_STATUS_CODE(28),
        SERVICE_UNAVAILABLE(29),
        CIRCUIT_BREAKING(30),
        GATEWAY_TIMEOUT(31),
        PROFILE_IMAGE_CHECK_IMAGE_ERROR(32),
        PROFILE_IMAGE_CREATE_IMAGE_ERROR(33),
        INVALID_MERGE_STATUS(34),
        MERGE_PREREQUISITE_REQUIRED(35),
        UNMERGEABLE_ACCOUNT(36),
        NETWORK_TIMEOUT(42),

        IAB_SETUP(101),
        IAB_PURCHASE_FAIL(102),
        IAB_DEVELOPER_ERROR(103),
        IAB_ITEM_UNAVAILABLE(104),
        IAB_ITEM_ALREADY_OWNED(105),
        IAB_ITEM_NOT_OWNED(106),
        INVALID_ITEM_INFO(107),
        ITEM_TYPE_NOT_SUPPORTED(108),
        EXIST_UNFINISHED_ORDER_DATA(109),
        NOT_EXIST_INCOMPLETED_PAYMENTS(110),
        PAYMENT_STATE_PENDING(111),
        REFUND_INIT_ERROR(112),
        SUBS_PURCHASE_AT_DIFF_STORE(121),
        SUBS_PURCHASE_SAME_SUBS(122),
        SUBS_DIFF_GAME_ACCOUNT_PURCHASED_SAME_SUBS(123),
        SUBS_DIFF_GAME_ACCOUNT_PURCHASED_GROUP_SUBS(124),
        SUBS_INVALID_PURCHASE_TOKEN(125),
        SUBS_PG_NOT_OWN_PURCHASE_TOKEN(126),
        SUBS_GROUP_CONTAINS_ACCOUNT_HOLD(127),
        SUBS_PROMOTION_REFUND_ABUSED(128),
        SUBS_EXTRA_ERROR(129),

        INQUIRY_UNKNOWN(201),
        INQUIRY_EXCEED_MAX_UPLOAD(202),
        INQUIRY_INVALID_REQUEST(203),
        INQUIRY_INVALID_TOKEN(204),
        INQUIRY_INVALID_CHANNEL(205),
        INQUIRY_EXPIRED_TOKEN(206),
        INQUIRY_FILESERVER_ERROR(207),

        COUPON_NFC_READER_NOT_AVAILABLE(301),
        COUPON_NFC_READER_UNSUPPORTED_FORMAT(302),
        COUPON_NFC_READER_MAX_WAITING_TIME_EXCEEDED(303);

        private final int mErrorCode;

        Error(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        /**
         * Linear scan over all constants. An unlisted code returns UNKNOWN (2), so the original
         * number is lost; for example, getError(11) gives UNKNOWN.
         */
        public static Error getError(int errorCode) {
            for (Error error : values()) {
                if (error.mErrorCode == errorCode) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    public static class NP {
        // the access token endpoint holds no usable token of the external account: the web flow gives the code
        public static final List<Integer> NCSOCIAL_CLIENT_CODE_ERROR_LIST = Collections.singletonList(24920);
        /**
         * The list is empty, so a contains check on it is always false.
         */
        public static final List<Integer> NCPAYMENT_PURCHASE_ERROR_LIST = Collections.emptyList();
    }

    public static String getDisplayError(int errorCode, int httpStatus) {
        // A status of 0 means none was given, which is what the two-argument buildErrorJsonObject
        // stores. So only the code is shown: (9, 0) gives "9", while (7, 503) gives "7-503".
        if (httpStatus == 0) {
            return getDisplayError(errorCode);
        }
        return errorCode + "-" + httpStatus;
    }

    public static String getDisplayError(int errorCode) {
        return String.valueOf(errorCode);
    }

    public static boolean isHttpStatusError(int httpStatus) {
        // Any status from 400 up counts, including 5xx. Statuses 0, 2xx and 3xx do not.
        return httpStatus >= 400;
    }

    public static boolean isInvalidSession(int errorCode) {
        // Only these server codes count as an invalid session. Any other number returns false,
        // including 9, the code of INVALID_SESSION itself.
        switch (errorCode) {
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

    public static NcJSONObject buildErrorJsonObject(Error error, String message) {
        // Stores http_status 0, which getDisplayError reads as "no status".
        return buildErrorJsonObject(error, 0, message);
    }

    public static NcJSONObject buildErrorJsonObject(Error error, int httpStatus, String message) {
        NcJSONObject json = new NcJSONObject();
        // The keys match the server's error objects, so SDK-built errors and server errors can be
        // read the same way.
        json.put("error", error.getErrorCode());
        json.put("http_status", httpStatus);
        json.put("text", message);
        return json;
    }
}
