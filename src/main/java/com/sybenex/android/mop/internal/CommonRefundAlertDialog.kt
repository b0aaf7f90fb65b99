/*
 * Refund alert dialog with two layouts: a rebilling question answered with No or Yes, and a market
 * warning with a single confirm button. setupUi inflates the view, styles the buttons and wires
 * their clicks. It must run before setDisplayType, which changes visibility and styling on those
 * same views. After the dialog is dismissed, getResult gives USER_YES only when Yes was pressed
 * while No was visible, and USER_NO otherwise.
 */
package com.sybenex.android.mop.internal

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.sybenex.android.mop.BaseNcDialog
import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.utils.ResourceUtils

class CommonRefundAlertDialog(context: Context) : BaseNcDialog(context), View.OnClickListener {

    companion object {
        const val USER_YES = 0
        const val USER_NO = 1

        const val DISPLAY_TYPE_REBILLING = 1
        const val DISPLAY_TYPE_MARKET_WARNING = 2

        fun build(context: Context): CommonRefundAlertDialog =
            CommonRefundAlertDialog(context)
    }

    /**
     * Starts as USER_NO, so a dismissal that does not come from a button press reads as No.
     */
    private var mResult = USER_NO
    private var displayType = DISPLAY_TYPE_REBILLING
    private lateinit var mButtonNo: NcButton
    private lateinit var mButtonYes: NcButton
    private lateinit var mViewType1: TextView
    private lateinit var mViewType2: LinearLayout

    /**
     * Resets the result each time the UI is set up.
     */
    private fun init() {
        mResult = USER_NO
    }

    /**
     * Requires setupUi to have assigned the lateinit views; any value other than the two
     * display-type constants is stored but changes no views.
     */
    fun setDisplayType(mode: Int) {
        displayType = mode
        if (displayType == DISPLAY_TYPE_REBILLING) {
            mButtonNo.visibility = View.VISIBLE
            mButtonYes.setText(ResourceUtils.getString(mContext, "ncmop_common_yes"))
            mViewType1.visibility = View.VISIBLE
            mViewType2.visibility = View.GONE
        } else if (displayType == DISPLAY_TYPE_MARKET_WARNING) {
            mButtonNo.visibility = View.GONE
            mButtonYes.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"))
            // Keeps the existing height but makes the Yes button fill the width with zero weight,
            // since the No button beside it is gone; its corners are then rounded along the whole
            // bottom.
            val height = mButtonYes.layoutParams.height
            val layoutParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            layoutParam.weight = 0F
            mButtonYes.layoutParams = layoutParam
            mButtonYes.applyButtonType(
                NcButton.ButtonType.CONFIRM,
                NcButton.RadiusType.BOTTOM
            )
            mViewType1.visibility = View.GONE
            mViewType2.visibility = View.VISIBLE
        }
    }

    override fun setupUi() {
        init()
        val contentView: View = ResourceUtils.getLayoutInflater(
            mContext,
            "ncmop_view_refund_alert", null
        )
        val scrollView =
            contentView.findViewById<ScrollView>(ResourceUtils.getIdResId(mContext, "scroll_view_refund_alert"))
        NcStyle.Utils.applyScrollBarStyle(mContext, scrollView)
        mButtonNo = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_alert_no"))
        mButtonYes = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_alert_yes"))
        mButtonNo.applyButtonType(
            NcButton.ButtonType.CANCEL,
            NcButton.RadiusType.BOTTOM_LEFT
        )
        mButtonYes.applyButtonType(
            NcButton.ButtonType.CONFIRM,
            NcButton.RadiusType.BOTTOM_RIGHT
        )
        mViewType1 = contentView.findViewById(ResourceUtils.getIdResId(mContext, "text_purchase_question"))
        mViewType2 = contentView.findViewById(ResourceUtils.getIdResId(mContext, "layout_refund_alert_type_2"))
        mButtonNo.setOnClickListener(this)
        mButtonYes.setOnClickListener(this)
        setContentView(contentView)
    }

    override fun onClick(view: View?) {
        mResult = USER_NO
        // A GONE No button marks the market-warning mode, where pressing the single confirm button
        // still yields USER_NO.
        if (mButtonNo.visibility != View.GONE) {
            if (view == mButtonYes) {
                mResult = USER_YES
            }
        }
        dismiss()
    }

    fun getResult(): Int {
        return mResult
    }
}
