/*
 * The terminal size, pixel size and charset are fixed at construction, while transport type,
 * initial command and the foreground flag come from setters, which must run before create().
 * SessionCreator.create calls createImpl, which asks the factory for a new transport, builds the
 * session with the stored sizes and charset, applies the transport type and initial command, and
 * saves the session under the creator's id before returning it.
 */
package com.server.auditor.ssh.client.ssh.creators.session;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.creators.session.base.SessionCreator;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.utils.CharsetUtils;

import java.nio.charset.Charset;

/**
 * Builds a TerminalSession on a new transport and saves it in the session storage.
 */
public class TerminalSessionCreator extends SessionCreator<TerminalSession, Transport> {

    /**
     * The terminal's starting grid in cells; with the pixel fields below, these are passed
     * unchanged to every session this creator builds.
     */
    private final int mRows;
    private final int mCols;
    private final int mPixelWidth;
    private final int mPixelHeight;
    /**
     * Not final, because setCharset may replace it at any point before create() runs.
     */
    private Charset mCharset;
    /**
     * This and the two fields below stay null or false until their setters run; they are read only
     * inside createImpl.
     */
    private TransportType mTransportType;
    private String mInitialCommand;
    private boolean mIsForeground;

    public TerminalSessionCreator(int id, SessionStorage sessionStorage, int rows, int cols,
                                  int pixelWidth, int pixelHeight, Charset charset,
                                  TransportFactory<? extends Transport> transportFactory) {
        // The int id is widened to the long code kept by the base class.
        super(id, sessionStorage, transportFactory);
        mRows = rows;
        mCols = cols;
        mPixelWidth = pixelWidth;
        mPixelHeight = pixelHeight;
        mCharset = charset;
    }

    /**
     * Replaces the charset given to the constructor; an unknown name gives UTF-8.
     */
    public void setCharset(String charsetName) {
        mCharset = CharsetUtils.toCharset(charsetName);
    }

    public void setTransportType(TransportType transportType) {
        mTransportType = transportType;
    }

    public void setInitialCommand(String initialCommand) {
        mInitialCommand = initialCommand;
    }

    /**
     * Whether the session is saved as a foreground one (the storage then updates its
     * notification).
     */
    public void setTerminalSession(boolean isForeground) {
        mIsForeground = isForeground;
    }

    @Override
    protected TerminalSession createImpl(long code, SessionStorage sessionStorage,
                                         TransportFactory<Transport> transportFactory) {
        // The code started as the int id given to the constructor, so casting it back loses
        // nothing; each call also gets a new transport from the factory.
        TerminalSession session = new TerminalSession((int) code, transportFactory.create(), mRows,
                mCols, mPixelWidth, mPixelHeight, mCharset);
        session.setTransportType(mTransportType);
        session.setInitialCommand(mInitialCommand);
        // Saved only after transport type and initial command are applied, so storage receives a
        // fully configured session; if the factory or the constructor throws, nothing is saved.
        sessionStorage.saveTerminalSession(code, session, mIsForeground);
        return session;
    }
}
