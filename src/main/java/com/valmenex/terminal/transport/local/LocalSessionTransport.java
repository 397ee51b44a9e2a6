/*
 * Runs the program at mPath in a PtyProcess. connect() starts it with the last known size, reports
 * connected, then starts a reader thread that decodes the output with mCharset and passes each
 * chunk to the listener until end of stream, then reports close. Before connect, write() drops its
 * data and resizeImpl() only stores the size.
 */
package com.valmenex.terminal.transport.local;

import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.utils.CharsetUtils;
import com.valmenex.termius.pty.PtyProcess;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Local shell on a pseudo terminal. Output is decoded with the connection's charset and read on
 * a thread of its own; the transport closes when the process ends.
 */
public class LocalSessionTransport extends Transport {

    private final TransportLogger mLogger = new TransportLogger();
    private final String mPath;
    private final Charset mCharset;
    private volatile PtyProcess mProcess;
    // Size used when the process starts; resize() may come before connect().
    private volatile int mCols = 80;
    private volatile int mRows = 24;

    public LocalSessionTransport(String path, String charset) {
        this(TransportType.Local, path, charset);
    }

    protected LocalSessionTransport(TransportType type, String path, String charset) {
        super(type);
        mPath = path;
        // An empty, unsupported or malformed charset name falls back to UTF-8.
        mCharset = CharsetUtils.toCharset(charset);
    }

    /**
     * Overridden by MoshClientSessionTransport to start the mosh client instead; here the process
     * gets a one-element command list and an empty HashMap.
     */
    protected PtyProcess startProcess(int cols, int rows) throws IOException {
        mLogger.log("Starting " + mPath);
        return new PtyProcess(Collections.singletonList(mPath), new HashMap<>(), cols, rows);
    }

    @Override
    public void connect() throws Exception {
        // Uses the size stored by any earlier resize(), 80x24 otherwise; if startProcess throws,
        // no event is sent and no reader thread starts.
        mProcess = startProcess(mCols, mRows);
        notifyOnConnected();
        // mProcess is assigned before this thread starts, which readOutput relies on since it
        // reads mProcess without a null check.
        new Thread(this::readOutput, getClass().getSimpleName() + "-read").start();
    }

    private void readOutput() {
        char[] buffer = new char[4096];
        // Closing the reader closes the process input stream too; the 4096-char buffer is reused,
        // so listeners see valid chars only up to count.
        try (Reader reader = new InputStreamReader(mProcess.getInputStream(), mCharset)) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                notifyOnData(buffer, count);
            }
        } catch (IOException e) {
            // A read error ends the loop like end of stream: it is only logged, not reported as a
            // failure, and close is still sent.
            mLogger.log(e.toString());
        }
        mLogger.log("Process ended");
        notifyOnClose();
    }

    @Override
    public void disconnect() throws Exception {
        PtyProcess process = mProcess;
        if (process != null) {
            // Sends no event itself; close is reported only by the reader thread when the output
            // stream ends.
            process.destroy();
        }
    }

    @Override
    public List<String> getHistoryCommands() {
        return Collections.emptyList();
    }

    @Override
    public TransportLogger getLogger() {
        return mLogger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    public boolean isConnected() {
        PtyProcess process = mProcess;
        // False before connect and once the process has exited.
        return process != null && process.isAlive();
    }

    @Override
    protected boolean resizeImpl(int cols, int rows, int pixelWidth, int pixelHeight) {
        // Stored first so a later connect() starts at this size; with no process yet the call
        // counts as successful.
        mCols = cols;
        mRows = rows;
        PtyProcess process = mProcess;
        return process == null || process.resize(cols, rows);
    }

    @Override
    public void write(byte[] data) {
        PtyProcess process = mProcess;
        if (process == null) {
            return;
        }
        try {
            // A failed write is kept as the logger's error message and not rethrown.
            process.write(data);
        } catch (IOException e) {
            mLogger.logError(e.toString());
        }
    }
}
