/*
 * Wraps an ordered list of jump hosts and converts it for the terminal library, one host and port
 * per hop, in the same order.
 */
package com.server.auditor.ssh.client.models;

import com.valmenex.terminal.transport.ssh.ChainingHostConfig;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump hosts of an ssh config, first hop first.
 */
public class ChainingHost {

    private final List<Host> mHostList;

    public ChainingHost(List<Host> hostList) {
        mHostList = hostList;
    }

    public List<Host> getHostList() {
        return mHostList;
    }

    public ChainingHostConfig toJTEModel() {
        List<HostAppModel> hosts = new ArrayList<>(mHostList.size());
        for (Host host : mHostList) {
            Integer port = host.getSafeSshProperties().getPort();
            // A missing or zero ssh port falls back to the library default. A host with port 2222
            // keeps it; one with null gets DEFAULT_SSH_PORT.
            hosts.add(new HostAppModel(host.getHost(), port != null && port != 0 ? port : TerminalConnectionManager.DEFAULT_SSH_PORT));
        }
        return new ChainingHostConfig(hosts);
    }
}
