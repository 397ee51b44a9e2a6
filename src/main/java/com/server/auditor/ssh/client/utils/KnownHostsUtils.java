package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostsUtils {

    /**
     * Stores an accepted host key; a key of the same type stored earlier for the host is replaced.
     */
    public static void addKnownHost(KnownHostsDBModel knownHost) {
        AppComponents.getInstance().getKnownHostsDBAdapter().replace(knownHost);
    }
}
