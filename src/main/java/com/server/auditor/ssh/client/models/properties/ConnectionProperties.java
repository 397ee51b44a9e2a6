package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings of one protocol of a connection. Port and identity are used by ssh and telnet.
 */
public abstract class ConnectionProperties implements Cloneable {

    private Integer mPort;
    private Identity mIdentity;
    private String mCharset;
    private SnippetItem mStartupSnippet;

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public SnippetItem getStartupSnippet() {
        return mStartupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        mStartupSnippet = startupSnippet;
    }

    /**
     * Not stored: every stored connection shows its terminal once connected.
     */
    public boolean isNeedShowTerminal() {
        return true;
    }

    /**
     * Copy with its own identity (and key), so changes to the copy's credentials stay there.
     */
    public ConnectionProperties copy() {
        try {
            ConnectionProperties copy = (ConnectionProperties) super.clone();
            if (mIdentity != null) {
                copy.mIdentity = mIdentity.copy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
