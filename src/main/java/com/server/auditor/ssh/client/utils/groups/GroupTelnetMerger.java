package com.server.auditor.ssh.client.utils.groups;

import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class GroupTelnetMerger {

    /**
     * Fills what the host's telnet settings leave unset (port, charset, user, password) from its
     * group's telnet defaults. A host without telnet settings, or in a group without telnet
     * defaults, is left as it is.
     */
    public static void merge(Host host) {
        TelnetProperties own = host.getTelnetProperties();
        GroupDBModel group = host.getGroup();
        if (own == null || group.getTelnetProperties() == null) {
            return;
        }
        mergeCommon(own, group.getTelnetProperties());
    }

    /**
     * Fills the port, charset and identity the host's settings leave unset from the group's;
     * shared by the ssh and telnet merge.
     */
    static void mergeCommon(ConnectionProperties own, ConnectionProperties defaults) {
        if (own.getPort() == null || own.getPort() == 0) {
            own.setPort(defaults.getPort());
        }
        if (TextUtils.isEmpty(own.getCharset())) {
            own.setCharset(defaults.getCharset());
        }
        own.setIdentity(mergeIdentity(own.getIdentity(), defaults.getIdentity()));
    }

    /**
     * The host's identity with empty user, password and missing key taken from the group's
     * identity; a copy of the group's identity when the host has none.
     */
    private static Identity mergeIdentity(Identity own, Identity defaults) {
        if (defaults == null) {
            return own;
        }
        if (own == null) {
            return defaults.copy();
        }
        if (TextUtils.isEmpty(own.getUsername())) {
            own.setUsername(defaults.getUsername());
        }
        if (TextUtils.isEmpty(own.getPassword())) {
            own.setPassword(defaults.getPassword());
        }
        if (own.getSshKey() == null && defaults.getSshKey() != null) {
            own.setSshKey(defaults.getSshKey().copy());
        }
        return own;
    }
}
