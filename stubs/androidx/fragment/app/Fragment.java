// Stand-in for androidx.fragment.app.Fragment (androidx.fragment): a thin layer over the platform
// android.app.Fragment, hosted by FragmentActivity's getFragmentManager(). registerForActivityResult
// is built on startActivityForResult/onActivityResult with a request code per registration.
package androidx.fragment.app;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
    private static final int FIRST_RESULT_REQUEST_CODE = 0xF000;

    private final List<Registration<?, ?>> mRegistrations = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        // This registers at any time, while androidx's Fragment throws IllegalStateException when
        // registerForActivityResult is called after the fragment is created.
        final int requestCode = FIRST_RESULT_REQUEST_CODE + mRegistrations.size();
        mRegistrations.add(new Registration<>(requestCode, contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(getContext(), input), requestCode);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Registration<?, ?> registration : mRegistrations) {
            if (registration.requestCode == requestCode) {
                registration.dispatch(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final class Registration<I, O> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        void dispatch(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
