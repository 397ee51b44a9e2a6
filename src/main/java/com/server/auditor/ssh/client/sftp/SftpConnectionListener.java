/*
 * Receives an SFTP connection's outcome: the ready SftpManager, a failure message, or
 * disconnection.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

public interface SftpConnectionListener {

    void onConnected(SftpManager sftpManager);

    void onConnectionFailed(String message);

    void onDisconnected();
}
