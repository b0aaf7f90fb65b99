// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment): a plain Activity whose
// platform getFragmentManager() hosts androidx.fragment.app.Fragment (a platform Fragment here).
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike androidx's FragmentActivity, this has no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
