/*
 * Sets up the shared AppComponents when the process starts, before other code can ask for them,
 * and registers an activity lifecycle tracker. It also keeps a process-wide cold-start flag.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;

public class TermiusApplication extends Application {

    /**
     * True until the first activity of this process has started.
     */
    private static boolean sIsColdStart = true;

    public static boolean isColdStart() {
        return sIsColdStart;
    }

    public static void setColdStart(boolean isColdStart) {
        sIsColdStart = isColdStart;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any call to AppComponents.getInstance, which returns null until this
        // point.
        AppComponents.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }
}
