/*
 * Base of the terminal transports: it keeps the transport type and one volatile Listener, and its
 * notify methods pass connection, data, terminal-type, OS-type and history events to that
 * listener, dropping them when none is set. Subclasses implement connect, disconnect, write and
 * resizeImpl, and resize() only forwards to resizeImpl. runOnUiThread posts work to the main
 * looper for subclasses that must reach the UI thread.
 */
package com.valmenex.terminal.transport.common.base;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TerminalTransportUtils;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.util.List;

/**
 * Terminal transport (SSH shell, telnet, mosh, local shell). Its listener, the terminal session,
 * is told on whatever thread the subclass calls the notify methods from.
 */
public abstract class Transport {

    /**
     * The shown subclasses reuse the same char buffer on every read, so onData's buffer is valid
     * only up to length and only during the call; a listener that keeps data must copy it.
     */
    public interface Listener {
        void onConnected();

        void onClose();

        void onFail(Exception e);

        void onData(char[] buffer, int length);

        void onTerminalTypeDetected(String terminalType);

        void onOsTypeDetected(OsType osType);

        void onHistoryCommandsFetched(List<String> commands);
    }

    /**
     * One Handler bound to the main Looper, shared by every transport instance.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final TransportType mTransportType;
    /**
     * Copied into a local in each notify method, so the null check and the call use the same
     * listener even when another thread swaps or clears it.
     */
    private volatile Listener mListener;
    /**
     * Null until onTerminalSessionTypeUpdate is called, so getTerminalSessionTypeUtils() may
     * return null.
     */
    private TerminalTransportUtils mTerminalTransportUtils;

    public Transport(TransportType transportType) {
        mTransportType = transportType;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    public void setTransportListener(Listener listener) {
        mListener = listener;
    }

    protected void runOnUiThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    protected TerminalTransportUtils getTerminalSessionTypeUtils() {
        return mTerminalTransportUtils;
    }

    protected void onTerminalSessionTypeUpdate(TerminalTransportUtils terminalTransportUtils) {
        mTerminalTransportUtils = terminalTransportUtils;
    }

    protected void notifyOnConnected() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onConnected();
        }
    }

    protected void notifyOnClose() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onClose();
        }
    }

    protected void notifyOnFail(Exception e) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onFail(e);
        }
    }

    protected void notifyOnData(char[] buffer, int length) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onData(buffer, length);
        }
    }

    protected void notifyOnTerminalTypeDetected(String terminalType) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onTerminalTypeDetected(terminalType);
        }
    }

    protected void notifyOnOsTypeDetected(OsType osType) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onOsTypeDetected(osType);
        }
    }

    protected void notifyOnHistoryCommandsFetched(List<String> commands) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onHistoryCommandsFetched(commands);
        }
    }

    /**
     * Sends a new terminal size to the remote side.
     */
    public boolean resize(int cols, int rows, int pixelWidth, int pixelHeight) {
        // The result is whatever the subclass reports; LocalSessionTransport, for example, returns
        // true when no process exists yet and only stores the size.
        return resizeImpl(cols, rows, pixelWidth, pixelHeight);
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract List<String> getHistoryCommands();

    public abstract TransportLogger getLogger();

    public abstract OsType getOSType();

    public abstract boolean isConnected();

    protected abstract boolean resizeImpl(int cols, int rows, int pixelWidth, int pixelHeight);

    public abstract void write(byte[] data);
}
