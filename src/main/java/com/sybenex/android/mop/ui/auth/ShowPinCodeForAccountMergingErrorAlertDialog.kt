/*
 * Full-screen error popup with a title, contents and a confirm button; pressing confirm runs the
 * optional confirmBtnClickListener and then dismisses. setupUi inflates the layout by resource
 * name, styles the views it finds and sets the view as content even when they are missing. build
 * passes no listener, so a listener can only be supplied through the constructor.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Activity
import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import com.sybenex.android.mop.BaseNcDialog
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils

class ShowPinCodeForAccountMergingErrorAlertDialog(
    val activity: Activity,
    context: Context,
    private var confirmBtnClickListener: (() -> Unit)? = null
) : BaseNcDialog(context) {

    init {
        // Makes the dialog window fill the screen in both width and height.
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    companion object {
        /**
         * Creates the dialog with no listener, so confirm then only dismisses it.
         */
        fun build(
            activity: Activity,
            context: Context
        ): ShowPinCodeForAccountMergingErrorAlertDialog {
            return ShowPinCodeForAccountMergingErrorAlertDialog(activity, context)
        }
    }

    override fun setupUi() {
        val view = ResourceUtils.getLayoutInflater(context, "ncmop_view_show_pin_code_for_account_merging_error_dialog", null)

        // If the root is not found, nothing is styled and no click handler is attached, but the
        // inflated view is still shown.
        view.findViewById<LinearLayout>(ResourceUtils.getIdResId(context, "ll_show_pin_code_error_dialog_root"))?.let {
            // Child ids are resolved against the root view's own context.
            it.context.let { context ->
                it.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "ll_show_pin_code_error_dialog_bg"))
                    ?.apply { applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP) }
                it.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "tv_show_pin_code_error_dialog_title"))
                    ?.apply { applyTextType(NcTextView.TextType.TITLE) }
                it.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "tv_show_pin_code_error_dialog_contents"))
                    ?.apply { applyTextType(NcTextView.TextType.CONTENT) }
                it.findViewById<NcButton>(ResourceUtils.getIdResId(context, "btn_show_pin_code_error_dialog_confirm"))
                    ?.apply {
                        applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL)
                        setOnClickListener {
                            // The callback runs before dismiss, so it sees the dialog still
                            // showing.
                            confirmBtnClickListener?.invoke()
                            dismiss()
                        }
                    }
            }
        }

        setContentView(view)
    }
}
