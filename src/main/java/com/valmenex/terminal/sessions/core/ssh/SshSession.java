package com.valmenex.terminal.sessions.core.ssh;

import com.valmenex.terminal.sessions.base.listeners.state.SessionStateListener;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.listeners.state.TransportStateListener;

/**
 * Base of all sessions. connect() runs the transport's connect on a new thread; the state
 * listener (may be null) is called on the thread the transport reports from.
 */
public abstract class SshSession {

    private volatile SessionStateListener mSessionStateListener;

    public void setOnSessionStateChangedListener(SessionStateListener listener) {
        mSessionStateListener = listener;
    }

    /**
     * Starts connecting and returns at once. An exception thrown by the transport's connect is
     * reported as a failure.
     */
    public void connect() {
        new Thread(() -> {
            try {
                connectImpl();
            } catch (Exception e) {
                notifyOnFailed(e);
            }
        }, getClass().getSimpleName() + "-connect").start();
    }

    /**
     * Blocking connect of the transport, run on the connect thread.
     */
    protected abstract void connectImpl() throws Exception;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract TransportLogger getSessionLogger();

    /**
     * The screen showing the session went away; the listener is told.
     */
    public void pause() {
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * The screen showing the session is back; the listener is told.
     */
    public void resume() {
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onResume();
        }
    }

    protected void notifyOnConnect() {
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onConnect();
        }
    }

    protected void notifyOnDisconnect() {
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onDisconnect();
        }
    }

    /**
     * Logs the failure as the session's error (unless the transport already logged one) and
     * tells the listener.
     */
    protected void notifyOnFailed(Exception e) {
        TransportLogger logger = getSessionLogger();
        if (logger != null && logger.getErrorMessage() == null) {
            logger.logError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onFailed(e);
        }
    }

    protected void notifyOnMetadataUpdate() {
        SessionStateListener listener = mSessionStateListener;
        if (listener != null) {
            listener.onMetadataUpdate();
        }
    }

    /**
     * Listener for sessions over a TerminalTransport: passes its calls on to the session listener.
     */
    protected TransportStateListener createTransportStateListener() {
        return new TransportStateListener() {
            @Override
            public void onConnected() {
                notifyOnConnect();
            }

            @Override
            public void onDisconnected() {
                notifyOnDisconnect();
            }

            @Override
            public void onFail(Exception e) {
                notifyOnFailed(e);
            }

            @Override
            public void onMetaData() {
                notifyOnMetadataUpdate();
            }
        };
    }
}
