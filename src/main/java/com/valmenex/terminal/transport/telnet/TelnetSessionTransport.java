/*
 * Runs a terminal over telnet with the commons-net TelnetClient. connect() registers handlers for
 * terminal type, echo, suppress-go-ahead and window size, connects (port 23 when none is set) and
 * starts a reader thread. That thread decodes output with mCharset, passes each chunk to the
 * listener and scans it for login and password prompts until the password is sent. resizeImpl
 * sends NAWS subnegotiations; write() sends input and flushes at once.
 */
package com.valmenex.terminal.transport.telnet;

import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.utils.CharsetUtils;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Telnet terminal (commons-net TelnetClient). Answers the peer's first login and password
 * prompts with the identity's user and password; after that the user types.
 */
public class TelnetSessionTransport extends Transport {

    private static final int DEFAULT_PORT = 23;
    /** Tail of the output kept to spot a prompt split over reads. */
    private static final int PROMPT_TAIL = 64;

    private final TransportLogger mLogger = new TransportLogger();
    private final TelnetOptions mOptions;
    private final Charset mCharset;
    private final TelnetClient mClient;
    private final StringBuilder mPromptTail = new StringBuilder();
    private boolean mUserSent;
    private boolean mPasswordSent;
    /**
     * Last size given to resizeImpl, 80x24 until then; connect() puts it into the window-size
     * option handler.
     */
    private volatile int mCols = 80;
    private volatile int mRows = 24;

    public TelnetSessionTransport(TelnetOptions options, String charset) {
        super(TransportType.Telnet);
        mOptions = options;
        mCharset = CharsetUtils.toCharset(charset);
        mClient = new TelnetClient(options.getTerminalType());
    }

    @Override
    public void connect() throws Exception {
        int port = mOptions.getPort() != null ? mOptions.getPort() : DEFAULT_PORT;
        mLogger.log(String.format("Connecting to %s:%d", mOptions.getHost(), port));
        mClient.addOptionHandler(new TerminalTypeOptionHandler(mOptions.getTerminalType(), false, false, true, false));
        // Accepts the server's offer to echo input without asking for it.
        mClient.addOptionHandler(new EchoOptionHandler(false, false, false, true));
        mClient.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
        // Offers NAWS with the stored size and accepts the peer's request for it; resizeImpl
        // checks the local option state this negotiation sets.
        mClient.addOptionHandler(new WindowSizeOptionHandler(mCols, mRows, true, false, true, false));
        mClient.connect(mOptions.getHost(), port);
        mLogger.log("Connected");
        notifyOnConnected();
        new Thread(this::readOutput, "TelnetSessionTransport-read").start();
    }

    private void readOutput() {
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(mClient.getInputStream(), mCharset)) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                notifyOnData(buffer, count);
                // Called after notifyOnData on the same thread, so the listener gets the prompt
                // before the answer is written.
                answerLoginPrompt(buffer, count);
            }
        } catch (IOException e) {
            mLogger.log(e.toString());
        }
        mLogger.log("Connection closed");
        notifyOnClose();
    }

    private void answerLoginPrompt(char[] buffer, int count) {
        if (mPasswordSent) {
            return;
        }
        // Only the last 64 chars are kept, so 100 buffered chars lose their first 36, and a prompt
        // split over reads such as "log" then "in: " still matches.
        mPromptTail.append(buffer, 0, count);
        if (mPromptTail.length() > PROMPT_TAIL) {
            mPromptTail.delete(0, mPromptTail.length() - PROMPT_TAIL);
        }
        // Trimmed so a prompt ending in a space or newline still matches; lowercased with
        // Locale.ROOT so "Login:" matches under any default locale.
        String text = mPromptTail.toString().trim().toLowerCase(Locale.ROOT);
        // The user is sent at most once and only when the options carry one; clearing the tail
        // stops the same prompt from matching again.
        if (!mUserSent && mOptions.getUser() != null
                && (text.endsWith("login:") || text.endsWith("username:"))) {
            mUserSent = true;
            mPromptTail.setLength(0);
            write((mOptions.getUser() + "\r\n").getBytes(mCharset));
        } else if (mOptions.getPassword() != null && text.endsWith("password:")) {
            mPasswordSent = true;
            mPromptTail.setLength(0);
            write((mOptions.getPassword() + "\r\n").getBytes(mCharset));
        }
    }

    @Override
    public void disconnect() throws Exception {
        if (mClient.isConnected()) {
            mClient.disconnect();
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
        return OsType.Unknown;
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    /**
     * Sends the new size (NAWS) when the peer agreed to get it.
     */
    @Override
    protected boolean resizeImpl(int cols, int rows, int pixelWidth, int pixelHeight) {
        mCols = cols;
        mRows = rows;
        // Without a connection or an agreed NAWS option, the size is only stored for the next
        // connect.
        if (!mClient.isConnected() || !mClient.getLocalOptionState(TelnetOption.WINDOW_SIZE)) {
            return false;
        }
        try {
            // NAWS payload is width then height as 16-bit big-endian values: 132 cols and 50 rows
            // give 0,132,0,50, and 300 cols give 1,44.
            mClient.sendSubnegotiation(new int[]{TelnetOption.WINDOW_SIZE,
                    (cols >> 8) & 0xff, cols & 0xff, (rows >> 8) & 0xff, rows & 0xff});
            return true;
        } catch (IOException e) {
            mLogger.log(e.toString());
            return false;
        }
    }

    @Override
    public void write(byte[] data) {
        if (!mClient.isConnected()) {
            return;
        }
        try {
            OutputStream out = mClient.getOutputStream();
            out.write(data);
            // The client holds back the LF of a CR until the next byte; Enter must go out now.
            if (data.length > 0 && data[data.length - 1] == '\r') {
                out.write('\n');
            }
            out.flush();
        } catch (IOException e) {
            // A failed write is kept as the logger's error message and not rethrown.
            mLogger.logError(e.toString());
        }
    }
}
