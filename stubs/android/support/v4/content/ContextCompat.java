// Stand-in for the support library's android.support.v4.content.ContextCompat (support-v4 is
// not available): only getColor.
package android.support.v4.content;

import android.content.Context;
import android.os.Build;

public final class ContextCompat {

    private ContextCompat() {
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        return Build.VERSION.SDK_INT >= 23 ? context.getColor(id) : context.getResources().getColor(id);
    }
}
