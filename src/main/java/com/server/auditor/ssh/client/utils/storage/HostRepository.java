package com.server.auditor.ssh.client.utils.storage;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.exceptions.StorageException;
import com.server.auditor.ssh.client.models.Host;

public class HostRepository {

    private final HostsDBAdapter mHostsDBAdapter;

    public HostRepository(HostsDBAdapter hostsDBAdapter) {
        mHostsDBAdapter = hostsDBAdapter;
    }

    /**
     * Writes the host's address, alias, group and settings to its stored row.
     *
     * @throws StorageException when the id is null or no such host is stored
     */
    public void updateHost(Long hostId, Host host) throws StorageException {
        if (hostId == null || mHostsDBAdapter.updateHost(hostId, host) == 0) {
            throw new StorageException("No stored host with id " + hostId);
        }
    }
}
