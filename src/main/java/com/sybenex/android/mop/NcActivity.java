/*
 * Creates the named fragment by reflection on first creation and adds it to the content view under
 * a fixed tag. When the activity is re-created, it tells any restored fragment and finishes
 * instead of rebuilding it. Back presses and permission results are passed to the fragment when
 * one was created.
 */
package com.sybenex.android.mop;

import android.app.Fragment;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * Host of the BaseNcFragment that Utils.startNcActivity names: the fragment class comes as the
 * String extra "fragment_class" and its arguments as the Bundle extra "fragment_arguments". Back
 * and permission results go to the fragment.
 */
public class NcActivity extends FragmentActivity {
    private static final String TAG = NcActivity.class.getSimpleName();

    static final String EXTRA_FRAGMENT_CLASS = "fragment_class";
    static final String EXTRA_FRAGMENT_ARGUMENTS = "fragment_arguments";
    private static final String FRAGMENT_TAG = "nc_fragment";

    /**
     * Stays null when the activity finished during onCreate, which is why the back and permission
     * handlers check it.
     */
    protected BaseNcFragment mFragment;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller's callback lives only in memory, so a re-created host cannot resume the flow.
        if (savedInstanceState != null) {
            final Fragment restored = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (restored instanceof BaseNcFragment) {
                ((BaseNcFragment) restored).onFinishActivityWhenRestoreState();
            }
            finish();
            return;
        }

        final String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        try {
            // Needs a no-argument constructor; a missing extra, an unknown class or a failing
            // constructor all land in the catch and finish the activity.
            mFragment = (BaseNcFragment) Class.forName(fragmentClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtils.e(TAG, "Cannot create the fragment " + fragmentClass, e);
            finish();
            return;
        }
        final Bundle arguments = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        // The fragment always gets a Bundle, empty when no arguments were sent.
        mFragment.setArguments(arguments != null ? arguments : new Bundle());
        // The tag is what the restore branch looks up on re-creation.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment, FRAGMENT_TAG)
                .commit();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // A true result means the fragment handled back, so the activity stays open.
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Requests made through ActivityCompat with this activity come back here, not to the fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFragment != null) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
