package com.valmenex.terminal.transport.common.base;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection log of one transport. Lines are numbered from 1; a listener hears each new line
 * on the thread that logged it.
 */
public class TransportLogger {

    public interface LogLineListener {
        void onLogLineReceived(Pair<Integer, String> logLine);
    }

    private final List<String> mLines = new ArrayList<>();
    private volatile String mErrorMessage;
    private volatile LogLineListener mLogLineListener;

    public void log(String line) {
        int number;
        synchronized (mLines) {
            mLines.add(line);
            number = mLines.size();
        }
        LogLineListener listener = mLogLineListener;
        if (listener != null) {
            listener.onLogLineReceived(new Pair<>(number, line));
        }
    }

    /**
     * Logs the line and keeps it as the error message.
     */
    public void logError(String error) {
        mErrorMessage = error;
        log(error);
    }

    public String getLog() {
        synchronized (mLines) {
            return TextUtils.join("\n", mLines);
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setLogLineListener(LogLineListener listener) {
        mLogLineListener = listener;
    }
}
