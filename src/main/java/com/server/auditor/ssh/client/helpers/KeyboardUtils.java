package com.server.auditor.ssh.client.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static wrappers around InputMethodManager. Each call does nothing when the service is
 * unavailable.
 */
public class KeyboardUtils {

    /**
     * Toggles virtual keyboard.
     *
     * @param context activity context.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than shows, so a keyboard that is already visible gets hidden.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hide virtual keyboard.
     *
     * @param context activity context.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the soft keyboard when a view is given and either extra is set
     * or flags is not.
     *
     * @param ctx   activity context.
     * @param view  view that must be present for the toggle.
     * @param extra forces the toggle when set.
     * @param flags skips the toggle when set, unless extra is set.
     */
    public static void toggleKeyboard(Context ctx, View view, boolean extra,
                                      boolean flags) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view is only checked for presence; the toggle does not target it.
            if (view == null) return;
            if (extra || !flags) {
                imm.toggleSoftInput(0, 0);
            }
        }
    }
}
