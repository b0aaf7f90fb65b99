/*
 * Base fragment for the SDK's screens. On attach it reapplies the SDK language and resources to
 * the new context. It inflates the subclass layout and then calls a hook, applies cutout and
 * system UI settings to the host window, and owns a progress spinner that lives from onCreate to
 * onDestroy. Subclasses supply the layout id and may override the view, back and restore hooks;
 * finish marks the flow done and closes the host.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * Base of the full-screen flows hosted by NcActivity / NcSingleTopActivity. The layout of
 * getLayoutResId() (-1 for none) is inflated into mRootView, then the onCreateView() hook runs.
 */
public abstract class BaseNcFragment extends Fragment {
    private static final String TAG = BaseNcFragment.class.getSimpleName();

    protected Context mContext;
    protected View mRootView;
    protected ProgressSpinnerDialog mProgressSpinner;
    /** Lets the screen extend into the display cutout; a subclass clears it before the view is set up. */
    protected boolean mUseCutoutArea = true;
    /**
     * Within this class it is set only by finish().
     */
    protected boolean isFinished = false;

    protected abstract int getLayoutResId();

    /**
     * Called once the layout is inflated into mRootView (null without a layout).
     */
    protected void onCreateView() {
    }

    /**
     * Back key of the host. Returns true when handled; false lets the host close.
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Called by the host when it is re-created from a saved state and closes instead of resuming.
     */
    protected void onFinishActivityWhenRestoreState() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Sets the current language code to itself, so language-dependent state is reapplied
        // before resources are bound to the new context.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
    }

    /**
     * From API 23 the framework passes through onAttach(Context) as well, so this setup runs here
     * only on older versions to avoid doing it twice.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            mContext = activity;
            NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
            ResourceUtils.setResource(mContext);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created against the host activity. It is null before onCreate and again after onDestroy,
        // which is why the progress methods check for null.
        mProgressSpinner = new ProgressSpinnerDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutResId = getLayoutResId();
        // -1 means there is no layout, so both mRootView and the returned view are null.
        mRootView = layoutResId == -1 ? null : inflater.inflate(layoutResId, container, false);
        onCreateView();
        return mRootView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked here, after onCreateView has run, so a subclass that clears mUseCutoutArea
        // during view setup keeps the window out of the cutout.
        if (mUseCutoutArea) {
            Utils.setNotchScreen(getActivity().getWindow());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the immersive setting from the environment holds each time
        // the screen comes back.
        Utils.setSystemUI(getActivity().getWindow(), NcEnvironment.get().isImmersiveModeEnabled());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        // Once cleared, showProgress and dismissProgress become no-ops.
        mProgressSpinner = null;
    }

    /**
     * Marks the flow as finished and closes the host activity.
     */
    protected void finish() {
        isFinished = true;
        final Activity activity = getActivity();
        // Skips the call when the fragment is detached (null activity) or the activity is already
        // finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * A spinner already showing is dismissed first so the new dim and cancelable settings take
     * effect on the next show.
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
        // Defaults to a cancelable spinner; the no-argument form also dims the screen behind it.
        showProgress(dimBehind, true);
    }

    protected void showProgress() {
        showProgress(true);
    }

    /**
     * Dismiss is skipped when the activity is gone or finishing.
     */
    protected void dismissProgress() {
        if (mProgressSpinner != null) {
            final Activity activity = getActivity();
            // In that case the spinner is left as it is.
            if (activity != null && !activity.isFinishing()) {
                mProgressSpinner.dismiss();
            }
        }
    }
}
