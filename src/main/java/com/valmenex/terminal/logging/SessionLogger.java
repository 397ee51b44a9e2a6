package com.valmenex.terminal.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to a shared StringBuilder, to trace races between session callbacks.
 */
public final class SessionLogger {

    private SessionLogger() {
    }

    public static void log(StringBuilder sb, String tag, String message) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (sb) {
            sb.append(time).append(' ').append(tag).append(": ").append(message).append('\n');
        }
    }
}
