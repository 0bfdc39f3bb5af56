// Stand-in for the shrunk support library's context helper, whose shrunk copy is not available
// here; it hands on to ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
