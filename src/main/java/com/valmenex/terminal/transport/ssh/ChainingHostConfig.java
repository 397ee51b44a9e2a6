package com.valmenex.terminal.transport.ssh;

import java.util.List;

/**
 * Jump hosts handed to an SSH transport, first hop first.
 */
public class ChainingHostConfig {

    private final List<HostAppModel> mHosts;

    public ChainingHostConfig(List<HostAppModel> hosts) {
        mHosts = hosts;
    }
}
