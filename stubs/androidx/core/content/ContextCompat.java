/*
 * Stand-in for androidx.core's ContextCompat: getColor, answered by the platform Context.getColor.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
