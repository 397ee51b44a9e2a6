/*
 * Tests ConnectionHelper against a local SSH test server and the host database in AppComponents.
 * The first test starts a real terminal session. It checks that credential edits are written to
 * the stored host identity. It also checks that updateSession replaces the active connection in
 * SessionManager only when given that session's id. The second test checks that a key passphrase
 * is written to the stored key, and that setUsername also works from a host object that carries no
 * identity.
 */
package com.server.auditor.ssh.client.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    private AppHarness harness;
    private SshTestServer server;
    private HostsDBAdapter hosts;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer().start();
        server.trustHostKey();
        hosts = AppComponents.getInstance().getHostsDBAdapter();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
    }

    /**
     * Reads from the database each time, so asserts see what was stored, not the in-memory host.
     */
    private Identity stored(long hostId) {
        return hosts.getApplicationModel(hostId).getSshProperties().getIdentity();
    }

    @Test
    public void credentialsReachStoredHostAndRunningSession() {
        Host host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        // The id of the terminal screen that the session start opened; SessionManager keys active
        // connections by it.
        int id = AppHarness.terminalScreen(shadowOf(harness.launcher.get()));
        ActiveConnection running = SessionManager.getInstance().getActiveConnection(id);

        ActiveConnection edited = new ActiveConnection(hosts.getApplicationModel(host.getId()));
        // With id -1 no session matches, so the running connection stays in place, but the
        // password pw2 is still stored.
        ConnectionHelper.updateSession(edited, -1, "pw2");
        assertSame(running, SessionManager.getInstance().getActiveConnection(id));
        ConnectionHelper.setUsername(edited, "bob");
        // With the running id, the edited connection replaces the one in SessionManager. The empty
        // password does not overwrite pw2, as the assertion below shows.
        ConnectionHelper.updateSession(edited, id, "");
        assertSame(edited, SessionManager.getInstance().getActiveConnection(id));
        assertEquals("bob", stored(host.getId()).getUsername());
        assertEquals("pw2", stored(host.getId()).getPassword());
    }

    @Test
    public void missingIdentityIsCreatedAndKeyPassphraseStored() {
        SshKeyDBAdapter keys = AppComponents.getInstance().getSshKeyDBAdapter();
        // A key saved with passphrase "old" and status 0.
        long keyId = keys.insert(new SshKeyDBModel(0, "private", "public", "old", 0));
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(new Identity("u", null, keys.getItemByLocalId(keyId), true));
        long hostId = hosts.insert(new Host(0, "127.0.0.1", "keyed", ssh, null, null));

        ConnectionHelper.setKeyPassphrase(hosts.getApplicationModel(hostId), "new");
        SshKeyDBModel key = keys.getItemByLocalId(keyId);
        assertEquals("new", key.getPassphrase());
        // Setting the passphrase also changes the key's status from 0 to 1.
        assertEquals(1, key.getStatus());

        // The host object has empty SshProperties with no identity; only its id ties it to the
        // stored host.
        ConnectionHelper.setUsername(new Host(hostId, "127.0.0.1", "keyed", new SshProperties(), null, null), "bob");
        assertEquals("bob", stored(hostId).getUsername());
        // The stored password stays null; setting a username adds none.
        assertNull(stored(hostId).getPassword());
    }
}
