/*
 * Receives a chunk of SSH output held in the first bytesRead chars of buffer.
 */
package com.valmenex.terminal.transport.ssh.listeners;

public interface SshClientDataListener {
    void onDataRead(char[] buffer, int bytesRead);
}
