/*
 * Holds one port-forwarding rule in two forms: an IPFRule the transport reads through its getters,
 * and a pf_rules row built by toContentValues. The constructor stores all five values as given,
 * without checking the type letter or the port ranges.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of pf_rules: type "L" (local) or "R" (remote), the address and port bound on the
 * listening side, and the destination host and port.
 */
public class RuleDBModel implements IPFRule {

    private final String mType;
    private final String mBoundAddress;
    private final int mLocalPort;
    private final String mHost;
    private final int mRemotePort;

    public RuleDBModel(String type, String boundAddress, int localPort, String host, int remotePort) {
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mHost = host;
        mRemotePort = remotePort;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("local_port", mLocalPort);
        values.put("host", mHost);
        values.put("remote_port", mRemotePort);
        return values;
    }
}
