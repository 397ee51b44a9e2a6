/*
 * Saves credentials entered while connecting back into the stored host and SSH key records.
 * Username and password go through updateCredentials, which merges them into the host's SSH
 * identity and saves the host through HostRepository. updateSession can also push the updated
 * connection into a running session through SessionManager. A key passphrase is written to the
 * key's own database row, not to the host.
 */
package com.server.auditor.ssh.client.helpers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.StorageException;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.storage.HostRepository;

public class ConnectionHelper {

    /**
     * A negative sessionId, or a connection that is not an ActiveConnection, updates only the
     * stored host. It does not update the running session.
     */
    public static void updateSession(Connection connection, int sessionId, String password) {
        // The stored host is updated first in every case; the session push below is optional.
        updateCredentials(connection, null, password);
        if (sessionId >= 0 && connection instanceof ActiveConnection) {
            SessionManager.getInstance().updateActiveConnection(
                    sessionId, (ActiveConnection) connection);
        }
    }

    public static void setUsername(Connection connection, String username) {
        updateCredentials(connection, username, null);
    }

    /**
     * Only non-empty values overwrite an existing identity. So setUsername keeps the stored
     * password and updateSession keeps the stored username. Without an identity, a new one is
     * built from the pair as given, leaving the other field null. A StorageException is printed
     * and swallowed, so callers cannot tell that a save failed.
     */
    private static void updateCredentials(Connection connection, @Nullable String username, @Nullable String password) {
        HostsDBAdapter hostsDBAdapter = AppComponents.getInstance().getHostsDBAdapter();
        Long hostId = connection.getHostId();
        Host host = hostsDBAdapter.getApplicationModel(hostId);
        SshProperties sshProperties = connection.getSafeSshProperties();
        Identity identity;
        if (sshProperties.getIdentity() != null) {
            identity = sshProperties.getIdentity();
            if (!TextUtils.isEmpty(username))
                identity.setUsername(username);
            if (!TextUtils.isEmpty(password))
                identity.setPassword(password);
        } else {
            identity = new Identity(username, password, null, false);
        }
        sshProperties.setIdentity(identity);
        // The edited properties are stored as the host's ssh config, replacing the previous one.
        host.setConfig(ConnectionType.ssh, sshProperties);
        HostRepository hostRepository = new HostRepository(AppComponents.getInstance().getHostsDBAdapter());
        try {
            hostRepository.updateHost(hostId, host);
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key row is updated in place, keyed by its local database id, with the model's full
     * content values.
     */
    public static void setKeyPassphrase(Connection connection, String passphrase) {
        SshKeyDBAdapter sshKeyDBAdapter = AppComponents.getInstance().getSshKeyDBAdapter();
        SshKeyDBModel sshKeyDBModel = connection.getSshProperties().getSshKey();
        sshKeyDBModel.setPassphrase(passphrase);
        sshKeyDBModel.setStatus(1);
        sshKeyDBAdapter.editByLocalId(sshKeyDBModel.getIdInDatabase(), sshKeyDBModel.toContentValues());
    }
}
