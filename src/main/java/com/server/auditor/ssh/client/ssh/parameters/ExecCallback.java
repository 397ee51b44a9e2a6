package com.server.auditor.ssh.client.ssh.parameters;

import android.content.SharedPreferences;

import com.valmenex.terminal.transport.ssh.settings.compression.CompressionLevel;

/**
 * Connection settings from the default SharedPreferences.
 * <p>
 * The one list of the app's preference keys. Numbers are stored as strings (the way list and
 * text preferences keep them); an unparsable value counts as the default.
 * <ul>
 * <li>{@link #KEY_COMPRESSION_LEVEL} "compression_level_new": String index into CompressionLevel
 * (0 none, 1 low, 2 medium, 3 high), default "0" (also read by SftpSessionHelper)</li>
 * <li>{@link #KEY_KEEP_ALIVE_INTERVAL} "keep_alive_interval": String seconds, default "60"</li>
 * <li>{@link #KEY_KEEP_ALIVE_MAX_COUNT} "keep_alive_max_count": String, default "3"</li>
 * <li>{@link #KEY_TIMEOUT} "connection_timeout": String seconds, default "30"</li>
 * <li>{@link #KEY_OS_DETECTION} "os_detection": boolean, default true</li>
 * <li>{@link #KEY_HISTORY_PARSING} "history_parsing": boolean, default true</li>
 * <li>{@link #KEY_TERMINAL_TYPE} "terminal_type": String, default "xterm-256color"
 * (SessionParameters)</li>
 * <li>{@link #KEY_SCROLLBACK_SIZE} "scrollback_size": String lines, default "1000"
 * (SessionParameters)</li>
 * <li>{@link #KEY_SSH_AGENT} "ssh_agent_enabled": boolean, default false (AppPreferences)</li>
 * <li>{@link #KEY_HISTORY_COUNT} "history_records_count": int, sessions recorded in the connection
 * history (AppPreferences)</li>
 * </ul>
 * Keys read directly by other classes: "notification" and "expanded_notifications"
 * (boolean, default true; SessionStorageService), "terminal_session_counter" (int, SessionManager),
 * "key_autocomplete_state" (int) and R.string.settings_key_enable_ac_for_new_connection (boolean,
 * default true; TerminalConnectionManager).
 */
public class ExecCallback {

    public static final String KEY_COMPRESSION_LEVEL = "compression_level_new";
    public static final String KEY_KEEP_ALIVE_INTERVAL = "keep_alive_interval";
    public static final String KEY_KEEP_ALIVE_MAX_COUNT = "keep_alive_max_count";
    public static final String KEY_TIMEOUT = "connection_timeout";
    public static final String KEY_OS_DETECTION = "os_detection";
    public static final String KEY_HISTORY_PARSING = "history_parsing";
    public static final String KEY_TERMINAL_TYPE = "terminal_type";
    public static final String KEY_SCROLLBACK_SIZE = "scrollback_size";
    public static final String KEY_SSH_AGENT = "ssh_agent_enabled";
    public static final String KEY_HISTORY_COUNT = "history_records_count";

    protected final SharedPreferences mPreferences;

    public ExecCallback(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public CompressionLevel getCompressionLevel() {
        return CompressionLevel.toLevel(CompressionLevel.fromIndex(getInt(KEY_COMPRESSION_LEVEL, 0)));
    }

    public int getKeepAliveIntervalSeconds() {
        return getInt(KEY_KEEP_ALIVE_INTERVAL, 60);
    }

    public int getKeepAliveMaxCount() {
        return getInt(KEY_KEEP_ALIVE_MAX_COUNT, 3);
    }

    /**
     * Connect timeout in seconds.
     */
    public int getTimeout() {
        return getInt(KEY_TIMEOUT, 30);
    }

    public boolean isOsDetectionAllowed() {
        return mPreferences.getBoolean(KEY_OS_DETECTION, true);
    }

    public boolean isHistoryParsingAllowed() {
        return mPreferences.getBoolean(KEY_HISTORY_PARSING, true);
    }

    protected int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(mPreferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
