package com.valmenex.termius.libtermius.wrappers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SSH connections of one host chain, first jump host first (the last one may still be
 * connecting).
 */
public class HostChainSession {

    private final List<LibTermiusSshClient> mClients = new CopyOnWriteArrayList<>();

    void add(LibTermiusSshClient client) {
        mClients.add(client);
    }

    /**
     * Closes every hop, the last one first.
     */
    void close() {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            mClients.get(i).close();
        }
    }
}
