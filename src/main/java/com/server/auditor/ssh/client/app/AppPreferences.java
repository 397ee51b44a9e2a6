package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;

import java.util.Collections;
import java.util.Map;

/**
 * App settings and state kept in the default preferences (keys listed in ExecCallback).
 */
public class AppPreferences {

    private static final AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public boolean isSshAgentEnabled() {
        return preferences().getBoolean(ExecCallback.KEY_SSH_AGENT, false);
    }

    /**
     * Counts one more session recorded in the connection history.
     */
    public void refreshHistoryState() {
        SharedPreferences preferences = preferences();
        preferences.edit().putInt(ExecCallback.KEY_HISTORY_COUNT,
                preferences.getInt(ExecCallback.KEY_HISTORY_COUNT, 0) + 1).apply();
    }

    /**
     * The history state for analytics: "Count" = sessions recorded so far.
     */
    public Map<String, String> getHistoryData() {
        return Collections.singletonMap("Count",
                String.valueOf(preferences().getInt(ExecCallback.KEY_HISTORY_COUNT, 0)));
    }

    private SharedPreferences preferences() {
        return AppComponents.getInstance().getSharedPreferences();
    }
}
