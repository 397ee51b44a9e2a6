/*
 * Static helpers for an Android Context. Showing and hiding the keyboard go through KeyboardUtils,
 * and network availability is read from the system connectivity service.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.server.auditor.ssh.client.helpers.KeyboardUtils;

public final class ClientUtils {

    private ClientUtils() {
    }

    public static void showKeyboard(Context context) {
        KeyboardUtils.showKeyboard(context);
    }

    /**
     * Only an activity has a window to hide the keyboard from; other contexts are ignored.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            KeyboardUtils.hideKeyboard(context, ((Activity) context).getWindow().getDecorView());
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline; otherwise
        // the result is whether the active network reports being connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
