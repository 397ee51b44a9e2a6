package com.valmenex.terminal.transport.ssh.listeners;

import java.util.List;

public interface SshClientStateListener {
    void onConnected();

    void onDisconnected();

    void onFailed(Exception e);

    /**
     * Output lines of a command run on its own exec channel next to the shell.
     */
    default void onExec(String command, List<String> output) {
    }
}
