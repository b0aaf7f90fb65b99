/*
 * Refund restriction notice with a single confirm button: setupUi inflates the layout, styles the
 * button as a confirm rounded along the bottom, and dismisses the dialog when it is clicked.
 * Unlike the alert dialog, it records no result.
 */
package com.sybenex.android.mop.internal

import android.content.Context
import android.view.View

import com.sybenex.android.mop.BaseNcDialog
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.utils.ResourceUtils

class CommonRefundRestrictionDialog(context: Context) : BaseNcDialog(context) {

    companion object {
        fun build(context: Context): CommonRefundRestrictionDialog =
            CommonRefundRestrictionDialog(context)
    }

    private fun init() {}

    override fun setupUi() {
        init()
        val contentView: View = ResourceUtils.getLayoutInflater(
            mContext,
            "ncmop_view_refund_restriction", null
        )
        val buttonConfirm =
            contentView.findViewById<NcButton>(ResourceUtils.getIdResId(
                mContext,
                "btn_refund_restriction"
            ))
        buttonConfirm.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM)
        // Confirm only dismisses the dialog; no choice is stored.
        buttonConfirm.setOnClickListener(View.OnClickListener { dismiss() })
        setContentView(contentView)
    }
}
