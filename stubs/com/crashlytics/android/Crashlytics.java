// Stand-in for Crashlytics (Fabric crash reporting service, not available here): logs instead of
// reporting.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
