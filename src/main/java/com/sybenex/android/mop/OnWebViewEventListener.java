/*
 * Single-method callback; each value arrives as one plain string argument.
 */
package com.sybenex.android.mop;

/**
 * Receives the custom values that a web page sends through an ncmop:// link.
 */
public interface OnWebViewEventListener {
    void onCustomValueEvent(String customValue);
}
