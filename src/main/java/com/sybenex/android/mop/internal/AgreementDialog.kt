/*
 * Builds a full-screen consent dialog whose rows of checkboxes and texts are chosen by a numeric
 * display type, then reports the user's choices to a registered callback as JSON. Construction
 * runs setDisplayType from init. It reads view, which only setupUi assigns, so setupUi must
 * already have run by then. setInstance binds the row views into agreementCheckList and
 * agreementTxtList, and setAgreementTexts then fills those rows by index. Checkbox changes pass
 * through onCheckedChanged, which re-enables the start button and, for types 1 and 6, queues
 * timestamped toasts shown two seconds apart. Both buttons end in clickStart, which completes and
 * unregisters the ShowAgreement callback and dismisses.
 */
package com.sybenex.android.mop.internal

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import com.sybenex.android.mop.BaseNcDialog
import com.sybenex.android.mop.CallbackHelper
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.internal.view.LimitedScrollView
import com.sybenex.android.mop.internal.view.NcButton
import com.sybenex.android.mop.internal.view.NcCheckBox
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.LogUtils
import com.sybenex.android.mop.utils.NcResultBuilder
import com.sybenex.android.mop.utils.ResourceUtils

import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so instances come from build. displayType selects the row set in
 * AGREEMENT_DISPLAY_TEXT_LIST, and termsUrl and privacyUrl are opened by onLinkClick for rows 0
 * and 1.
 */
internal class AgreementDialog private constructor(context: Context,
                                                   private val displayType: Int,
                                                   private val termsUrl: String,
                                                   private val privacyUrl: String) : BaseNcDialog(context, android.R.style.Theme_Translucent_NoTitleBar), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds one checkbox per visible row, in row order, so index i matches chk_agreement_i and
     * entry i of the display type's text array. Only setInstance fills it, and other methods read
     * fixed positions up to 3, so those positions must exist for the current display type.
     */
    internal val agreementCheckList: MutableList<NcCheckBox> by lazy { arrayListOf<NcCheckBox>() }

    /**
     * Holds the row text views, parallel to agreementCheckList by index.
     */
    internal val agreementTxtList: MutableList<TextView> by lazy { arrayListOf<TextView>() }

    /**
     * This sub-row is made visible only for display types 1 and 6.
     */
    private val agreementSub: TableRow by lazy {
        view.findViewById<TableRow>(
                ResourceUtils.getIdResId(context, "tablerow_agreement_sub"))
    }

    private val agreementAndStart: NcButton by lazy {
        view.findViewById<NcButton>(
                ResourceUtils.getIdResId(context, "btn_agreement_and_start"))
    }

    private val start: NcButton by lazy { view.findViewById<NcButton>(ResourceUtils.getIdResId(context, "btn_start")) }

    /**
     * Supplies the locale used to format the timestamp appended to each toast.
     */
    private val locale: Locale by lazy { ResourceUtils.getResource(context).configuration.locale }

    private lateinit var view: View

    /**
     * Set only by a back press, so leaving through either button keeps it false.
     */
    var isUserCancelled = false
        private set

    /**
     * Set by clickAgreementAndStart before it checks the boxes, after which onClick ignores every
     * further button press. The plain start button does not set it.
     */
    private var startClicked: Boolean = false

    /**
     * Assigned only in setDisplayType, for types 1 and 6. Type 1 never assigns the two cancel
     * texts, and its branch in onCheckedChanged uses only the day and night texts.
     */
    private lateinit var pushAdDayToastText: String
    private lateinit var pushAdNightToastText: String
    private lateinit var pushAdDayCancelToastText: String
    private lateinit var pushAdNightCancelToastText: String

    /**
     * The head of the queue is the toast currently on screen. It is removed only after its 2000 ms
     * delay, and toastQueueRunning stays true until the queue drains.
     */
    private val toastQueue: Queue<Toast> = ConcurrentLinkedQueue()
    private var toastQueueRunning: Boolean = false

    init {
        setDisplayType(displayType)
    }

    /**
     * resourceText is appended to UI_STRING to form a string resource name. required picks the
     * required or optional prefix in makeRequiredSpan, and linked adds a detail link through
     * setLinkedSpanText.
     */
    private data class AgreementText(val resourceText: String, val required: Boolean, val linked: Boolean)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun build(context: Context, displayType: Int, termsUrl:String = "", privacyUrl:String = "") =
                AgreementDialog(context, displayType, termsUrl, privacyUrl)

        const val AGREEMENT_DISPLAY_TYPE_1 = 1
        const val AGREEMENT_DISPLAY_TYPE_2 = 2
        const val AGREEMENT_DISPLAY_TYPE_3 = 3
        /**
         * Type 4 is private, so code outside this class can name every type except this one,
         * though the map below still holds an entry for 4.
         */
        private const val AGREEMENT_DISPLAY_TYPE_4 = 4
        const val AGREEMENT_DISPLAY_TYPE_5 = 5
        const val AGREEMENT_DISPLAY_TYPE_6 = 6
        /**
         * Prefix for every string resource name this dialog looks up.
         */
        private const val UI_STRING: String = "ncmop_agreement_ui_"
        private const val DATE_FORMAT = "yyyy.MM.dd HH:mm"
        private const val RESPONSE_PUSH_OPTIONS = "push_options"
        private const val RESPONSE_PUSH_AD = "ad_push_enable"
        private const val RESPONSE_PUSH_AD_NIGHT = "night_push_enable"
        private const val RESPONSE_EXTRA = "extras"
        private const val RESPONSE_NEWSLETTER = "newsletter_enable"
        private const val RESPONSE_ON = "1"
        private const val RESPONSE_OFF = "0"

        private val TAG = AgreementDialog::class.java.simpleName


        /**
         * The array length sets the number of rows and the array position is the row index. For
         * example, type 6 yields four rows, and rows 2 and 3 are the day and night push options
         * that clickStart and onCheckedChanged read. A type missing from the map gets zero rows.
         */
        private val AGREEMENT_DISPLAY_TEXT_LIST: Map<Int, Array<AgreementText>> = mapOf(
                // 1: 모든 약관 동의, 야간광고[Push] 선택
                1 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true),
                        AgreementText("push_option_ad_night", false, false)),

                // 2: 모든 약관 동의, 국외이전 필수
                2 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true),
                        AgreementText("transfer_personal_information", true, true)),

                // 3: 모든 약관 동의, 국외이전 필수
                3 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true),
                        AgreementText("transfer_personal_information", true, false)),

                // 4: 모든 약관 동의
                4 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true)),

                // 5: 모든 약관 동의, 뉴스레터 선택
                5 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true),
                        AgreementText("newsletter", false, false)),

                // 6: 모든 약관 동의, 주간광고[Push], 야간광고[Push] 선택
                6 to arrayOf(AgreementText("game_service", true, true),
                        AgreementText("privacy", true, true),
                        AgreementText("push_option_ad_day", false, false),
                        AgreementText("push_option_ad_night", false, false)))
    }

    override fun setupUi() {
        // This is the only assignment of view, which every later findViewById call depends on.
        view = ResourceUtils.getLayoutInflater(context, "ncmop_view_agreement", null)
        view.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "linearlayout_agreement_top_and_content"))
                .applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN)
        view.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "linearlayout_agreement_content_table"))
                .applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)
        setContentView(view)
    }

    override fun onClick(v: View?) {
        // Once "agree all and start" has run, further clicks on either button are dropped.
        if(startClicked) return

        if (v == agreementAndStart) {
            clickAgreementAndStart()
        } else if (v == start) {
            clickStart()
        }
    }

    /**
     * Also fires when clickAgreementAndStart or the row-text ClickableSpan changes a box in code.
     * clickCheckBox runs first, so the start button state is current before any toast is queued.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        clickCheckBox()

        when (displayType) {
            // In type 1, checking row 0 or row 2 queues a toast, and unchecking queues nothing.
            AGREEMENT_DISPLAY_TYPE_1 -> {
                if (buttonView == agreementCheckList[0]) {
                    if (isChecked) {
                        showToast(pushAdDayToastText)
                    }
                } else if (buttonView == agreementCheckList[2]) {
                    if (isChecked) {
                        showToast(pushAdNightToastText)
                    }
                }
            }
            // In type 6, rows 2 and 3 queue a toast both on check and on uncheck, choosing the
            // cancel text when the box is cleared.
            AGREEMENT_DISPLAY_TYPE_6 -> {
                if (buttonView == agreementCheckList[2]) {
                    showAdPushToast(isChecked)
                } else if (buttonView == agreementCheckList[3]) {
                    showNightPushToast(isChecked)
                }
            }
        }
    }

    private fun showAdPushToast(isChecked: Boolean) {
        if (isChecked) {
            showToast(pushAdDayToastText)
        } else {
            showToast(pushAdDayCancelToastText)
        }
    }

    private fun showNightPushToast(isChecked: Boolean) {
        if (isChecked) {
            showToast(pushAdNightToastText)
        } else {
            showToast(pushAdNightCancelToastText)
        }
    }

    /**
     * The message is the text, " - ", then the current time in DATE_FORMAT for locale. Draining
     * starts only if no toast is already cycling, so toasts added meanwhile wait their turn.
     */
    private fun showToast(toastText: String) {
        val currentDateAndTime = Utils.getFullDateTimeForDateFormat(System.currentTimeMillis(), DATE_FORMAT, locale)
        toastQueue.add(Toast.makeText(context, "$toastText - $currentDateAndTime", Toast.LENGTH_SHORT))
        if (!toastQueueRunning) {
            showToastQueue()
        }
    }

    /**
     * Shows the head without removing it. After 2000 ms, a Handler bound to the calling thread's
     * looper removes it and either recurses for the next toast or clears the running flag. For
     * example, three quick checks are shown at 0, 2 and 4 seconds, and the flag clears at 6
     * seconds.
     */
    private fun showToastQueue() {
        synchronized(this) {
            toastQueueRunning = true
            if (toastQueue.size > 0) {
                toastQueue.peek()?.show()
                Handler().postDelayed({
                    toastQueue.remove()
                    if (toastQueue.size == 0) {
                        toastQueueRunning = false
                    } else {
                        showToastQueue()
                    }
                }, 2000)
            }
        }
    }

    /**
     * Only unchecked boxes are set, so each fires onCheckedChanged once. In type 6 this can queue
     * push toasts just before the dialog dismisses.
     */
    private fun clickAgreementAndStart() {
        startClicked = true
        agreementCheckList.filter { !it.isChecked }.forEach { it.isChecked = true }
        clickStart()
    }

    /**
     * A result is sent only when a ShowAgreement callback is registered, but the dialog dismisses
     * either way. Unregistering after completion means a later call finds no callback and just
     * dismisses.
     */
    private fun clickStart() {
        val callbackId = CallbackHelper.CallbackId.ShowAgreement
        val callback = CallbackHelper.get().getCallback(callbackId)
        if (callback != null) {
            val result = NcJSONObject()
            val pushOptions = NcJSONObject()
            // ad_push_enable defaults to "1" and only type 6 overwrites it from row 2.
            pushOptions.put(RESPONSE_PUSH_AD, RESPONSE_ON)

            when (displayType) {
                // In type 1, row 2 is the night push row, so its state becomes night_push_enable.
                AGREEMENT_DISPLAY_TYPE_1 -> {
                    pushOptions.put(RESPONSE_PUSH_AD_NIGHT, if (agreementCheckList[2].isChecked) RESPONSE_ON else RESPONSE_OFF)
                }
                // Type 5 reports the newsletter row under extras, alongside push_options. For
                // example, with row 2 unchecked:
                // {"extras":{"newsletter_enable":"0"},"push_options":{"ad_push_enable":"1"}}.
                AGREEMENT_DISPLAY_TYPE_5 -> {
                    val extraValue = NcJSONObject()
                    extraValue.put(RESPONSE_NEWSLETTER, if (agreementCheckList[2].isChecked) RESPONSE_ON else RESPONSE_OFF)
                    result.put(RESPONSE_EXTRA, extraValue)
                }
                // For example, with row 2 checked and row 3 unchecked, push_options becomes
                // {"ad_push_enable":"1","night_push_enable":"0"}.
                AGREEMENT_DISPLAY_TYPE_6 -> {
                    pushOptions.put(RESPONSE_PUSH_AD, if (agreementCheckList[2].isChecked) RESPONSE_ON else RESPONSE_OFF)
                    pushOptions.put(RESPONSE_PUSH_AD_NIGHT, if (agreementCheckList[3].isChecked) RESPONSE_ON else RESPONSE_OFF)
                }
            }

            result.put(RESPONSE_PUSH_OPTIONS, pushOptions)
            LogUtils.d(TAG, "result data: $result")

            callback.onCompleted(NcResultBuilder.buildSuccess(result))
            CallbackHelper.get().unregisterCallback(callbackId)
        }

        dismiss()
    }

    /**
     * Recomputes from scratch on every change, so unchecking a required row disables start again.
     * Optional rows never affect the result.
     */
    private fun clickCheckBox() {
        start.isEnabled = false

        var isAllCheck = agreementCheckList[0].isChecked and agreementCheckList[1].isChecked

        // In types 2 and 3, row 2 is the required transfer row. For example, type 3 with rows 0
        // and 1 checked but row 2 unchecked leaves start disabled.
        if (AGREEMENT_DISPLAY_TYPE_3 == displayType || AGREEMENT_DISPLAY_TYPE_2 == displayType) {
            isAllCheck = isAllCheck and agreementCheckList[2].isChecked
        }

        if (isAllCheck) {
            start.isEnabled = true
        }
    }

    @Override
    override fun onBackPressed() {
        // The flag is set after the base handling. The ShowAgreement callback is neither completed
        // nor unregistered on this path.
        super.onBackPressed()
        isUserCancelled = true
    }

    /**
     * setInstance must run before setAgreementTexts, because the latter indexes the lists that
     * setInstance fills.
     */
    private fun setDisplayType(displayType: Int) {
        setInstance(displayType)
        setAgreementTexts(displayType)

        when (displayType) {
            AGREEMENT_DISPLAY_TYPE_1 -> {
                view.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "txt_agreement_sub_0"))
                        .apply {
                            applyTextType(NcTextView.TextType.CONTENT)
                            text = ResourceUtils.getString(context, UI_STRING + "game_service_sub_text_deprecated")
                        }
                agreementSub.visibility = View.VISIBLE
                pushAdDayToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad")
                pushAdNightToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad_night")
            }
            AGREEMENT_DISPLAY_TYPE_6 -> {
                view.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "txt_agreement_sub_0"))
                        .apply {
                            applyTextType(NcTextView.TextType.CONTENT)
                            text = ResourceUtils.getString(context, UI_STRING + "game_service_sub_text")
                        }
                agreementSub.visibility = View.VISIBLE
                pushAdDayToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad_day")
                pushAdNightToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad_night")
                pushAdDayCancelToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad_day_cancel")
                pushAdNightCancelToastText = ResourceUtils.getString(context, UI_STRING + "toast_push_option_ad_night_cancel")
            }
        }
    }

    /**
     * Reveals rows 0 to size-1 by the ids row_agreement_i, chk_agreement_i and txt_agreement_i, so
     * the layout must define at least as many rows as the longest text array.
     */
    private fun setInstance(displayType: Int) {
        view.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "txt_title")).apply {
            applyTextType(NcTextView.TextType.TITLE)
            text = ResourceUtils.getString(context, UI_STRING + "title")
        }
        view.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "txt_sub_title")).apply {
            applyTextType(NcTextView.TextType.TITLE)
            text = ResourceUtils.getString(context, UI_STRING + "sub_title")
        }

        val textListSize = AGREEMENT_DISPLAY_TEXT_LIST[displayType]?.size ?: 0

        for (i in 0 until textListSize) {
            view.findViewById<TableRow>(ResourceUtils.getIdResId(context, "row_agreement_$i")).visibility = View.VISIBLE
            agreementCheckList += view.findViewById<NcCheckBox>(ResourceUtils.getIdResId(context, "chk_agreement_$i")).apply {
                isClickable = true
            }
            // This dialog is the listener for every row checkbox, which is how onCheckedChanged
            // compares buttonView against list entries.
            agreementCheckList[i].setOnCheckedChangeListener(this@AgreementDialog)
            agreementCheckList[i].visibility = View.VISIBLE
            agreementTxtList += view.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "txt_agreement_$i")).apply {
                applyTextType(NcTextView.TextType.TITLE)
            }
            agreementTxtList[i].visibility = View.VISIBLE
        }

        agreementAndStart.apply {
            applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL)
            text = ResourceUtils.getString(context, UI_STRING + "btn_all_check_and_start")
            setOnClickListener(this@AgreementDialog)
        }

        start.apply {
            applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.FULL)
            text = ResourceUtils.getString(context, UI_STRING + "btn_start")
            setOnClickListener(this@AgreementDialog)
            // Start begins disabled and is enabled only by clickCheckBox.
            isEnabled = false
        }

        // Casts to LimitedScrollView and caps its height at 200 dp, so long row text scrolls
        // instead of growing the dialog.
        view.findViewById<View>(ResourceUtils.getIdResId(context, "scrollview_agreement_content")).apply {
            (this as LimitedScrollView).maxHeight = Utils.dpToPx(this.context, 200f)
            NcStyle.Utils.applyScrollBarStyle(this@AgreementDialog.context, this)
        }
    }

    private fun setAgreementTexts(displayType: Int) {
        val textListSize = AGREEMENT_DISPLAY_TEXT_LIST[displayType]?.size ?: 0

        // Each row text is the required or optional prefix followed by the resource text. A
        // ClickableSpan over the whole text flips the matching checkbox, so tapping the text acts
        // like tapping the box.
        for (index in 0 until textListSize) {
            val item = AGREEMENT_DISPLAY_TEXT_LIST[displayType]?.get(index)
            if (item != null) {
                val content = ResourceUtils.getString(context, UI_STRING + item.resourceText)
                val preContent = makeRequiredSpan(item.required)
                val spannableContent = SpannableString(TextUtils.concat(preContent, content))

                agreementTxtList[index].text = spannableContent.apply {
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            agreementCheckList[index].isChecked = !agreementCheckList[index].isChecked
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                        }
                    }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // A LinkMovementMethod is needed for the ClickableSpans to receive taps. The
                // override clears the selection and makes the highlight transparent, so a tap
                // leaves no visible highlight.
                agreementTxtList[index].movementMethod = object : LinkMovementMethod() {
                    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
                        Selection.removeSelection(buffer)
                        widget?.highlightColor = Color.argb(0, 0, 0, 0)
                        return super.onTouchEvent(widget, buffer, event)
                    }
                }

                if (item.linked) {
                    setLinkedSpanText(spannableContent, index)
                }
            } else {
                agreementTxtList[index].visibility = View.GONE
            }
        }
    }

    /**
     * Builds "[label] " in the point colour for required rows and the content colour for optional
     * rows. The trailing space is covered by an ImageSpan of a blank bitmap 5 dp wide and 1 px
     * high, which gives a fixed gap before the row text.
     */
    private fun makeRequiredSpan(required: Boolean): SpannableString {
        val (text, fontColorSpan) = if (required) {
            String.format("[%s] ", ResourceUtils.getString(context, UI_STRING + "required")) to
                    ForegroundColorSpan(NcStyle.get().textPointColor)
        } else {
            String.format("[%s] ", ResourceUtils.getString(context, UI_STRING + "optional")) to
                    ForegroundColorSpan(NcStyle.get().textContentColor)
        }

        val bmp = Bitmap.createBitmap(Utils.dpToPx(context, 5f), 1, Bitmap.Config.ARGB_8888)

        return SpannableString(text).apply {
            setSpan(ImageSpan(context, bmp), text.length - 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(fontColorSpan, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * On the first pre-draw, records the line count of the plain text, then appends a " detail>"
     * link. After the next layout, if the link made the text wrap onto more lines, the text is
     * rebuilt as content, a newline, and the link without its first character. This puts the link
     * on its own line without the leading spacer.
     */
    private fun setLinkedSpanText(content: CharSequence, index: Int) {
        agreementTxtList[index].viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                agreementTxtList[index].viewTreeObserver.removeOnPreDrawListener(this)

                val lineCount = agreementTxtList[index].lineCount
                val bmp = Bitmap.createBitmap(Utils.dpToPx(context, 5f), 1, Bitmap.Config.ARGB_8888)

                val linkText = SpannableString(String.format(" %s>", ResourceUtils.getString(context, UI_STRING + "detail")))
                        .apply {
                            setSpan(ImageSpan(context, bmp), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // Underlines all of the link except the final '>'. The link's own
                            // ClickableSpan calls onLinkClick, while the row-toggle span covers
                            // only the content before it.
                            setSpan(UnderlineSpan(), 0, length - 1, 0)
                            setSpan(RelativeSizeSpan(0.84f), 0, length, 0)
                            setSpan(object : ClickableSpan() {
                                override fun onClick(v: View) {
                                    onLinkClick(index)
                                }
                            }, 0, length, 0)
                            setSpan(ForegroundColorSpan(NcStyle.get().textContentColor), 0, length, 0)
                        }

                agreementTxtList[index].viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    @Override
                    override fun onGlobalLayout() {
                        // A line count of 0 means layout has not happened yet, so the listener
                        // stays registered until a real count is available.
                        if (agreementTxtList[index].lineCount != 0) {
                            agreementTxtList[index].viewTreeObserver.removeOnGlobalLayoutListener(this)
                            if (lineCount < agreementTxtList[index].lineCount) {
                                agreementTxtList[index].text = TextUtils.concat(content, "\n", linkText.subSequence(1, linkText.length))
                            }
                        }
                    }
                })

                // Returning true lets this first draw go ahead with the appended link. The layout
                // listener above then decides whether the link must move to a new line.
                agreementTxtList[index].text = TextUtils.concat(content, linkText)
                return true
            }
        })
    }

    /**
     * Index 0 opens termsUrl and index 1 opens privacyUrl in a web view, which requires mContext
     * to be an Activity. Index 2 shows a popup dialog, and any other index does nothing.
     */
    fun onLinkClick(index: Int) {
        when (index) {
            0 -> {
                NcPlatformSdk.openWebView(mContext as Activity, termsUrl, false, false, null)
            }
            1 -> {
                NcPlatformSdk.openWebView(mContext as Activity, privacyUrl, false, false, null)
            }
            2 -> {
                object : BaseNcDialog(context) {
                    override fun setupUi() {
                        val view = ResourceUtils.getLayoutInflater(context, "ncmop_view_agreement_gdpr_popup", null)
                        view?.let {
                            val scrollView = it.findViewById<ScrollView>(ResourceUtils.getIdResId(context, "scroll_view_agreement_gdpr"))
                            NcStyle.Utils.applyScrollBarStyle(context, scrollView)

                            it.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(context, "layout_box_agreement_gdpr"))
                                    .applyLinearLayoutType(NcLinearLayout.LinearLayoutType.INNER_BOX)

                            val agreeButton = it.findViewById<NcButton>(ResourceUtils.getIdResId(context, "btn_agree_agreement_gdpr"))
                            agreeButton.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM_RIGHT)
                            // Setting row 2 in code goes through onCheckedChanged, so the start
                            // button state is recomputed when the popup closes with agree or
                            // disagree.
                            agreeButton.setOnClickListener {
                                this@AgreementDialog.agreementCheckList[2].isChecked = true
                                dismiss()
                            }

                            val disAgreeButton = it.findViewById<NcButton>(ResourceUtils.getIdResId(context, "btn_disagree_agreement_gdpr"))
                            disAgreeButton.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.BOTTOM_LEFT)
                            disAgreeButton.setOnClickListener {
                                this@AgreementDialog.agreementCheckList[2].isChecked = false
                                dismiss()
                            }

                            // Applies the title text style to the five popup text views,
                            // tv_content1 through tv_content5.
                            for (index in 1 until 6) {
                                it.findViewById<NcTextView>(ResourceUtils.getIdResId(context, "tv_content${index}_agreement_gdpr"))
                                        .applyTextType(NcTextView.TextType.TITLE)
                            }
                            setContentView(it)
                        }
                    }
                }.show()
            }
        }
    }
}
