package com.valmenex.terminal.sessions.base.listeners.state;

/**
 * State changes of a session. Called from the thread the transport reports on.
 */
public interface SessionStateListener {
    void onConnect();

    void onDisconnect();

    void onFailed(Exception e);

    void onPause();

    void onResume();

    void onMetadataUpdate();
}
