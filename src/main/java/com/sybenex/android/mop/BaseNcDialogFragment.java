/*
 * Base for popup-style SDK screens, shown as full-screen translucent dialogs without a title bar,
 * with a shared progress spinner. The spinner is created in onCreate and released in onDestroy, so
 * the showProgress calls do nothing outside that span. Attaching stores the context and loads
 * resources for the current language code.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * 팝업형태의 UI가 필요할 경우
 */
public abstract class BaseNcDialogFragment extends DialogFragment {
    private static final String TAG = BaseNcDialogFragment.class.getSimpleName();

    protected Context mContext;
    protected boolean isFinished = false;
    protected ProgressSpinnerDialog mProgressSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        mProgressSpinner = new ProgressSpinnerDialog(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        if (mProgressSpinner != null && mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }
        // Setting it to null makes any later showProgress call a no-op.
        mProgressSpinner = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the platform calls only this variant, so setup happens here; from API 23
        // the Context variant does it, and this check keeps it from running twice.
        if (Build.VERSION.SDK_INT < 23) {
            mContext = activity;
            NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
            ResourceUtils.setResource(mContext);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume using the current immersive-mode setting.
        Utils.setSystemUI(getDialog().getWindow(), NcEnvironment.get().isImmersiveModeEnabled());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.setNotchScreen(getDialog().getWindow());
    }

    /**
     * A spinner that is already showing is dismissed first, so the new dim and cancelable settings
     * take effect on show. The shorter overloads default to dimming the background and being
     * cancelable.
     */
    protected void showProgress(boolean dimBehind, boolean cancelable) {
        if (mProgressSpinner == null) {
            return;
        }

        if (mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }

        mProgressSpinner.setDimBehind(dimBehind);
        mProgressSpinner.setCancelable(cancelable);
        mProgressSpinner.show();
    }

    protected void showProgress(boolean dimBehind) {
        showProgress(dimBehind, true);
    }

    protected void showProgress() {
        showProgress(true);
    }

    protected void dismissProgress() {
        if (mProgressSpinner != null) {
            Activity activity = getActivity();
            // Skipped when the activity is gone or already finishing.
            if (activity != null && activity.isFinishing() == false) {
                mProgressSpinner.dismiss();
            }
        }
    }
}
