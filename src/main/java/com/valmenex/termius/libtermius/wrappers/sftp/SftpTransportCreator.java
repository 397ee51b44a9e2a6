package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.creators.transport.ssh.base.BaseTransportCreator;

import java.net.URI;

/**
 * Builds the SFTP transport. The connection is described by the SshOptions set on this creator;
 * proxy, keep-alive, timeout and compression settings are handed to them here.
 */
public class SftpTransportCreator extends BaseTransportCreator<SftpSessionTransport> {

    public SftpTransportCreator(URI uri, Identity identity) {
        super(uri, identity);
    }

    @Override
    public SftpSessionTransport create() {
        return new SftpSessionTransport(getConnectOptions());
    }
}
