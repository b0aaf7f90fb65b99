/*
 * Shows a single-choice list of countries for a multinational login and reports the pick exactly
 * once. newInstance packs the login data, the preselected code and the offered codes into
 * arguments. onCreate reads them back and keeps only codes that match a
 * MultinationalCountryCodeType. onCreateDialog builds the list view and a Back handler. Confirm,
 * Cancel and Back all go through answer, which the mAnswered flag limits to one callback. If no
 * answer was given, onDestroy sends a cancel, so the waiting login always hears back once.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.view.NcButton;
import com.sybenex.android.mop.internal.view.NcLinearLayout;
import com.sybenex.android.mop.internal.view.NcTextView;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker of multinational logins. The choice is answered through
 * MULTINATIONAL_COUNTRY_SELECTION as (true, countryCode), a cancel as (false, USER_CANCELED).
 */
public class NcCountrySelectionDialogFragment extends BaseNcDialogFragment {
    private static final String BUNDLE_KEY_LOGIN_DATA = "login_data";
    private static final String BUNDLE_KEY_COUNTRY_CODE = "country_code";
    private static final String BUNDLE_KEY_SERVICE_COUNTRY_LIST = "service_country_list";

    private LoginData mLoginData;
    private String mCountryCode;
    private final List<MultinationalCountryCodeType> mCountryList = new ArrayList<>();
    private ListView mListView;
    /**
     * Set by the first answer or by onDestroy, and checked by both, so
     * MULTINATIONAL_COUNTRY_SELECTION fires at most once per fragment instance.
     */
    private boolean mAnswered = false;

    static NcCountrySelectionDialogFragment newInstance(LoginData loginData, String countryCode, ArrayList<String> serviceCountryList) {
        NcCountrySelectionDialogFragment fragment = new NcCountrySelectionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_LOGIN_DATA, loginData);
        args.putString(BUNDLE_KEY_COUNTRY_CODE, countryCode);
        // The list is copied into a new ArrayList, so a null serviceCountryList throws here in the
        // ArrayList copy constructor.
        args.putStringArrayList(BUNDLE_KEY_SERVICE_COUNTRY_LIST, new ArrayList<>(serviceCountryList));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ArrayList<String> serviceCountryList = null;
        if (args != null) {
            mLoginData = (LoginData) args.getSerializable(BUNDLE_KEY_LOGIN_DATA);
            mCountryCode = args.getString(BUNDLE_KEY_COUNTRY_CODE);
            serviceCountryList = args.getStringArrayList(BUNDLE_KEY_SERVICE_COUNTRY_LIST);
        }

        // Only codes of MultinationalCountryCodeType can be offered.
        mCountryList.clear();
        // Order follows serviceCountryList, not the enum. A code with no matching type is dropped,
        // and a code listed twice is added twice.
        if (serviceCountryList != null) {
            for (String code : serviceCountryList) {
                for (MultinationalCountryCodeType type : MultinationalCountryCodeType.values()) {
                    if (type.getCountryCode().equals(code)) {
                        mCountryList.add(type);
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
        dialog.setContentView(getSettingView());

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Back cancels only when the login is cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is always consumed (DOWN and UP both return true), but only UP answers,
                    // so one press cancels once. On a non-cancelable login, Back does nothing.
                    if (event.getAction() == KeyEvent.ACTION_UP && isCancelableLogin()) {
                        answer(false, NcError.Error.USER_CANCELED.getErrorCode());
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    private boolean isCancelableLogin() {
        return mLoginData != null && mLoginData.isCancelable();
    }

    private View getSettingView() {
        View contentView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_country_selection", null);

        NcLinearLayout baseLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "layout_country_selection_base"));
        baseLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);

        NcTextView title = contentView.findViewById(ResourceUtils.getIdResId(mContext, "txt_country_selection_title"));
        title.applyTextType(NcTextView.TextType.TITLE);

        List<String> names = new ArrayList<>();
        // Stays 0 when mCountryCode matches no entry, so the first country is checked. If a code
        // appears twice, the last match wins.
        int checkedPosition = 0;
        for (int i = 0; i < mCountryList.size(); i++) {
            names.add(mContext.getString(mCountryList.get(i).getDisplayCountryName()));
            // The located country is checked first.
            if (mCountryList.get(i).getCountryCode().equals(mCountryCode)) {
                checkedPosition = i;
            }
        }

        mListView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "list_country_selection"));
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, names));
        // Skipped on an empty list, so nothing is checked and confirm does nothing.
        if (!names.isEmpty()) {
            mListView.setItemChecked(checkedPosition, true);
        }

        NcButton confirmButton = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_country_selection_confirm"));
        // Without the cancel button, the confirm button takes the whole bottom edge, hence BOTTOM
        // instead of BOTTOM_RIGHT.
        confirmButton.applyButtonType(NcButton.ButtonType.CONFIRM, isCancelableLogin() ? NcButton.RadiusType.BOTTOM_RIGHT : NcButton.RadiusType.BOTTOM);
        confirmButton.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"));
        confirmButton.setOnClickListener(v -> {
            int position = mListView.getCheckedItemPosition();
            // getCheckedItemPosition gives -1 when nothing is checked. The range check then turns
            // confirm into a no-op instead of an index error.
            if (position >= 0 && position < mCountryList.size()) {
                answer(true, mCountryList.get(position).getCountryCode());
            }
        });

        NcButton cancelButton = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_country_selection_cancel"));
        cancelButton.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.BOTTOM_LEFT);
        cancelButton.setText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
        cancelButton.setVisibility(isCancelableLogin() ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(v -> answer(false, NcError.Error.USER_CANCELED.getErrorCode()));

        return contentView;
    }

    /**
     * The listener (AuthManager.selectCountry) dismisses this fragment before it routes the answer.
     */
    private void answer(boolean result, Object value) {
        // A second tap, or Back after Confirm, returns here, so the callback runs only once.
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        InternalCallbackHelper.executeCallback(InternalCallbackHelper.CallbackId.MULTINATIONAL_COUNTRY_SELECTION, result, value);
    }

    @Override
    public void onDestroy() {
        // Closed without a choice (e.g. the activity went away): the waiting login gets a cancel.
        if (!mAnswered) {
            // Set before the callback so that no later answer can send a second result.
            mAnswered = true;
            InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.MULTINATIONAL_COUNTRY_SELECTION);
        }
        super.onDestroy();
    }
}
