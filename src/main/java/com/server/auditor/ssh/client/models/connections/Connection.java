package com.server.auditor.ssh.client.models.connections;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.HostAddressUtils;

import java.net.URI;

/**
 * A host address with its per-protocol settings. getId() is the host's local id for a stored
 * host and the session id for an ActiveConnection; getHostId() is the stored host's id (null when
 * the connection is not a stored host).
 */
public abstract class Connection implements Cloneable {

    private long mId;
    private Long mHostId;
    private String mHost;
    private String mAlias;
    private ConnectionType mType;
    private SshProperties mSshProperties;
    private TelnetProperties mTelnetProperties;
    private LocalProperties mLocalProperties;
    private String mSftpCommand;
    private boolean mSftpEdit;
    private boolean mQuickSftpEdit;

    protected Connection(long id, Long hostId, String host, String alias, ConnectionType type) {
        mId = id;
        mHostId = hostId;
        mHost = host;
        mAlias = alias;
        mType = type;
    }

    /**
     * Copies every field; the settings objects are shared with the source.
     */
    protected Connection(Connection source) {
        this(source.mId, source.mHostId, source.mHost, source.mAlias, source.mType);
        mSshProperties = source.mSshProperties;
        mTelnetProperties = source.mTelnetProperties;
        mLocalProperties = source.mLocalProperties;
        mSftpCommand = source.mSftpCommand;
        mSftpEdit = source.mSftpEdit;
        mQuickSftpEdit = source.mQuickSftpEdit;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Long getHostId() {
        return mHostId;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getAlias() {
        return mAlias;
    }

    public ConnectionType getType() {
        return mType;
    }

    public void setType(ConnectionType type) {
        mType = type;
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    /**
     * The ssh settings, or empty ones (not kept) when there are none.
     */
    public SshProperties getSafeSshProperties() {
        return mSshProperties != null ? mSshProperties : new SshProperties();
    }

    /**
     * The telnet settings, or empty ones (not kept) when there are none.
     */
    public TelnetProperties getSafeTelnetProperties() {
        return mTelnetProperties != null ? mTelnetProperties : new TelnetProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        if (mSshProperties == null) {
            mSshProperties = new SshProperties();
        }
        return mSshProperties;
    }

    /**
     * Sets (or with null removes) the settings of one protocol; the type is left as it is.
     */
    public void setConfig(ConnectionType type, ConnectionProperties properties) {
        switch (type) {
            case ssh:
                mSshProperties = (SshProperties) properties;
                break;
            case telnet:
                mTelnetProperties = (TelnetProperties) properties;
                break;
            case local:
                mLocalProperties = (LocalProperties) properties;
                break;
            default:
                throw new IllegalArgumentException("No config for type " + type);
        }
    }

    /**
     * Charset of the settings in use for the connection's type; null when not set.
     */
    public String getCharset() {
        ConnectionProperties properties;
        switch (mType) {
            case telnet:
                properties = mTelnetProperties;
                break;
            case local:
                properties = mLocalProperties;
                break;
            default:
                properties = mSshProperties;
                break;
        }
        return properties != null ? properties.getCharset() : null;
    }

    /**
     * ssh://user@host:port from the ssh settings (port 22 when unset); null when the host is
     * empty or not a valid address.
     */
    public URI getUri() {
        if (TextUtils.isEmpty(mHost)) {
            return null;
        }
        SshProperties ssh = getSafeSshProperties();
        return HostAddressUtils.buildAddress(ssh.getUser(), mHost, ssh.getPort());
    }

    /**
     * Copy with its own ssh, telnet and local settings (and identities), so prompts can change the
     * copy without touching this connection.
     */
    public Connection cloneConnection() {
        try {
            Connection copy = (Connection) super.clone();
            if (mSshProperties != null) {
                copy.mSshProperties = (SshProperties) mSshProperties.copy();
            }
            if (mTelnetProperties != null) {
                copy.mTelnetProperties = (TelnetProperties) mTelnetProperties.copy();
            }
            if (mLocalProperties != null) {
                copy.mLocalProperties = (LocalProperties) mLocalProperties.copy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getSftpCommand() {
        return mSftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        mSftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return mSftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        mSftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return mQuickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        mQuickSftpEdit = quickSftpEdit;
    }
}
