/*
 * Untyped callback, so the caller and callee must agree on the order and types of the arguments.
 */
package com.sybenex.android.mop.internal;

/**
 * Callback between SDK parts, registered through InternalCallbackHelper.
 */
public interface InternalCallback {
    Object callback(Object... objects);
}
