/*
 * Shows a full-screen guide that walks through four account-merging steps, with one button that
 * closes it. onCreateDialog sets the language code and the resource context, then builds the
 * content through getSettingView. getSettingView inflates a layout looked up by name and styles
 * its views by role: the container as full screen, each step as a box, titles and step bodies with
 * their text types, and the button as a fully rounded cancel button. The fragment keeps no state
 * of its own beyond what it inherits.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Dialog
import android.os.Bundle
import android.view.View

import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.BaseNcDialogFragment
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils

class ShowPinCodeForAccountMergingGuideDialogFragment : BaseNcDialogFragment() {
    companion object {
        const val DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING_GUIDE =
            "dialog_fragment_show_pin_code_for_account_merging_guide"

        /**
         * Takes no arguments, so the instance carries no Bundle and everything shown comes from
         * the layout.
         */
        fun newInstance() = ShowPinCodeForAccountMergingGuideDialogFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Language code and resources are set here, before setContentView, so the lookups by name
        // in getSettingView run after both calls.
        AuthManagerNew.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)

        dialog.setContentView(getSettingView())

        return dialog
    }

    private fun getSettingView(): View {
        // Inflates by layout name rather than by a generated id, and the same name-to-id lookup
        // through ResourceUtils is used for every view below.
        val view = ResourceUtils.getLayoutInflater(
            mContext,
            "ncmop_view_show_pin_code_for_account_merging_guide",
            null
        )

        // Every lookup below is a safe call, so a missing id leaves that view unstyled rather than
        // failing. If this container is missing, nothing is styled and the button gets no click
        // handler. Inside apply, the lookups search only this container's descendants.
        view.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_account_merging_guide"))?.apply {
            applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN)

            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }

            // Steps 1 to 4 repeat one pattern: the step layout as a box, its title as TITLE text
            // and its body as CONTENT text.
            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_step_1"))?.run {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_1_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_1_contents"))?.run {
                applyTextType(NcTextView.TextType.CONTENT)
            }

            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_step_2"))?.run {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_2_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_2_contents"))?.run {
                applyTextType(NcTextView.TextType.CONTENT)
            }

            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_step_3"))?.run {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_3_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_3_contents"))?.run {
                applyTextType(NcTextView.TextType.CONTENT)
            }

            findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_step_4"))?.run {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_4_title"))?.run {
                applyTextType(NcTextView.TextType.TITLE)
            }
            findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_step_4_contents"))?.run {
                applyTextType(NcTextView.TextType.CONTENT)
            }

            findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_prev"))?.run {
                applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
                // Pressing it only closes this dialog; no event is reported to any caller.
                setOnClickListener {
                    dismiss()
                }
            }
        }

        return view
    }
}
