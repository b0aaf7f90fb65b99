/*
 * Stand-in for androidx.core's DrawableCompat: wrap and setTint. A platform Drawable takes a tint
 * itself here, so wrap hands back the same drawable and setTint calls Drawable.setTint.
 */
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {}

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
