/*
 * Builds the showLogin dialog from the LoginData and MetaData stored in its arguments, shows one
 * button per recognized login type, and starts the AuthManager login flow for the tapped button. A
 * tap sets the shared ShowLoginStatus running flag, and later taps are ignored while it stays set;
 * only onCreate and onDestroy clear it. The flow's result goes back to the Login callback taken
 * from CallbackHelper in newInstance. Closing first records whether it was a cancel or a country
 * switch, then either notifies the close listener or dismisses the dialog, so an owner reads
 * isCancelled and isCountrySelection inside onClose.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.internal.ShowLoginListViewAdapter;
import com.sybenex.android.mop.internal.view.CloseImageView;
import com.sybenex.android.mop.internal.view.NcIconImageView;
import com.sybenex.android.mop.internal.view.NcLinearLayout;
import com.sybenex.android.mop.internal.view.NcTextView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Login screen of showLogin: one button per login type of the LoginData, a close button when
 * cancelable and a country button for multinational logins.
 */
public class NcLoginDialogFragment extends BaseNcDialogFragment {
    /**
     * Used only as the tag of the debug log written when a login button is tapped.
     */
    private static final String TAG = NcLoginDialogFragment.class.getSimpleName();

    /**
     * Argument keys written in newInstance and read back in onCreate; both places must use the
     * same strings.
     */
    private static final String BUNDLE_KEY_LOGIN_DATA = "login_data";
    private static final String BUNDLE_KEY_METADATA = "metadata";

    private LoginData mLoginData;
    private MetaData mMetaData;
    /**
     * Set only in newInstance, and handed to the AuthManager completion and error paths when a
     * login started from this screen ends.
     */
    private NcCallback mCallback;
    /**
     * When set, close leaves dismissing to the owner instead of dismissing the dialog itself.
     */
    private OnCloseListener mOnCloseListener;
    /**
     * Written only by close: back and the close button give (true, false), the country button
     * gives (false, true).
     */
    private boolean mCancelled = false;
    private boolean mCountrySelection = false;

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnLoginItemClickListener {
        void onClicked(DisplayProviderType displayProviderType);
    }

    /**
     * Login buttons; providerName is the NcLoginType code of the button.
     */
    public enum DisplayProviderType {
        /**
         * Each constant's name is also a code in NcLoginType, so onClicked can resolve it with
         * NcLoginType.get; gamania resolves to Beanfun.
         */
        google, facebook, twitter, line, appleid, vk, gamania, np_email, np_phone,
        playstation, xbox, steam, nintendo, guest;

        public String getProviderName() {
            return name();
        }

        /**
         * Name of the string resource shown on the square button.
         */
        public String getDisplayStringId() {
            // For example, google gives "ncmop_login_with_google".
            return "ncmop_login_with_" + name();
        }

        /**
         * Matching ignores case, so "Google" or "GOOGLE" gives google; null or a code with no
         * button, such as "plaync", gives null.
         */
        public static DisplayProviderType providerOf(String providerName) {
            for (DisplayProviderType type : values()) {
                if (type.name().equalsIgnoreCase(providerName)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * State of the running showLogin, read by the AuthManager login flows.
     */
    public static class ShowLoginStatus {
        /**
         * One process-wide instance, so the running flag is shared by every login screen and by
         * the flows that read it.
         */
        private static final ShowLoginStatus sInstance = new ShowLoginStatus();

        /**
         * Static reference to the spinner of the current login screen; onDestroy clears it only if
         * it still points to that fragment's spinner.
         */
        public static ProgressSpinnerDialog progressSpinner;

        /**
         * Set to true by a button tap and reset to false in onCreate and onDestroy; while it is
         * true, taps do nothing.
         */
        private boolean mRunning = false;
        private boolean mHandle = false;

        public static ShowLoginStatus getInstance() {
            return sInstance;
        }

        public boolean isRunning() {
            return mRunning;
        }

        public void setRunning(boolean running) {
            mRunning = running;
        }

        /**
         * True when the caller of showLogin handles errors itself (handleable).
         */
        public boolean isHandle() {
            return mHandle;
        }

        /**
         * Package-private; set in onCreate from the handleable flag of the LoginData.
         */
        void setHandle(boolean handle) {
            mHandle = handle;
        }
    }

    /**
     * Both values go into the arguments bundle, which the framework restores along with the
     * fragment, and onCreate reads them back from it.
     */
    static NcLoginDialogFragment newInstance(LoginData loginData, MetaData metaData) {
        NcLoginDialogFragment fragment = new NcLoginDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_LOGIN_DATA, loginData);
        args.putSerializable(BUNDLE_KEY_METADATA, metaData);
        fragment.setArguments(args);
        // The caller's callback was registered by AuthManager.showLogin just before.
        fragment.mCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
        return fragment;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    /**
     * Meaningful only after close has run, typically inside OnCloseListener.onClose.
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isCountrySelection() {
        return mCountrySelection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Either entry may be missing. A null mLoginData means no buttons, no close button, no
            // country button and no back-to-cancel.
            mLoginData = (LoginData) args.getSerializable(BUNDLE_KEY_LOGIN_DATA);
            mMetaData = (MetaData) args.getSerializable(BUNDLE_KEY_METADATA);
        }
        // Falls back to the MetaData returned by MetaData.get() when none was passed.
        if (mMetaData == null) {
            mMetaData = MetaData.get();
        }

        // Clears any running flag left by an earlier screen, so the first tap on this one is
        // accepted.
        ShowLoginStatus.getInstance().setRunning(false);
        // True only when LoginData is present and reports handleable.
        ShowLoginStatus.getInstance().setHandle(mLoginData != null && mLoginData.getHandleable());
        // Publishes this fragment's spinner so the login flows can reach it through
        // ShowLoginStatus.
        ShowLoginStatus.progressSpinner = mProgressSpinner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the language code to its current value and binds ResourceUtils to mContext before
        // the layout is built, because getSettingView looks up every view by resource name.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
        dialog.setContentView(getSettingView());

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode, KeyEvent event) {
                // Back closes the screen as a cancel only when it is cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Acting only on ACTION_UP closes once per press, not once for the down event
                    // and again for the up event.
                    if (event.getAction() == KeyEvent.ACTION_UP && isCancelableLogin()) {
                        close(true, false);
                    }
                    // Every back event is consumed, down and up alike, so the dialog's default
                    // back handling never dismisses a login that is not cancelable.
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * A missing LoginData counts as not cancelable.
     */
    private boolean isCancelableLogin() {
        return mLoginData != null && mLoginData.isCancelable();
    }

    private View getSettingView() {
        // All views are found by resource name through ResourceUtils, so the layout and id names
        // here must exist in the resources.
        View contentView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_login", null);

        NcLinearLayout baseLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "layout_login_base"));
        baseLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);

        NcTextView title = contentView.findViewById(ResourceUtils.getIdResId(mContext, "txt_login_title"));
        title.applyTextType(NcTextView.TextType.TITLE);

        // Every button tap is routed to onClicked with its DisplayProviderType.
        ShowLoginListViewAdapter adapter = new ShowLoginListViewAdapter(mContext, false, this::onClicked);
        adapter.addItems(getDisplayProviderTypes());
        ListView listView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "list_login_provider"));
        listView.setAdapter(adapter);

        CloseImageView closeView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_login_close"));
        // GONE rather than INVISIBLE, so a non-cancelable login takes no space for the button and
        // can be left only by logging in or choosing a country.
        closeView.setVisibility(isCancelableLogin() ? View.VISIBLE : View.GONE);
        closeView.setClickListener(() -> close(true, false));

        NcIconImageView countryView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_login_select_country"));
        countryView.setIconDesign(NcIconImageView.IconType.COUNTRY);
        // Shown only for a multinational LoginData; a tap closes with countrySelection true and
        // cancelled false.
        countryView.setVisibility(mLoginData != null && mLoginData.isMultinational() ? View.VISIBLE : View.GONE);
        countryView.setOnClickListener(v -> close(false, true));

        return contentView;
    }

    /**
     * Login types of the LoginData that have a button, in the given order without duplicates.
     */
    private List<DisplayProviderType> getDisplayProviderTypes() {
        // Returns an empty list, and so no buttons, when the LoginData or its login types are
        // missing.
        List<DisplayProviderType> list = new ArrayList<>();
        if (mLoginData == null || mLoginData.getLoginTypes() == null) {
            return list;
        }

        for (String loginType : mLoginData.getLoginTypes()) {
            DisplayProviderType type = DisplayProviderType.providerOf(loginType);
            // Unknown codes and repeats are dropped while first positions are kept; for example
            // ["Google", "plaync", "google", "guest"] gives [google, guest].
            if (type != null && !list.contains(type)) {
                list.add(type);
            }
        }
        return list;
    }

    private void onClicked(DisplayProviderType displayProviderType) {
        final Activity activity = getActivity();
        // A null provider, or one NcLoginType does not know, leaves loginType null and the tap is
        // ignored.
        final NcLoginType loginType = displayProviderType == null ? null : NcLoginType.get(displayProviderType.getProviderName());
        // Ignored while detached from an activity or while another login started from a login
        // screen is still running.
        if (activity == null || loginType == null || ShowLoginStatus.getInstance().isRunning()) {
            return;
        }

        LogUtils.d(TAG, "onClicked : %s", loginType.getCode());
        // Set before the flow starts so a second tap during the login is dropped; it stays set
        // until onDestroy or the next onCreate.
        ShowLoginStatus.getInstance().setRunning(true);
        showProgress(true, false);

        AuthManager.get().loginViaLoginType(activity, loginType, mLoginData, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                dismissProgress();

                // NpEmail, NpPhone and Guest always go to completeShowLoginByNc, errors included.
                // Other types go to errorShowLoginByThirdPartyLogin on error, with the "error"
                // integer taken from the result's error object, and to completeShowLoginByNc on
                // success.
                switch (loginType) {
                    case NpEmail:
                    case NpPhone:
                    case Guest:
                        AuthManager.get().completeShowLoginByNc(activity, mCallback, result);
                        break;
                    default:
                        if (result.hasError()) {
                            AuthManager.get().errorShowLoginByThirdPartyLogin(loginType, activity, mCallback, mMetaData,
                                    false, result.getError().optInt("error"));
                        } else {
                            AuthManager.get().completeShowLoginByNc(activity, mCallback, result);
                        }
                        break;
                }
            }
        }, mMetaData);
    }

    /**
     * The flags are stored before the listener runs, so onClose can already read them.
     */
    private void close(boolean cancelled, boolean countrySelection) {
        mCancelled = cancelled;
        mCountrySelection = countrySelection;

        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        } else {
            // dismissAllowingStateLoss, unlike dismiss, does not throw when the close happens
            // after the activity has saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // The static spinner is cleared only if it is still this fragment's, so a newer login
        // screen keeps its own.
        dismissProgress();
        if (ShowLoginStatus.progressSpinner == mProgressSpinner) {
            ShowLoginStatus.progressSpinner = null;
        }
        // Lets the next login screen, or a later tap, start a login.
        ShowLoginStatus.getInstance().setRunning(false);
        super.onDestroy();
    }
}
