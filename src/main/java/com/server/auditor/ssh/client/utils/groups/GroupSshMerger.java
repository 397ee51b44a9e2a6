package com.server.auditor.ssh.client.utils.groups;

import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class GroupSshMerger {

    /**
     * Fills what the host's ssh settings leave unset (port, charset, user, password, key, mosh
     * command, environment, startup snippet, proxy) from its group's ssh defaults. A host without
     * ssh settings, or in a group without ssh defaults, is left as it is.
     */
    public static void merge(Host host) {
        SshProperties own = host.getSshProperties();
        GroupDBModel group = host.getGroup();
        if (own == null || group.getSshProperties() == null) {
            return;
        }
        SshProperties defaults = group.getSshProperties();
        GroupTelnetMerger.mergeCommon(own, defaults);
        if (TextUtils.isEmpty(own.getMoshServerCommand())) {
            own.setMoshServerCommand(defaults.getMoshServerCommand());
        }
        if (TextUtils.isEmpty(own.getEnvironmentVariables())) {
            own.setEnvironmentVariables(defaults.getEnvironmentVariables());
        }
        if (own.getStartupSnippet() == null) {
            own.setStartupSnippet(defaults.getStartupSnippet());
        }
        if (own.getProxy() == null) {
            own.setProxy(defaults.getProxy());
        }
    }
}
