/*
 * Turns a numeric error code and HTTP status into a localized message to show the user.
 * getAuthText first asks getCommonError for the connection, maintenance, authorization and proxy
 * texts. Only when that result is null or empty does it match the code against login-specific
 * cases, ending in a generic login-failure branch, so every code reaches some resource lookup.
 * Each text is fetched by resource name through ResourceUtils, using the application context from
 * NcPlatformSdk, and nearly every lookup passes NcError.getDisplayError(errorCode, httpStatus) as
 * a format argument. The object holds no state, so each call depends only on its arguments and the
 * SDK context.
 */
package com.sybenex.android.mop.utils

import android.text.TextUtils
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk
import kotlin.jvm.JvmStatic

object ErrorMessageUtils {
    @JvmStatic
    fun getAuthText(errorCode: Int, httpStatus: Int): String? {
        // Common errors take priority: code 42, for example, resolves to the timeout text here and
        // never reaches the login branches below.
        var errorMessage = getCommonError(errorCode, httpStatus)

        // TextUtils.isEmpty treats both null and "" as empty, so an empty string from a common
        // lookup also falls through to the login mapping.
        if (TextUtils.isEmpty(errorMessage)) {
            // Only errorCode selects the branch; httpStatus never changes which text is chosen and
            // only feeds the display-error argument.
            if (errorCode == 3002) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_account_not_found",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 11) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_invalid_password",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3719) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_banned",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3720) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_game_banned",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3713 || errorCode == 3799) {
                // Two distinct codes, 3713 and 3799, share the same permission-denied text.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_accs_permission_denied",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3717) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_limited_age",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 8802) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_member_under_age_14",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3718) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_need_game_agreement",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3716) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_double_login",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3721) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_not_allowed_ip",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3790) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_app_not_allowed_ip",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3320) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_need_email_validated",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3765) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_tentative_user",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3766) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_dormant_user",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3764) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_user_of_withdrawal",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3010) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_key_not_found",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3349) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_home_dc_login_required",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3746) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_accs_permission_banned",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 20502) {
                // The two console-profile codes are adjacent numbers, 20502 and 20503, but map to
                // different texts.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_login_fail_xbox_profile_not_found",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 20503) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_login_fail_xbox_age_info_not_found",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 7620) {
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_login_fail_nintendo_association_not_found",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == 3018 || errorCode == 3101 || errorCode == 3102 || errorCode == 3100) {
                // These four codes share one text and, unlike the other branches, pass no
                // display-error argument, so the resulting message carries no code or status.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_simple_login_error_0"
                )
            } else if (errorCode == NcError.Error.NOT_SUPPORTED_LOGIN_TYPE.errorCode) {
                // This branch uses the same resource name as the one above but supplies the
                // display-error argument, so its message can include the code.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_simple_login_error_0",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else if (errorCode == NcError.Error.BROWSER_NOT_FOUND.errorCode) {
                // The last two cases compare against codes held by NcError.Error constants rather
                // than literals, so their numeric values come from that enum.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_login_browser_not_found_error",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            } else {
                // Fallback for any code not matched above, for example 9999, which gets the
                // generic login-failure text with its display error.
                errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_sa_login_fail_desc",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
            }
        }

        // Returns the common text when that was non-empty; otherwise it returns the result of the
        // login chain, which overwrote the variable.
        return errorMessage
    }

    // Returns null when the code is not one of the shared (non-auth) errors.
    private fun getCommonError(errorCode: Int, httpStatus: Int): String? {
        // Stays null unless a branch below assigns it, and getAuthText relies on that null to
        // decide whether to try its own mapping.
        var errorMessage: String? = null

        // Codes 167 and 49 are tested before the when; because the values are distinct, the order
        // of these checks does not change the outcome.
        if (errorCode == 167) {
            errorMessage = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_system_is_under_maintenance",
                NcError.getDisplayError(errorCode, httpStatus)
            )
        } else if (errorCode != 49) {
            when (errorCode) {
                42 -> errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_Failed_to_connection_timed_out",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
                26 -> errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_Failed_to_connect_to_the_server",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
                7 -> errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(), "ncmop_server_disconnected",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
                // Code 1 maps to the user-cancelled text, so getAuthText shows that message rather
                // than the generic login-failure fallback.
                1 -> errorMessage = ResourceUtils.getString(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_user_cancelled",
                    NcError.getDisplayError(errorCode, httpStatus)
                )
                else -> when (NcError.Error.getError(errorCode)) {
                    // Codes other than 42, 26, 7 and 1 are converted to an NcError.Error constant;
                    // the three unavailable, circuit-breaking and timeout constants share one
                    // proxy text, and any other constant leaves the result null.
                    NcError.Error.SERVICE_UNAVAILABLE, NcError.Error.CIRCUIT_BREAKING, NcError.Error.GATEWAY_TIMEOUT -> errorMessage =
                        ResourceUtils.getString(
                            NcPlatformSdk.getApplicationContext(),
                            "ncmop_envoy_proxy_error_0",
                            NcError.getDisplayError(errorCode, httpStatus)
                        )
                    else -> {
                    }
                }
            }
        } else {
            // Only code 49 reaches this branch.
            errorMessage = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_you_have_no_authorization",
                NcError.getDisplayError(errorCode, httpStatus)
            )
        }

        // Null here means the code is not a shared error, and the caller falls back to its own
        // mapping.
        return errorMessage
    }
}
