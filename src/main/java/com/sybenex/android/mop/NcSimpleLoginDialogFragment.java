/*
 * Shows the accounts stored on the device as a list and lets the user log in with one, edit its
 * memo or remove it. newInstance puts the arguments in a Bundle, and onCreate reads them back and
 * settles whether the screen may be cancelled; onCreateDialog then builds the view and wires the
 * back key. Each row action changes NcPreference and then calls refreshItems, which redraws from
 * storage. Picking an account sends its stored session to AuthManager while a progress is shown.
 * Adding an account, closing and the login result all go out through OnEventListener; close falls
 * back to dismissing the fragment when no listener is set.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.sybenex.android.mop.internal.SimpleLoginListViewAdapter;
import com.sybenex.android.mop.internal.SimpleLoginListViewItem;
import com.sybenex.android.mop.internal.view.CloseImageView;
import com.sybenex.android.mop.internal.view.NcButton;
import com.sybenex.android.mop.internal.view.NcEditText;
import com.sybenex.android.mop.internal.view.NcLinearLayout;
import com.sybenex.android.mop.internal.view.NcTextView;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple login screen: the stored accounts of this app (NcPreference user list). Picking one
 * verifies its stored session; the result goes to OnEventListener.onCallbackComplete.
 */
public class NcSimpleLoginDialogFragment extends BaseNcDialogFragment {
    /**
     * newInstance writes these keys and onCreate reads them, so both must use the same constants.
     */
    private static final String BUNDLE_KEY_LOGIN_DATA = "login_data";
    private static final String BUNDLE_KEY_METADATA = "metadata";
    private static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    private LoginData mLoginData;
    private MetaData mMetaData;
    private boolean mCancelableLogin;
    /**
     * Set only by close and never cleared again; isCancelled reports it.
     */
    private boolean mCancelled = false;
    /**
     * Optional: every use checks it for null, and without it the add-account press and the login
     * result are dropped.
     */
    private OnEventListener mOnEventListener;
    private SimpleLoginListViewAdapter mAdapter;

    public interface OnEventListener {
        void onAddAccountButton();

        void onClose();

        void onCallbackComplete(NcResult result);
    }

    /**
     * cancelable is used when there is no LoginData; otherwise the LoginData's value applies.
     */
    static NcSimpleLoginDialogFragment newInstance(LoginData loginData, MetaData metaData, boolean cancelable) {
        // The values travel in the arguments Bundle so they are still there when the fragment is
        // recreated, which is why LoginData and MetaData go in as Serializable.
        NcSimpleLoginDialogFragment fragment = new NcSimpleLoginDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_LOGIN_DATA, loginData);
        args.putSerializable(BUNDLE_KEY_METADATA, metaData);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        mOnEventListener = onEventListener;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the screen defaults to not cancelable.
        boolean cancelable = false;
        if (args != null) {
            mLoginData = (LoginData) args.getSerializable(BUNDLE_KEY_LOGIN_DATA);
            mMetaData = (MetaData) args.getSerializable(BUNDLE_KEY_METADATA);
            cancelable = args.getBoolean(BUNDLE_KEY_CANCELABLE);
        }
        // Falls back to MetaData.get(), so the later AuthManager call never gets a null MetaData
        // from here.
        if (mMetaData == null) {
            mMetaData = MetaData.get();
        }
        // Example: a LoginData that is not cancelable, passed with cancelable=true, still gives
        // false; with a null LoginData, true is kept.
        mCancelableLogin = mLoginData != null ? mLoginData.isCancelable() : cancelable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Runs before getSettingView inflates anything, so the language and resources set here are
        // in place for the whole view.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
        dialog.setContentView(getSettingView());

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Back closes the screen as a cancel only when it is cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && mCancelableLogin) {
                        close();
                    }
                    // Back is consumed even when the screen is not cancelable, so the dialog's
                    // default back handling never dismisses it. ACTION_DOWN is consumed as well,
                    // so close runs once per press.
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    private View getSettingView() {
        View contentView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_simple_login", null);

        NcLinearLayout baseLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "layout_simple_login_base"));
        baseLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);

        NcTextView title = contentView.findViewById(ResourceUtils.getIdResId(mContext, "txt_simple_login_title"));
        title.applyTextType(NcTextView.TextType.TITLE);

        // Must be assigned before refreshItems below, since refreshItems and every listener use
        // this field.
        mAdapter = new SimpleLoginListViewAdapter();
        mAdapter.setOnButtonClickListener(new SimpleLoginListViewAdapter.OnButtonClickListener() {
            @Override
            public void onItemClick(SimpleLoginListViewItem item) {
                login(item);
            }

            @Override
            public void onItemEditClick(SimpleLoginListViewItem item) {
                showEditMemoDialog(item);
            }

            @Override
            public void onDeleteClick(SimpleLoginListViewItem item) {
                // Removes the stored account, then redraws the list from storage instead of
                // editing the adapter directly.
                NcPreference.removeUser(item.getUserId());
                refreshItems();
            }
        });
        refreshItems();
        ListView listView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "list_simple_login"));
        listView.setAdapter(mAdapter);

        NcButton addAccountButton = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_simple_login_add_account"));
        addAccountButton.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL);
        addAccountButton.setOnClickListener(v -> {
            if (mOnEventListener != null) {
                mOnEventListener.onAddAccountButton();
            }
        });

        CloseImageView closeView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_simple_login_close"));
        // Hidden whenever the screen is not cancelable, matching the back-key rule above.
        closeView.setVisibility(mCancelableLogin ? View.VISIBLE : View.GONE);
        closeView.setClickListener(this::close);

        return contentView;
    }

    /**
     * Rebuilds the rows from the stored user list. The account of the current session is online.
     */
    private void refreshItems() {
        // A stored user id counts as current only while a session is also stored; with no session,
        // no row is marked online.
        String currentUserId = TextUtils.isEmpty(NcPreference.getSession()) ? null : NcPreference.getUserId();
        List<SimpleLoginListViewItem> items = new ArrayList<>();

        for (JSONObject user : NcPreference.getUserList()) {
            // Null entries in the stored list are skipped rather than shown as rows.
            if (user == null) {
                continue;
            }
            // optString gives an empty string for a missing key, so no row is built with null
            // text.
            String userId = user.optString("user_id");
            String loginType = user.optString("login_type");

            // Accounts of NC Taiwan / NC Japan are marked by their type.
            int accountType = 0;
            // accountType stays 0 for any other or missing login type.
            if (NcLoginType.Nct.getCode().equals(loginType)) {
                accountType = 4;
            } else if (NcLoginType.Ncj.getCode().equals(loginType)) {
                accountType = 5;
            }

            // The last argument marks the row online. The isEmpty check keeps a row with no user
            // id from matching when currentUserId is empty too.
            items.add(new SimpleLoginListViewItem(userId, loginType, accountType,
                    user.optString("memo"), user.optString("user_name"),
                    !TextUtils.isEmpty(userId) && TextUtils.equals(userId, currentUserId)));
        }

        // The full list is handed over on every refresh, and notifyDataSetChanged makes the
        // ListView redraw from what the adapter now holds.
        mAdapter.addItems(items);
        mAdapter.notifyDataSetChanged();
    }

    private void login(SimpleLoginListViewItem item) {
        // The account is read again from storage instead of from the row, so the session values
        // sent are the ones stored now.
        JSONObject user = NcPreference.getUser(item.getUserId());
        // The account was removed after the list was drawn, so the list is redrawn and nothing is
        // sent.
        if (user == null) {
            refreshItems();
            return;
        }

        // The progress is dismissed in the callback before the result is passed on, whether the
        // verification succeeded or failed.
        showProgress(true, false);
        AuthManager.get().verifySessionForSimpleLogin(user.optString("login_type"), user.optString("session"),
                user.optString("session_secret"), new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        dismissProgress();
                        if (mOnEventListener != null) {
                            mOnEventListener.onCallbackComplete(result);
                        }
                    }
                }, mMetaData);
    }

    private void showEditMemoDialog(final SimpleLoginListViewItem item) {
        // An anonymous BaseNcDialog builds its view in setupUi; it captures item, so the memo is
        // saved for the row that was tapped.
        new BaseNcDialog(mContext) {
            @Override
            protected void setupUi() {
                View contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_base_alert_edittext_dialog"), null);
                NcLinearLayout background = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_background"));
                background.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);
                background.setVisibility(View.VISIBLE);

                NcTextView tvTitle = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_tv_title"));
                tvTitle.applyTextType(NcTextView.TextType.TITLE);
                tvTitle.setText(ResourceUtils.getString(mContext, "ncmop_simple_login_edit_memo"));
                tvTitle.setVisibility(View.VISIBLE);

                NcEditText etContent = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_et_content"));
                etContent.applyEditTextType(NcEditText.EditTextType.NORMAL);
                etContent.setText(item.getMemo());
                etContent.setMaxLines(1);
                etContent.setVisibility(View.VISIBLE);

                NcButton confirmButton = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_confirm"));
                confirmButton.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM_RIGHT);
                confirmButton.setText(ResourceUtils.getString(mContext, "ncmop_common_change"));
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(v -> {
                    // The memo is trimmed before it is saved, so input of only spaces stores an
                    // empty memo. The list is redrawn from storage before the dialog closes.
                    NcPreference.updateUserMemo(item.getUserId(), etContent.getText().toString().trim());
                    refreshItems();
                    dismiss();
                });

                NcButton cancelButton = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_cancel"));
                cancelButton.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.BOTTOM_LEFT);
                cancelButton.setText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(v -> dismiss());

                setContentView(contentView);
            }
        }.show();
    }

    private void close() {
        // Set before the listener runs, so isCancelled already reports true inside onClose.
        mCancelled = true;
        if (mOnEventListener != null) {
            mOnEventListener.onClose();
        } else {
            dismissAllowingStateLoss();
        }
    }
}
