package com.server.auditor.ssh.client.app;

/**
 * Features this build of the app has.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private final boolean mTerminalFeaturesEnabled = true;
    private final boolean mStartupSnippetsEnabled = true;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public boolean isTerminalFeaturesEnabled() {
        return mTerminalFeaturesEnabled;
    }

    public boolean isStartupSnippetsEnabled() {
        return mStartupSnippetsEnabled;
    }
}
