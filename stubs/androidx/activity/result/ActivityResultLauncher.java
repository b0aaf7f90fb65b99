// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity): starts the
// request registered by androidx.fragment.app.Fragment.registerForActivityResult.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    /**
     * Only launch(input) here, and it is abstract; the androidx class also declares unregister and
     * getContract.
     */
    public abstract void launch(I input);
}
