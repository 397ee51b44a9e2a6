/*
 * Subclasses gather URI, authentication and tuning values through the constructors and setters,
 * then build their transport in create() with the help of getConnectOptions. getConnectOptions
 * writes the stored proxy, keep-alive, timeout and compression into the SshOptions object and
 * returns that same object. An SshOptions has to be supplied by the three-argument constructor or
 * by setSshOptions before getConnectOptions runs, since the two-argument constructor leaves it
 * null.
 */
package com.server.auditor.ssh.client.ssh.creators.transport.ssh.base;

import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.ssh.settings.compression.CompressionLevel;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.net.URI;

/**
 * Connection settings shared by the SSH transport creators; subclasses build the transport from
 * them in create().
 */
public abstract class BaseTransportCreator<T> implements TransportFactory<T> {

    protected URI mUri;
    protected Authentication mAuth;
    protected SshOptions mSshOptions;
    protected Proxy mProxy;
    protected ChainingHost mChainingHost;
    /**
     * This and the two fields below are zero until set, and getConnectOptions passes them on as
     * they are.
     */
    protected int mKeepAliveIntervalSeconds;
    protected int mKeepAliveMaxCount;
    protected int mTimeout;
    /**
     * Defaults to None, so compression stays off unless a caller sets a level.
     */
    protected CompressionLevel mCompressionLevel = CompressionLevel.None;
    protected String mCharset;

    public BaseTransportCreator(URI uri, Authentication auth) {
        mUri = uri;
        mAuth = auth;
    }

    public BaseTransportCreator(URI uri, Authentication auth, SshOptions sshOptions) {
        this(uri, auth);
        mSshOptions = sshOptions;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public void setCompressionLevel(CompressionLevel compressionLevel) {
        mCompressionLevel = compressionLevel;
    }

    public void setKeepAliveIntervalSeconds(int keepAliveIntervalSeconds) {
        mKeepAliveIntervalSeconds = keepAliveIntervalSeconds;
    }

    public void setKeepAliveMaxCount(int keepAliveMaxCount) {
        mKeepAliveMaxCount = keepAliveMaxCount;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public void setSshOptions(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }

    /**
     * Hands proxy, keep-alive, timeout and compression to the SshOptions the transport connects
     * with.
     */
    protected SshOptions getConnectOptions() {
        // Without a proxy the options keep whatever proxy settings they already hold.
        if (mProxy != null) {
            mSshOptions.setProxyOptions(mProxy.toProxyOptions());
        }
        mSshOptions.setKeepAliveInterval(mKeepAliveIntervalSeconds);
        mSshOptions.setKeepAliveWantReply(mKeepAliveMaxCount);
        mSshOptions.setTimeout(mTimeout);
        // The enum is reduced to its numeric level here.
        mSshOptions.setCompressionLevel(mCompressionLevel.getLevel());
        // This is the same instance as mSshOptions, so a setter called later reaches the options
        // only after another call to this method.
        return mSshOptions;
    }
}
