/*
 * Stand-in for androidx.browser's CustomTabsIntent: a plain ACTION_VIEW intent that launchUrl
 * starts with the given URL, so the caller's package choice (intent.setPackage) decides the browser.
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        public CustomTabsIntent build() {
            // A bare ACTION_VIEW intent; the androidx Builder also adds the Custom Tabs extras.
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
