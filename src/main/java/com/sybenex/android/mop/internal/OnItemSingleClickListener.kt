/*
 * Passes AdapterView item clicks on only when the inherited isSingleClick check is true; otherwise
 * the click is dropped. Subclasses implement onItemSingleClick instead of onItemClick.
 */
package com.sybenex.android.mop.internal

import android.view.View
import android.widget.AdapterView
import com.sybenex.android.mop.utils.LogUtils

/**
 * 외부에서 사용하는 AdapterView.OnItemClickListener 이 외의 클릭 리스너는 표준 클릭 리스너를 사용해 주세요.
 */
abstract class OnItemSingleClickListener : BaseSingleClickListener(), AdapterView.OnItemClickListener {

    companion object {
        private const val TAG = "OnItemSingleClickListener"
    }

    abstract fun onItemSingleClick(parent: AdapterView<*>?, v: View?, position: Int, l: Long)

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        if (isSingleClick) {
            LogUtils.i(TAG, "onSingleClick!")
            onItemSingleClick(parent, view, position, l)
        }
    }
}
