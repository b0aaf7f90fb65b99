/*
 * Runs a full-screen NFC reader for coupon consumption. It waits for an NDEF tag and reports the
 * outcome once through the COUPON_SHOW_NFC_READER_FOR_CONSUMPTION internal callback. onCreateView
 * registers the fragment for new intents from its NcSingleTopActivity host, builds the views and
 * starts a main-looper timeout. While the fragment is resumed, foreground dispatch sends scanned
 * tags back to that activity, and onNewIntent decodes the first record. A tag, the cancel button,
 * back, the timeout, destruction and setup failures all end in sendResult. Its flag lets only the
 * first of these reach the callback.
 */
package com.sybenex.android.mop;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.view.NcButton;
import com.sybenex.android.mop.internal.view.NcLinearLayout;
import com.sybenex.android.mop.internal.view.NcTextView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;

public class NcNfcReaderFragment extends BaseNcFragment implements NcSingleTopActivity.OnNewIntentEventListener {
    private static final String TAG = NcNfcReaderFragment.class.getSimpleName();

    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_MAX_WAITING_TIME = "extra_max_waiting_time";

    static final int ACTION_CONSUME_COUPON = 1;

    /**
     * Counted in seconds and scaled by UNIT_OF_MAX_WAITING_TIME, so the default gives a 5 × 1000 =
     * 5000 ms timeout.
     */
    static final int DEFAULT_MAX_WAITING_TIME = 5;
    private static final long UNIT_OF_MAX_WAITING_TIME = 1000L;

    private NfcAdapter mAdapter;
    /**
     * Set by the first sendResult call. Later calls, such as the one from onDestroy after a tag
     * was read, return without invoking the callback again.
     */
    private boolean mResultSent;

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_nfc_reader");
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();
        // ProgressSpinner 의 배경 dim 처리를 끔
        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(false);
        }
        // With any other host activity, no listener, views, adapter or timer are set up.
        if (getActivity() instanceof NcSingleTopActivity) {
            ((NcSingleTopActivity) getActivity()).setOnNewIntentEventListener(this);
            initialize();
        }
    }

    private void initialize() {
        Bundle bundle = getArguments();
        // Without arguments, the fragment finishes without invoking the callback.
        if (bundle == null) {
            finish();
            return;
        }

        int action = bundle.getInt(EXTRA_ACTION);
        int maxWaitingTime = bundle.getInt(EXTRA_MAX_WAITING_TIME, DEFAULT_MAX_WAITING_TIME);

        // Any action other than ACTION_CONSUME_COUPON sets nothing up: no views, no adapter and no
        // timeout.
        switch (action) {
            case ACTION_CONSUME_COUPON:
                setLayoutViews();
                initNfcAdapter();
                // The timeout runs only when an enabled adapter exists. A missing or disabled
                // adapter fails at once with COUPON_NFC_READER_NOT_AVAILABLE.
                if (mAdapter != null && mAdapter.isEnabled()) {
                    // The int seconds times the long unit is computed as a long. For example, 10
                    // gives a delay of 10000 ms.
                    mHandler.sendEmptyMessageDelayed(0, maxWaitingTime * UNIT_OF_MAX_WAITING_TIME);
                }else {
                    sendResult(false, NcError.Error.COUPON_NFC_READER_NOT_AVAILABLE.getErrorCode());
                }
                break;
        }
    }

    private void setLayoutViews() {

        NcLinearLayout linearLayout = mRootView.findViewById(ResourceUtils.getIdResId(mContext,"ncmop_nfc_reader_background"));
        linearLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN);

        NcButton waitingButton = mRootView.findViewById(ResourceUtils.getIdResId(mContext,"ncmop_nfc_reader_button_cancel_waiting"));
        waitingButton.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL);
        waitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(false, NcError.Error.USER_CANCELED.getErrorCode());
            }
        });

        NcTextView waitingTitle = mRootView.findViewById(ResourceUtils.getIdResId(mContext,"ncmop_nfc_reader_title_nfc_tag"));
        waitingTitle.applyTextType(NcTextView.TextType.TITLE);
    }

    private void initNfcAdapter(){
        NfcManager manager = (NfcManager)NcPlatformSdk.getApplicationContext().getSystemService(Context.NFC_SERVICE);
        // A null adapter means the device has no NFC. The dispatch helpers check for it before
        // use.
        mAdapter = manager.getDefaultAdapter();
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtils.d(TAG, "intent.getData(): " + intent.getData());

        // Intents without NDEF messages leave this null. They are ignored, and the screen keeps
        // waiting until a result or the timeout.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        //NFC 태그로부터 NdefMessage 형태로 인텐트가 날라오고, 첫 번째 NdefRecord 를 읽음.
        NdefRecord record;
        if (rawMsgs != null && rawMsgs.length > 0) {
            record = ((NdefMessage)rawMsgs[0]).getRecords()[0];

            try {
                // Decodes the payload as an NDEF Text record. An empty payload or an oversized
                // language length becomes the unsupported-format error.
                String payLoadData = readRecordByCharEnc(record.getPayload());
                LogUtils.d(TAG, "TagData: " + payLoadData);
                sendResult(true, payLoadData);
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "onNewIntent: Unsupported record exception", e);
                sendResult(false, NcError.Error.COUPON_NFC_READER_UNSUPPORTED_FORMAT.getErrorCode());
            }
        }
    }

    @Override
    protected boolean onBackPressed() {
        // NFC 쿠폰 태깅 기다리던 상태에서 사용자가 back 버튼 누르면 실패이지만 USER_CANCELED 에러 처리
        sendResult(false, NcError.Error.USER_CANCELED.getErrorCode());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch may only be active while the activity is resumed, so it is enabled
        // here and disabled in onPause.
        enableNfcForegroundDispatch();
    }

    @Override
    public void onPause() {
        super.onPause();
        disableNfcForegroundDispatch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // NFC 쿠폰 태깅 기다리던 상태에서 화면이 종료되면 실패이지만 USER_CANCELED 에러 처리
        mHandler.removeMessages(0);
        sendResult(false, NcError.Error.USER_CANCELED.getErrorCode());
    }

    private void enableNfcForegroundDispatch(){
        // NFC 를 지원하지 않는 기기에서는 adapter 가 없음
        if (mAdapter == null) {
            return;
        }
        try {
            //SINGLE_TOP 으로 실행한다
            Intent intent = new Intent(getActivity(), NcSingleTopActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                //Android 12부터 PendingIntent의 mutable 또는 immutable이 필수적으로 지정되어야 함
                flags = PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, flags);
            // Null filters and tech lists route every scanned tag to this activity as a new
            // intent.
            mAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, "enableNfcForegroundDispatch error", e);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "enableNfcForegroundDispatch error-SecurityException: " + e.getMessage());
            // A SecurityException ends the session as unavailable. An IllegalStateException is
            // only logged.
            sendResult(false, NcError.Error.COUPON_NFC_READER_NOT_AVAILABLE.getErrorCode());
        }
    }

    private void disableNfcForegroundDispatch(){
        if (mAdapter == null) {
            return;
        }
        try {
            mAdapter.disableForegroundDispatch(getActivity());
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, "disableForegroundDispatch error", e);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "disableForegroundDispatch error-SecurityException: " + e.getMessage());
        }
    }

    // NDEF Text record 의 payload 를 읽음 (첫 바이트: 인코딩 비트와 언어 코드 길이)
    private String readRecordByCharEnc(byte[] payload) throws UnsupportedEncodingException {

        if (payload == null || payload.length == 0) {
            throw new UnsupportedEncodingException("Empty record payload");
        }

        // Get the Text Encoding
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

        // Get the Language Code, e.g. "en"
        int languageCodeLength = payload[0] & 0077;

        // Guards against a length byte that claims more than the payload holds. A length equal to
        // payload.length - 1 yields an empty string.
        if (languageCodeLength > payload.length - 1) {
            throw new UnsupportedEncodingException("Invalid language code length");
        }

        // Skips the status byte and the language code. In the 8-byte example, the text starts at
        // offset 3 and is 5 bytes long.
        return new String(payload, languageCodeLength + 1,
                payload.length - languageCodeLength - 1, textEncoding);
    }

    private void sendResult(boolean success, Object response) {
        if (mResultSent) {
            return;
        }
        mResultSent = true;
        // The callback runs before the progress spinner is dismissed and the fragment is finished.
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.COUPON_SHOW_NFC_READER_FOR_CONSUMPTION, success, response);
        dismissProgress(); // 콜백 처리 이후 progress 제거
        finish(); // 콜백 처리 이후 fragment 종료
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message counts as a timeout. Only message 0 is ever queued, and onDestroy
            // removes it.
            sendResult(false, NcError.Error.COUPON_NFC_READER_MAX_WAITING_TIME_EXCEEDED.getErrorCode());
        }
    };
  }
