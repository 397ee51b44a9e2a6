/*
 * Counts started activities to tell when the whole app moves between foreground and background.
 * When the count goes from zero to one, the pin-code lock is told the app came to the foreground
 * and a stop-background-timer event is posted. When the count falls back to zero, the lock is told
 * the app went to the background and a start-background-timer event is posted. The count is
 * correct only if every start callback is matched by a stop.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.server.auditor.ssh.client.pincode.PinCodeLock;
import com.server.auditor.ssh.client.sessions.events.StartBackgroundTimerEvent;
import com.server.auditor.ssh.client.sessions.events.StopBackgroundTimerEvent;
import com.server.auditor.ssh.client.utils.EventBus;

import logging.core.AppLogger;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    // Number of started activities; zero means the app is in the background.
    private int startedActivityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AppLogger.log("AppController status > onActivityCreated: activities " + startedActivityCount + " is cold start = " + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLogger.log("AppController status > onActivityDestroyed: activities " + startedActivityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check runs before the increment, so only the first start after zero counts as a
        // foreground transition.
        if (startedActivityCount == 0) {
            AppLogger.log("AppController status > onActivityStarted:  app went to foreground");
            new PinCodeLock().onAppForeground(activity);
            EventBus.getInstance().post(new StopBackgroundTimerEvent());
        } else {
            new PinCodeLock().onActivityShown(activity);
        }
        startedActivityCount++;
        // Cleared on every start, so cold start stays true only until the first activity starts.
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing first means the activity being stopped is no longer counted when zero is
        // checked.
        startedActivityCount--;
        if (startedActivityCount == 0) {
            AppLogger.log("AppController status > onActivityStopped: app went to background");
            new PinCodeLock().onAppBackground(activity);
            // The timeout is read from shared preferences each time and is -1 when no value is
            // stored.
            EventBus.getInstance().post(new StartBackgroundTimerEvent(AppComponents.getInstance()
                    .getSharedPreferences().getLong(StartBackgroundTimerEvent.KEY_TIMEOUT_MILLIS, -1)));
        }
    }
}
