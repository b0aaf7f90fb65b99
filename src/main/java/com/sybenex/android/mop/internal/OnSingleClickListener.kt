/*
 * Applies the same guard to plain View clicks: onClick forwards to onSingleClick only when
 * isSingleClick is true.
 */
package com.sybenex.android.mop.internal

import android.view.View
import com.sybenex.android.mop.utils.LogUtils

abstract class OnSingleClickListener : BaseSingleClickListener(), View.OnClickListener {

    companion object {
        private const val TAG = "OnSingleClickListener"
    }

    abstract fun onSingleClick(v: View?)

    override fun onClick(v: View) {
        if (isSingleClick) {
            LogUtils.i(TAG, "onSingleClick!")
            onSingleClick(v)
        }
    }
}
