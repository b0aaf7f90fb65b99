/*
 * Groups three named Int error codes as compile-time constants, which are inlined wherever they
 * are referenced.
 */
package com.sybenex.android.mop.ui.auth

object ShowPinCodeForAccountMergingConstants {
    const val INVALID_TWO_CHANNEL_AUTH_STEP: Int = 75714
    const val INVALID_TWO_CHANNEL_AUTH_SESSION: Int = 75705
    const val INCORRECT_PIN_CODE_ERROR: Int = 75718
}
