/*
 * Passes each intent that reaches an already running instance to one listener, after NcActivity
 * has handled it. Only the listener set last receives intents, and intents that arrive while none
 * is set are not passed on.
 */
package com.sybenex.android.mop;

import android.content.Intent;

/**
 * Single-top host (started by Utils.startNcSingleTopActivity): besides what NcActivity does, it
 * passes the intents that reach it again (custom-tab redirects to ncmop<package>://, NFC tags) to
 * the listener its fragment set.
 */
public class NcSingleTopActivity extends NcActivity {

    public interface OnNewIntentEventListener {
        void onNewIntent(Intent intent);
    }

    private OnNewIntentEventListener mOnNewIntentEventListener;

    public void setOnNewIntentEventListener(OnNewIntentEventListener listener) {
        mOnNewIntentEventListener = listener;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mOnNewIntentEventListener != null) {
            mOnNewIntentEventListener.onNewIntent(intent);
        }
    }
}
