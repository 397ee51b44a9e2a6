/*
 * Wires a Transport's callbacks into a TerminalEmulator and TerminalBuffer, and writes typed text
 * back through the same transport. Output arrives in onData on the transport's thread: it is
 * parsed into the buffer first, then scanned for a snippet exit status. A one-shot snippet
 * listener is armed by setOnSnippetResultListener, turned into a trailing echo line by the next
 * sendText that ends a line, and fired by checkSnippetResult; the three share their state under
 * mSnippetLock. An initial command has to be set before onConnected runs to be sent.
 */
package com.valmenex.terminal.sessions;

import com.valmenex.terminal.emulator.TerminalBuffer;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.core.AppLogger;

/**
 * Interactive terminal over a Transport. Remote output goes through the emulator into the
 * buffer; typed text is encoded with the session's charset and written to the transport.
 */
public class TerminalSession extends SshSession {

    public interface OnSnippetResultListener {
        void onSnippetResult(String exitCode);
    }

    /** Printed by the line sent after a snippet, followed by the snippet's exit status. */
    private static final String SNIPPET_EXIT_MARKER = "__snippet_exit:";
    /**
     * The remote shell expands $? to the status of the line sent just before this one, so a status
     * of 0 prints "__snippet_exit:0".
     */
    private static final String SNIPPET_EXIT_COMMAND = "echo \"" + SNIPPET_EXIT_MARKER + "$?\"\n";
    /**
     * A non-digit must follow the digits, so a status cut by a chunk boundary is not read short:
     * ":12" waits until "7\r" arrives. The shell's echo of the command shows "$?", which never
     * matches.
     */
    private static final Pattern SNIPPET_EXIT_PATTERN =
            Pattern.compile(Pattern.quote(SNIPPET_EXIT_MARKER) + "(\\d+)\\D");
    private static final int SNIPPET_SCAN_LIMIT = 8192;

    private final int mId;
    private final Transport mTransport;
    private final Charset mCharset;
    private final TerminalBuffer mTerminalBuffer;
    private final TerminalEmulator mTerminalEmulator;
    private TransportType mTransportType;
    private String mInitialCommand;
    private volatile boolean mPaused;

    private final Object mSnippetLock = new Object();
    private OnSnippetResultListener mSnippetResultListener;
    private boolean mSnippetArmed;
    /** Output since the exit-status line was sent; null when not waiting for a snippet result. */
    private StringBuilder mSnippetOutput;

    public TerminalSession(int id, Transport transport, int rows, int cols, int pixelWidth,
                           int pixelHeight, Charset charset) {
        mId = id;
        mTransport = transport;
        mCharset = charset;
        mTerminalBuffer = new TerminalBuffer(rows);
        mTerminalEmulator = new TerminalEmulator(mTerminalBuffer);
        // The listener is set in the constructor, after the emulator exists, so data arriving from
        // the transport always has somewhere to go.
        mTransport.setTransportListener(new Transport.Listener() {
            @Override
            public void onConnected() {
                AppLogger.debug("--- terminal session %d connected", mId);
                // The command is read and cleared so it is sent only once. It is sent before the
                // state listener hears of the connection, and a trailing newline is added when
                // missing so the shell runs it.
                String command = mInitialCommand;
                mInitialCommand = null;
                if (command != null && !command.isEmpty()) {
                    sendText(command.endsWith("\n") ? command : command + "\n");
                }
                notifyOnConnect();
            }

            @Override
            public void onClose() {
                notifyOnDisconnect();
            }

            @Override
            public void onFail(Exception e) {
                notifyOnFailed(e);
            }

            @Override
            public void onData(char[] buffer, int length) {
                // The snippet scan sees the raw chars, including escape sequences the emulator
                // drops.
                mTerminalEmulator.append(buffer, length);
                checkSnippetResult(buffer, length);
            }

            @Override
            public void onTerminalTypeDetected(String terminalType) {
                // The terminal type is only used by the transport itself.
            }

            @Override
            public void onOsTypeDetected(OsType osType) {
                notifyOnMetadataUpdate();
            }

            @Override
            public void onHistoryCommandsFetched(List<String> commands) {
                notifyOnMetadataUpdate();
            }
        });
    }

    @Override
    protected void connectImpl() throws Exception {
        mTransport.connect();
    }

    @Override
    public void disconnect() {
        try {
            mTransport.disconnect();
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    @Override
    public boolean isConnected() {
        return mTransport.isConnected();
    }

    @Override
    public TransportLogger getSessionLogger() {
        return mTransport.getLogger();
    }

    public TerminalEmulator getTerminalEmulator() {
        return mTerminalEmulator;
    }

    public TerminalBuffer getTerminalBuffer() {
        return mTerminalBuffer;
    }

    public boolean resize(int rows, int cols, int pixelWidth, int pixelHeight) {
        // The transport takes columns before rows.
        return mTransport.resize(cols, rows, pixelWidth, pixelHeight);
    }

    /**
     * Writes the text to the remote side. When a snippet result listener is armed and the text
     * ends a line, a line printing the exit status follows it.
     */
    public void sendText(String text) {
        // The text is written before the snippet check, so the exit-status line comes after the
        // snippet's own line. Text without a trailing newline leaves the listener armed for a
        // later call.
        mTransport.write(text.getBytes(mCharset));
        boolean sendExitCommand = false;
        synchronized (mSnippetLock) {
            if (mSnippetArmed && text.endsWith("\n")) {
                mSnippetArmed = false;
                mSnippetOutput = new StringBuilder();
                sendExitCommand = true;
            }
        }
        if (sendExitCommand) {
            mTransport.write(SNIPPET_EXIT_COMMAND.getBytes(mCharset));
        }
    }

    /**
     * Arms a one-shot: the exit status of the next line sent is reported to the listener.
     */
    public void setOnSnippetResultListener(OnSnippetResultListener listener) {
        synchronized (mSnippetLock) {
            mSnippetResultListener = listener;
            mSnippetArmed = listener != null;
            // Clearing the output drops any scan in progress for an earlier listener; a null
            // listener disarms.
            mSnippetOutput = null;
        }
    }

    private void checkSnippetResult(char[] buffer, int length) {
        OnSnippetResultListener listener;
        String exitCode;
        synchronized (mSnippetLock) {
            if (mSnippetOutput == null) {
                return;
            }
            // The regex runs over everything gathered so far, so a marker split across chunks
            // still matches.
            mSnippetOutput.append(buffer, 0, length);
            Matcher matcher = SNIPPET_EXIT_PATTERN.matcher(mSnippetOutput);
            if (!matcher.find()) {
                if (mSnippetOutput.length() > SNIPPET_SCAN_LIMIT) {
                    // Past 8192 unmatched chars, only the last marker length plus 16 chars are
                    // kept (31 with this marker). That is enough to hold a marker and status cut
                    // by a chunk boundary while bounding memory.
                    mSnippetOutput.delete(0, mSnippetOutput.length() - SNIPPET_EXIT_MARKER.length() - 16);
                }
                return;
            }
            exitCode = matcher.group(1);
            // The listener and the output are cleared under the lock so the result is reported
            // once; the listener itself runs after the lock is released.
            listener = mSnippetResultListener;
            mSnippetResultListener = null;
            mSnippetOutput = null;
        }
        if (listener != null) {
            listener.onSnippetResult(exitCode);
        }
    }

    public OsType getOsType() {
        return mTransport.getOSType();
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }

    /**
     * The type set by the session creator, else the transport's own type.
     */
    public TransportType getTransportType() {
        return mTransportType != null ? mTransportType : mTransport.getTransportType();
    }

    public void setTransportType(TransportType transportType) {
        mTransportType = transportType;
    }

    public void setInitialCommand(String initialCommand) {
        mInitialCommand = initialCommand;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }
}
