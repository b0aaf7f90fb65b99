/*
 * This dialog collects an eight-character PIN, one character per box, and reports the result
 * through a single event callback. getSettingView inflates the layout by resource name, styles the
 * views and wires up confirm, cancel and the guide link. setEtInput then chains the boxes so that
 * typing moves focus forward and clearing a box moves it back. Every text change rechecks whether
 * all boxes are filled and enables Confirm to match. Cancel or Back marks the close as intended.
 * When the fragment is destroyed without that flag, onDestroy reopens
 * ShowPinCodeForAccountMergingActivity.
 */
package com.sybenex.android.mop.ui.auth

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import com.sybenex.android.mop.AuthManagerNew
import com.sybenex.android.mop.BaseNcDialogFragment
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcEditText
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils

internal class ShowPinCodeInputForAccountMergingDialogFragment : BaseNcDialogFragment() {
    companion object {
        const val DIALOG_FRAGMENT_SHOW_PIN_CODE_INPUT_FOR_ACCOUNT_MERGING = "dialog_fragment_show_pin_code_input_for_account_merging"

        fun newInstance() = ShowPinCodeInputForAccountMergingDialogFragment()

        /**
         * param holds the PIN for a confirm event and an empty string for a cancel event.
         */
        sealed class ShowPinCodeInputForAccountMergingEvent(val param: Any) {
            class PinCodeInputConfirmClicked(val pinCode: String) : ShowPinCodeInputForAccountMergingEvent(pinCode)
            class CancelBtnClicked() : ShowPinCodeInputForAccountMergingEvent("")
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var rootLayout: NcLinearLayout
    private lateinit var etInputs: List<NcEditText>
    private lateinit var btnConfirm: NcButton
    /**
     * onDestroy reads this flag to decide whether to reopen the activity, then resets it to false
     * for the next showing.
     */
    private var isIntendedFinished = false
    /**
     * The guide dialog is created on first use, reused on later clicks and dismissed in onDestroy.
     */
    private var showPinCodeForAccountMergingGuideDialogFragment: ShowPinCodeForAccountMergingGuideDialogFragment? = null

    /**
     * While this is null, events are dropped, because every call site invokes it through ?.
     */
    private var onEventHandler: ((ShowPinCodeInputForAccountMergingEvent) -> Unit)? = null

    fun setOnEventHandler(handler: (ShowPinCodeInputForAccountMergingEvent) -> Unit) {
        this.onEventHandler = handler
    }

    /**
     * Lets the host mark a dismissal it triggers itself, so onDestroy does not reopen the
     * activity.
     */
    fun setIsIntendedFinished(isIntendedFinished: Boolean) {
        this.isIntendedFinished = isIntendedFinished
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Language and resources are set before getSettingView, because every view and layout is
        // looked up by name through ResourceUtils.
        AuthManagerNew.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal())
        ResourceUtils.setResource(mContext)
        dialog.setContentView(
            getSettingView()
        )
        // Back is handled like Cancel: it flags an intended finish, emits CancelBtnClicked and
        // dismisses. Returning false leaves the key event unconsumed.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                isIntendedFinished = true
                onEventHandler?.invoke(ShowPinCodeInputForAccountMergingEvent.CancelBtnClicked())
                dismiss()
            }
            false
        }
        return dialog
    }

    /**
     * Joins the boxes in order, so boxes holding 1 through 8 give "12345678". Empty boxes add
     * nothing, so the result can be shorter than eight characters.
     */
    private fun getPinCodeStr(): String = etInputs.fold("") { acc, editText -> acc + editText.text }

    private fun getSettingView(): View {
        val view = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_show_pin_code_input_for_account_merging", null)
        rootLayout = view.findViewById(ResourceUtils.getIdResId(mContext, "ll_show_pin_code_input_root")) as NcLinearLayout
        rootLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN)
        rootLayout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_title"))?.let {
            it.applyTextType(NcTextView.TextType.TITLE)
        }

        rootLayout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_guide1"))?.let {
            it.applyTextType(NcTextView.TextType.TITLE)
        }

        // Confirm starts disabled until every box is filled. The lookup has no ?., so btn_confirm
        // must exist in the layout. A click shows progress and disables Confirm before emitting
        // the PIN, which blocks a second submission.
        rootLayout.findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_confirm")).let {
            it.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL)
            it.isEnabled = false
            it.setOnClickListener {
                val pinCode = getPinCodeStr()
                setProgressStatus(true)
                onEventHandler?.invoke(ShowPinCodeInputForAccountMergingEvent.PinCodeInputConfirmClicked(pinCode))
            }
            btnConfirm = it
        }

        rootLayout.findViewById<NcButton>(ResourceUtils.getIdResId(mContext, "btn_cancel"))?.let {
            it.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
            it.setOnClickListener {
                isIntendedFinished = true
                onEventHandler?.invoke(ShowPinCodeInputForAccountMergingEvent.CancelBtnClicked())
                dismiss()
            }
        }

        // isAdded stops the same guide instance from being added twice. executePendingTransactions
        // makes isAdded true at once, so a quick second tap returns early.
        rootLayout.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_connect_guide"))?.let {
            it.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.TRANSPARENT_WITH_RADIUS_LINE)
            it.setOnClickListener {
                showPinCodeForAccountMergingGuideDialogFragment
                    ?: let {
                        showPinCodeForAccountMergingGuideDialogFragment = ShowPinCodeForAccountMergingGuideDialogFragment.newInstance()
                    }
                if (showPinCodeForAccountMergingGuideDialogFragment!!.isAdded) return@setOnClickListener
                activity.fragmentManager.beginTransaction()
                    .add(
                        showPinCodeForAccountMergingGuideDialogFragment!!,
                        ShowPinCodeForAccountMergingGuideDialogFragment.DIALOG_FRAGMENT_SHOW_PIN_CODE_FOR_ACCOUNT_MERGING_GUIDE
                    ).commitAllowingStateLoss()
                activity.fragmentManager.executePendingTransactions()
            }
        }
        rootLayout.findViewById<NcTextView>(ResourceUtils.getIdResId(mContext, "tv_connect_guide"))?.let {
            it.applyTextType(NcTextView.TextType.TITLE)
        }

        // setProgressStatus uses progressBar and btnConfirm, so it must not run before
        // getSettingView has assigned them.
        progressBar = rootLayout.findViewById(ResourceUtils.getIdResId(mContext, "progress_bar")) as ProgressBar

        setEtInput()

        return view
    }

    /**
     * Passing false re-enables Confirm even if boxes are still empty. In this class, only
     * onDestroy calls it with false after a confirm.
     */
    fun setProgressStatus(isProgress: Boolean) {
        progressBar.visibility = if (isProgress) View.VISIBLE else View.GONE
        btnConfirm.isEnabled = !isProgress
    }

    /**
     * Order matters here: progress is cleared and the guide dialog is dismissed before the reopen
     * decision, and the flag is reset afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        setProgressStatus(false)
        showPinCodeForAccountMergingGuideDialogFragment?.dismissAllowingStateLoss()
        showPinCodeForAccountMergingGuideDialogFragment = null
        if (!isIntendedFinished) {
            ShowPinCodeForAccountMergingActivity.open(activity)
        }
        isIntendedFinished = false
    }

    private fun setEtInput() {
        // Box names are 1-based (et_input_pin_code_1 to _8) and the list is 0-based, so list index
        // 0 is box 1. The parent container is optional, but each edit text must exist.
        etInputs = (1..8).map { index ->
            val parentView = rootLayout.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(mContext, "ll_input_pin_code_$index"))
            parentView?.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.TRANSPARENT_WITH_LINE)
            val et = rootLayout.findViewById<NcEditText>(ResourceUtils.getIdResId(mContext, "et_input_pin_code_$index"))
            et.applyEditTextType(NcEditText.EditTextType.TRANSPARENT_WITH_BLUE_POINT)
            et
        }

        // getOrNull gives the first box no previous neighbour and the last box no next one. Only
        // the last box gets a watcher that, once all boxes are filled, moves focus to Confirm and
        // hides the keyboard; the others just refresh Confirm.
        etInputs.forEachIndexed { index, etInput ->
            val preEtInput: NcEditText? = etInputs.getOrNull(index - 1)
            val nextEtInput: NcEditText? = etInputs.getOrNull(index + 1)

            if (index != etInputs.lastIndex) {
                etInput.setFocus(preEtInput, nextEtInput)
            } else {
                etInput.setFocus(preEtInput, null, FocusTextWatcher(preEtInput, null) {
                    val isCompleted = checkInputCompleted()
                    btnConfirm.isEnabled = isCompleted
                    if (isCompleted) {
                        rootLayout.clearFocus()
                        preEtInput?.clearFocus()
                        btnConfirm.requestFocus()
                        hideKeyboard(etInput)
                    }
                })
            }
            etInput.setEditTextFocusLast()
        }
    }

    /**
     * The default watcher only refreshes Confirm. Delete on an already empty box changes no text,
     * so the key listener moves focus back itself. Both listeners return false, so default
     * handling still runs.
     */
    private fun NcEditText.setFocus(
        preEditText: NcEditText?,
        nextEditText: NcEditText?,
        textChangeListener: FocusTextWatcher? = null
    ) {
        addTextChangedListener(textChangeListener ?: FocusTextWatcher(
            preEditText,
            nextEditText
        ) {
            btnConfirm.isEnabled = checkInputCompleted()
        })
        setOnKeyListener { _, keyCode, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && this.text.isNullOrEmpty()) {
                preEditText?.requestFocus()
            }
            false
        }

        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && checkInputCompleted()) {
                this.clearFocus()
                preEditText?.clearFocus()
                nextEditText?.clearFocus()
                btnConfirm.requestFocus()
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * True only when each of the eight boxes holds at least one character.
     */
    private fun checkInputCompleted() = etInputs.all { it.text.isNotEmpty() }

    /**
     * On focus, the caret is moved to the end after layout via post. A newly typed character then
     * lands after the old one, which afterTextChanged trims away.
     */
    private fun NcEditText?.setEditTextFocusLast() {
        this?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                post {
                    this.setSelection(this.text.length)
                }
            }
        }
    }

    private fun hideKeyboard(editText: EditText) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS lets the keyboard stay open if the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Drives box-to-box focus and reports every completed edit through inputListener.
     */
    class FocusTextWatcher(private val preEditText: EditText?, private val nextEditText: EditText?, private val inputListener: () -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Any non-empty text moves focus to the next box. In the last box, next is null, so focus
         * stays.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val currentText = s ?: return

            if (currentText.isEmpty()) return
            nextEditText?.requestFocus()
        }

        override fun afterTextChanged(s: Editable?) {
            // A box that becomes empty sends focus to the previous box. The first box has none.
            if (s.isNullOrEmpty()) {
                preEditText?.requestFocus()
            }
            // Keep only the most recently typed character in each box
            if ((s?.length ?: 0) > 1 && s != null) {
                // For example, a box holding 3 with the caret at the end becomes 37 when 7 is
                // typed, and this delete leaves 7. The delete triggers this watcher once more,
                // with length 1.
                s.delete(0, 1)
            }
            // The listener runs after trimming, so the completeness check sees the final single
            // character.
            inputListener.invoke()
        }
    }
}
