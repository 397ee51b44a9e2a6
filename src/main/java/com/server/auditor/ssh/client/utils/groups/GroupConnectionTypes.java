package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public class GroupConnectionTypes {

    /**
     * Which protocols the stored group has defaults for: ssh, telnet, both_ssh_telnet, or none
     * (also for an unknown group).
     */
    public static ConnectionType resolve(long groupId) {
        GroupDBModel group = AppComponents.getInstance().getGroupsDBAdapter().getItemByLocalId(groupId);
        return ConnectionType.of(group != null && group.getSshProperties() != null,
                group != null && group.getTelnetProperties() != null);
    }
}
