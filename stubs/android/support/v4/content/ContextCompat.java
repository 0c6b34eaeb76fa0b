package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat, which no registry here serves: handed on to
 * the platform's Context.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
