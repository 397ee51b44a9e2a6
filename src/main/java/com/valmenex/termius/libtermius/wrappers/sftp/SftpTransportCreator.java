package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.creators.transport.ssh.base.BaseTransportCreator;
import com.valmenex.termius.libtermius.ProxyOptions;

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
        if (mProxy != null) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setHost(mProxy.getHost());
            proxyOptions.setPort(mProxy.getPort());
            Identity identity = mProxy.getIdentity();
            if (identity != null) {
                proxyOptions.setUsername(identity.getUsername());
                proxyOptions.setPassword(identity.getPassword());
            }
            switch (mProxy.getType()) {
                case http:
                    proxyOptions.setType(1);
                    break;
                case socks4:
                    proxyOptions.setType(2);
                    break;
                case socks:
                    proxyOptions.setType(3);
                    break;
            }
            mSshOptions.setProxyOptions(proxyOptions);
        }
        mSshOptions.setKeepAliveInterval(mKeepAliveIntervalSeconds);
        mSshOptions.setKeepAliveWantReply(mKeepAliveMaxCount);
        mSshOptions.setTimeout(mTimeout);
        mSshOptions.setCompressionLevel(mCompressionLevel.getLevel());
        return new SftpSessionTransport(mSshOptions);
    }
}
