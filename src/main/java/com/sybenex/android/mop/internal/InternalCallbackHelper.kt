/*
 * Holds one InternalCallback per CallbackId in a map keyed by the enum ordinal, so code that
 * starts a flow can register a callback and code that ends it can fire that callback by id.
 * Registering the same id again replaces the earlier callback. Ids marked isPermanent keep their
 * callback across executions, while all the others are removed on their first lookup, so
 * executeCallback or executeUserCanceled reaches them at most once per registration.
 */
package com.sybenex.android.mop.internal

import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.utils.LogUtils
import java.util.LinkedHashMap
import kotlin.jvm.JvmStatic

object InternalCallbackHelper {
    private const val TAG: String = "InternalCallbackHelper"
    private val callbacks: MutableMap<Int, InternalCallback> = LinkedHashMap()

    enum class CallbackId(val isPermanent: Boolean = false) {
        PLAYNC_LOGIN,
        PLAYNC_LOGIN_FINISH,
        GOOGLE_LOGIN,
        GOOGLE_LOGIN_FINISH,
        GOOGLE_GET_TOKEN,
        GOOGLE_GET_TOKEN_FINISH,
        GOOGLE_LOGOUT,
        GOOGLE_PLAY_GAME_LOGIN_CHECK,
        GOOGLE_PLAY_GAME_GET_TOKEN,
        GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS,
        GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT,
        GOOGLE_PLAY_GAME_INCREASE_STEP,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
        GOOGLE_PLAY_GAME_SUBMIT_SCORE,
        BEANFUN_LOGIN,
        BEANFUN_LOGIN_FINISH,
        BEANFUN_LOGOUT,
        BEANFUN_CHECK_ACCESS_TOKEN,
        MODULE_GOOGLE_AUTH(true),
        MODULE_GOOGLE_RANK(true),
        MODULE_TWITTER_AUTH(true),
        MODULE_BEANFUN_AUTH(true),
        MODULE_LINE_AUTH(true),
        MODULE_APPLE_AUTH(true),
        WEB_LOGIN,
        WEB_LOGIN_FINISH,
        WEB_CLIENT_CODE,
        SIGN_UP,
        REQUEST_PERMISSIONS,
        ONE_STORE_PURCHASE_V2,
        SAMSUNG_PURCHASE,
        GOOGLE_PURCHASE,
        OPEN_WEB_VIEW,
        GET_DEVICE_RESOURCE,
        COUPON_SHOW_NFC_READER_FOR_CONSUMPTION,
        MULTINATIONAL_COUNTRY_SELECTION,
        GOOGLE_DELIVER_YOUTUBE_REWARD(true),
        GOOGLE_DELIVER_YOUTUBE_REWARD_RESULT(true),
        POLICY_CONSENT_CALLBACK,
        SHARE_CONTENT,
        SHOW_REWARD_AD
    }

    @JvmStatic
    fun registerCallback(callbackId: CallbackId, callback: InternalCallback?) {
        // A null callback is ignored and leaves any existing registration for that id in place.
        if (callback != null) {
            callbacks[callbackId.ordinal] = callback
        }
    }

    @JvmStatic
    fun unregisterCallback(callbackId: CallbackId) {
        callbacks.remove(callbackId.ordinal)
    }

    @JvmStatic
    fun executeCallback(callbackId: CallbackId, vararg data: Any?): Any? {
        // Returns the callback's result, or null when no callback is registered for the id.
        return getCallback(callbackId)?.callback(*data)
    }

    @JvmStatic
    fun executeUserCanceled(callbackId: CallbackId): Any? {
        // Looking up by id consumes a non-permanent callback, so a later executeCallback for the
        // same id finds nothing.
        return getCallback(callbackId)?.let {
            LogUtils.d(TAG, "User Canceled($callbackId)")
            return executeUserCanceled(it)
        }
    }

    @JvmStatic
    fun executeUserCanceled(callback: InternalCallback?): Any? {
        // The arguments are false, the USER_CANCELED error code, then a message, and a null
        // callback returns null.
        return callback?.callback(
            false,
            NcError.Error.USER_CANCELED.errorCode,
            "NcActivity onDestroy Called(${NcError.Error.USER_CANCELED})"
        )
    }

    // Permanent callbacks stay registered; all others are consumed on lookup
    @JvmStatic
    fun getCallback(callbackId: CallbackId): InternalCallback? {
        return if (callbackId.isPermanent) {
            callbacks[callbackId.ordinal]
        } else {
            callbacks.remove(callbackId.ordinal)
        }
    }
}
