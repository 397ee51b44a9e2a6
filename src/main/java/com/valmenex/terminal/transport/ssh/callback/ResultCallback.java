package com.valmenex.terminal.transport.ssh.callback;

/**
 * SSHClient result of command execution.
 */
public interface ResultCallback {

    /**
     * Receives the output of one executed command as a single string.
     */
    void onResult(String result);
}
