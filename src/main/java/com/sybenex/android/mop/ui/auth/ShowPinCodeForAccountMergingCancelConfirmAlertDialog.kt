/*
 * Shows a full-window confirm dialog with the ncmop_account_merge_cancel_description message,
 * built from a layout and views looked up by resource name at runtime. setupUi inflates the
 * layout, then styles the panel, the message and two buttons, and wires their clicks. Last, it
 * sets the inflated view as content. Cancel only dismisses; OK dismisses and then runs the
 * callback passed in. The companion build just forwards its arguments to the constructor.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Activity
import android.content.Context
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import com.sybenex.android.mop.BaseNcDialog
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcButton.ButtonType
import com.sybenex.android.mop.internal.view.NcButton.RadiusType
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcLinearLayout.LinearLayoutType
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.internal.view.NcTextView.TextType
import com.sybenex.android.mop.utils.ResourceUtils
import com.sybenex.android.mop.utils.ResourceUtils.getIdResId

class ShowPinCodeForAccountMergingCancelConfirmAlertDialog(
    val activity: Activity,
    context: Context,
    private val onConfirmBtnClickListener: () -> Unit
) : BaseNcDialog(context) {

    companion object {
        fun build(
            activity: Activity,
            context: Context,
            onConfirmBtnClickListener: () -> Unit
        ): ShowPinCodeForAccountMergingCancelConfirmAlertDialog {
            return ShowPinCodeForAccountMergingCancelConfirmAlertDialog(
                activity,
                context,
                onConfirmBtnClickListener
            )
        }

    }

    init {
        // Stretches the dialog window to match its parent in both directions; if window is null,
        // the safe call skips this and the default size stays.
        window?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun setupUi() {
        // The layout and every view ID are resolved from name strings, so a renamed resource is
        // not caught at compile time.
        val view = ResourceUtils.getLayoutInflater(context, "ncmop_view_confirm_alert_dialog", null)
        // Each lookup uses a safe call, so a missing root or child view silently skips only that
        // step's styling and click wiring.
        view
            .findViewById<LinearLayout>(getIdResId(context, "ll_confirm_alert_dialog_root"))
            ?.let {
                (it.findViewById<NcLinearLayout>(
                    getIdResId(
                        it.context,
                        "ll_confirm_alert_dialog_bg"
                    )
                )
                    )?.applyLinearLayoutType(LinearLayoutType.POPUP)
                (it.findViewById<NcTextView>(
                    getIdResId(
                        it.context,
                        "tv_confirm_alert_dialog_contents"
                    )
                ))
                    ?.apply {
                        applyTextType(TextType.CONTENT)
                        text = ResourceUtils.getString(
                            context,
                            "ncmop_account_merge_cancel_description"
                        )
                    }
                (it.findViewById<NcButton>(
                    getIdResId(
                        it.context,
                        "btn_confirm_alert_dialog_cancel"
                    )
                ))
                    ?.apply {
                        applyButtonType(ButtonType.CANCEL, RadiusType.FULL)
                        setOnClickListener {
                            dismiss()
                        }
                    }
                (it.findViewById<NcButton>(
                    getIdResId(
                        it.context,
                        "btn_confirm_alert_dialog_ok"
                    )
                ))
                    ?.apply {
                        applyButtonType(ButtonType.CONFIRM, RadiusType.FULL)
                        setOnClickListener {
                            // Dismisses before invoking the callback, so the dialog is already
                            // closing when the caller's action runs.
                            dismiss()
                            onConfirmBtnClickListener()
                        }
                    }
            }

        // Runs even when the root lookup failed, so the inflated view is still shown, just without
        // styling or click handlers.
        setContentView(view)
    }
}
