package com.server.auditor.ssh.client.sessions.events;

/**
 * The app went to the background: open sessions are closed after timeoutMillis (negative: never).
 */
public class StartBackgroundTimerEvent {

    /**
     * Preference (long, millis) read when the app goes to the background; absent or negative
     * disables the timer.
     */
    public static final String KEY_TIMEOUT_MILLIS = "background_sessions_timeout_millis";

    public final long timeoutMillis;

    public StartBackgroundTimerEvent(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
