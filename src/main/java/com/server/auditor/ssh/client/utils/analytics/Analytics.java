/*
 * A single shared instance whose trackEvent and logEvent only format their arguments into one
 * debug line through AppLogger.
 */
package com.server.auditor.ssh.client.utils.analytics;

import logging.core.AppLogger;

/**
 * Stand-in for the analytics service: events are only logged, nothing is sent.
 */
public final class Analytics {

    private static final Analytics sInstance = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return sInstance;
    }

    public void trackEvent(String category, String action, String label) {
        AppLogger.debug("Analytics event %s: %s = %s", category, action, label);
    }

    public void logEvent(String name, Object data) {
        AppLogger.debug("Analytics event %s: %s", name, data);
    }
}
