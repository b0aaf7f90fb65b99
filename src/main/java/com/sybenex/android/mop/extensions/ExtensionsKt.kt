/*
 * Thin logging helpers that forward to LogUtils at debug, warning and error level; the overloads
 * without a tag use the receiver's runtime simple class name as the tag, and the error variants
 * pass the throwable only when one is given.
 */
package com.sybenex.android.mop.extensions

import com.sybenex.android.mop.utils.LogUtils

inline fun Any.logd(msg: String) {
    LogUtils.d(javaClass.simpleName, msg)
}

inline fun Any.logd(tag: String, msg: String) {
    LogUtils.d(tag, msg)
}

inline fun Any.logw(tag: String, msg: String) {
    LogUtils.w(tag, msg)
}

inline fun Any.loge(msg: String, throwable: Throwable? = null) {
    if (throwable != null) {
        LogUtils.e(javaClass.simpleName, msg, throwable)
    } else {
        LogUtils.e(javaClass.simpleName, msg)
    }
}

inline fun Any.loge(tag: String, msg: String, throwable: Throwable? = null) {
    if (throwable != null) {
        LogUtils.e(tag, msg, throwable)
    } else {
        LogUtils.e(tag, msg)
    }
}
