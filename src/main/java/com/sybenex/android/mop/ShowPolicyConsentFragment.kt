/*
 * Shows a full-screen, non-cancelable dialog that asks the user to consent or decline, with a link
 * that opens the policy URL in a web view. The policy type and URL travel in the arguments bundle
 * from newInstance and are read when the dialog is created. On a configuration change the view is
 * rebuilt after the language and resources are refreshed. Either button stores the choice in
 * NcPreference and fires POLICY_CONSENT_CALLBACK with 1 or 0. The answered flag makes onDestroy
 * report USER_CANCELED only when no button was pressed.
 */
package com.sybenex.android.mop

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.View
import androidx.core.os.bundleOf
import com.sybenex.android.mop.internal.InternalCallbackHelper
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.NcResultBuilder
import com.sybenex.android.mop.utils.ResourceUtils

class ShowPolicyConsentFragment : BaseNcDialogFragment() {

    private val TAG = "ShowPolicyConsentFragment"
    /**
     * Set only by clickBtn; it stops onDestroy from sending a second, cancel callback after a
     * button has answered.
     */
    private var answered = false
    
    /**
     * Both are assigned in onCreateDialog before getSettingView runs, and the click listener reads
     * policyUrl from there.
     */
    private lateinit var policyType: NcPolicyType
    private lateinit var policyUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The language and resources are set before the view is inflated, so the layout and strings
     * resolve in the current language.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val languageCodeInternal = NcPlatformSdk.getLanguageCodeInternal()
        AuthManagerNew.setLanguageCodeInternal(languageCodeInternal)
        ResourceUtils.setResource(mContext)
        // Back presses and outside taps cannot close the dialog, so it ends only through a button
        // or through destruction.
        setCancelable(false)

        // A missing or wrongly typed argument falls back to UNKNOWN, and a missing URL falls back
        // to an empty string.
        policyType = (arguments?.getSerializable(KEY_TYPE) as? NcPolicyType) ?: NcPolicyType.UNKNOWN
        policyUrl = arguments?.getString(KEY_URL) ?: ""
        dialog.setContentView(getSettingView())
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the current language code before the resources are reloaded and the whole
        // content view is replaced.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)
        // When the dialog has not been created, the safe call skips the replacement.
        dialog?.setContentView(getSettingView())
    }

    private fun getSettingView(): View {
        val rootView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_show_policy_consent", null)

        // LinearLayout
        val layout = rootView.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_policy_consent"))
            .apply {
                applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN)
            }

        // TextView
        layout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_policy_consent_title"))
            ?.apply {
                applyTextType(NcTextView.TextType.TITLE)
            }
        layout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_policy_consent_subtitle"))
            ?.apply {
                applyTextType(NcTextView.TextType.TITLE)
            }
        layout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_policy_consent_description"))
            ?.apply {
                applyTextType(NcTextView.TextType.CONTENT)
            }
        layout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_policy_consent_see_details"))
            ?.apply {
                applyTextType(NcTextView.TextType.POINT)

                val actionName = ResourceUtils.getString(mContext, "ncmop_policy_consent_see_details")
                val builder = SpannableStringBuilder()
                val content = UnderlineSpan()

                // Underline the whole "see details" label
                val start = builder.length
                builder.append(actionName)
                // The builder is empty, so start is 0 and the span covers the label from 0 to its
                // length. The flag has no later effect because the text is frozen into a
                // SpannedString.
                builder.setSpan(content, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                text = SpannedString(builder)

                setOnClickListener {
                    // The cast requires the fragment's context to be an Activity.
                    NcPlatformSdk.openWebView(mContext as Activity, policyUrl, false, false, null, null)
                }
            }

        // Button
        layout.findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_not_consent"))
            ?.apply {
                applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
                setOnClickListener {
                    // clickBtn runs before dismiss, so answered is already true by the time
                    // onDestroy runs.
                    clickBtn(0)
                    dismiss()
                }
            }
        layout.findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_consent"))
            ?.apply {
                applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL)
                setOnClickListener {
                    clickBtn(1)
                    dismiss()
                }
            }

        return rootView
    }

    private fun clickBtn(status: Int) {
        // Only 1 maps to YES; any other status, here 0, maps to NO.
        val value = if (status == 1) NcPolicyConsentValue.YES else NcPolicyConsentValue.NO
        NcPreference.putGdprConsentMode(value.status)
        answered = true
        // The callback gets success set to true and the raw status, 1 for consent and 0 for
        // refusal, not the stored preference value.
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.POLICY_CONSENT_CALLBACK, true, status)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Gone without a button (e.g. the activity destroyed): the caller gets USER_CANCELED and the
        // busy lock is released. After a button this sends nothing.
        if (answered) return
        // The cancel path sends USER_CANCELED's error code along with an error result tagged with
        // the NcPolicy_ShowConsent domain.
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.POLICY_CONSENT_CALLBACK, false,
            NcError.Error.USER_CANCELED.errorCode, NcResultBuilder.buildError(NcDomain.NcPolicy_ShowConsent.code, NcError.Error.USER_CANCELED))
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_URL = "url"

        /**
         * Create the fragment through this factory. A fragment built directly has no bundle and
         * shows with the UNKNOWN type and an empty URL.
         */
        fun newInstance(type: NcPolicyType, url: String): ShowPolicyConsentFragment = ShowPolicyConsentFragment().apply {
            arguments = bundleOf(
                KEY_TYPE to type,
                KEY_URL to url
            )
        }
    }
}
