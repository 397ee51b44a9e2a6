/*
 * Feature switches as one shared instance. Both switches return true with no condition, so every
 * feature they guard is on.
 */
package com.server.auditor.ssh.client.app;

/**
 * Features this build of the app has.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public boolean isTerminalFeaturesEnabled() {
        return true;
    }

    public boolean isStartupSnippetsEnabled() {
        return true;
    }
}
