package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppComponents;

/**
 * App lock. With a PIN in the default preferences, going to the background locks the app, and
 * the next activity shown while locked opens PinCodeActivity. Without a PIN nothing is asked.
 */
public class PinCodeLock {

    public static final String KEY_PIN_CODE = "pin_code";
    private static final String KEY_LOCKED = "pin_code_locked";

    public void onAppForeground(Activity activity) {
        askIfLocked(activity);
    }

    public void onActivityShown(Activity activity) {
        askIfLocked(activity);
    }

    public void onAppBackground(Activity activity) {
        SharedPreferences preferences = getPreferences();
        if (preferences.contains(KEY_PIN_CODE)) {
            preferences.edit().putBoolean(KEY_LOCKED, true).apply();
        }
    }

    /**
     * Unlocks when the pin is the stored one.
     */
    boolean unlock(Context context, String pin) {
        SharedPreferences preferences = getPreferences();
        if (!pin.equals(preferences.getString(KEY_PIN_CODE, null))) {
            return false;
        }
        preferences.edit().remove(KEY_LOCKED).apply();
        return true;
    }

    private void askIfLocked(Activity activity) {
        SharedPreferences preferences = getPreferences();
        if (!(activity instanceof PinCodeActivity) && preferences.contains(KEY_PIN_CODE)
                && preferences.getBoolean(KEY_LOCKED, false)) {
            activity.startActivity(new Intent(activity, PinCodeActivity.class));
        }
    }

    private SharedPreferences getPreferences() {
        return AppComponents.getInstance().getSharedPreferences();
    }
}
