/*
 * Throttles taps with one timestamp per listener; reading isSingleClick both answers the question
 * and, when the answer is true, records the click.
 */
package com.sybenex.android.mop.internal

import android.os.SystemClock

/**
 * Base of the single-click listeners: a click counts only when MIN_CLICK_INTERVAL has passed since
 * the last click that counted.
 */
abstract class BaseSingleClickListener {

    companion object {
        private const val MIN_CLICK_INTERVAL = 600L
    }

    private var lastClickTime = 0L

    val isSingleClick: Boolean
        get() {
            val now = SystemClock.elapsedRealtime()
            // With clicks at 1000 and 1400 ms, the second is refused and not recorded, so a click
            // at 1650 passes.
            if (lastClickTime != 0L && now - lastClickTime < MIN_CLICK_INTERVAL) {
                return false
            }
            lastClickTime = now
            return true
        }
}
