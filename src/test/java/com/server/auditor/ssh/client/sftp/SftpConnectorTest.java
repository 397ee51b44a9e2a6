/*
 * Drives SftpConnector against a loopback SSH server with a trusted host key, with the test itself
 * acting as the connection listener. Each callback appends to got, and each SessionClosedEvent on
 * the app event bus appends "type:id" to closed, so tests can assert the exact order of what was
 * reported. The tests cover an HTTP proxy and session reuse, username and passphrase prompts,
 * retry and cancel after a failed connect, release of dropped sessions on setActive, a local file
 * system reached from a background thread, and S3 credentials.
 */
package com.server.auditor.ssh.client.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.sessions.events.SessionClosedEvent;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.HttpProxy;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SftpConnectorTest implements SftpConnectionListener {

    /**
     * Callbacks may come from threads other than the test's, so both lists are copy-on-write.
     */
    private final List<Object> got = new CopyOnWriteArrayList<>();
    private final List<String> closed = new CopyOnWriteArrayList<>();
    private AppHarness harness;
    private SshTestServer server;
    private SftpConnector connector;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer();
        // Any public key is accepted, so the key-based host in the passphrase test connects once
        // its key is decrypted.
        server.sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        server.start().trustHostKey();
        connector = new SftpConnector(harness.launcher.get());
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getInstance().unregister(this);
        harness.stop();
        server.close();
    }

    @Subscribe
    public void onClosed(SessionClosedEvent e) {
        closed.add(e.sessionType + ":" + e.sessionId);
    }

    @Override
    public void onConnected(SftpManager manager) {
        // A manager delivered off the main looper is recorded as a string instead, so connected()
        // fails with that text.
        got.add(Looper.myLooper() == Looper.getMainLooper() ? manager : "off the UI thread");
    }

    @Override
    public void onConnectionFailed(String message) {
        got.add(message);
    }

    @Override
    public void onDisconnected() {
        got.add("disconnected");
    }

    private FileSystemSession connected() {
        // Polls the main looper until the first callback arrives, then takes it off the list so
        // later asserts see only what follows.
        AppHarness.waitUntil("onConnected", () -> !got.isEmpty());
        Object first = got.remove(0);
        assertTrue("onConnected: " + first, first instanceof SftpManager);
        return ((SftpManager) first).getFileSystemSession();
    }

    private static Host host(long id, int port, String user, SshKeyDBModel key) {
        SshProperties properties = new SshProperties();
        properties.setPort(port);
        // A null key gives a password identity; a key gives a key identity with no password.
        properties.setIdentity(new Identity(user, key == null ? SshTestServer.PASSWORD : null, key, true));
        // The nickname is "h" plus the id, which the username prompt shows, as in "Username for
        // h101".
        return new Host(id, "127.0.0.1", "h" + id, properties, null, null);
    }

    /** Opens the prompt screen the flow started, types text, presses the button; returns its message. */
    private String answer(String text, int button) {
        Activity screen = AppHarness.infoScreen(shadowOf(harness.app));
        ((EditText) screen.findViewById(R.id.info_input)).setText(text);
        screen.findViewById(button).performClick();
        return AppHarness.message(screen);
    }

    @Test
    public void sshConnectOpensSftpThroughProxyReusesItAndDisconnects() throws Exception {
        Host host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
        int id = (int) host.getId();
        HttpProxy proxy = new HttpProxy();
        // The host's SSH properties get an HTTP proxy on the port the test proxy listens on.
        host.getSafeSshProperties().setProxy(new Proxy(Proxy.Type.http, "127.0.0.1", proxy.socket.getLocalPort(), null));
        connector.connect(host, 0, this);
        FileSystemSession session = connected();
        assertTrue(session.isConnected());
        // The proxy's request line, cut before " HTTP", must name the SSH server's port, which
        // shows the connection went through the tunnel.
        assertEquals("CONNECT 127.0.0.1:" + server.port(), proxy.head.split(" HTTP")[0]);
        assertSame(session, SessionManager.getInstance().getFileSystemSession(id));

        // A second connect for the same host is expected to answer at once with the stored
        // session, leaving only one SSH session on the server.
        connector.connect(host, 0, this);
        assertSame("reused at once", session, ((SftpManager) got.remove(0)).getFileSystemSession());
        assertEquals(1, server.sshd.getActiveSessions().size());

        // Disconnecting reports onDisconnected once, posts one FileSystem close event for the host
        // id and removes the session from SessionManager.
        session.disconnect();
        assertEquals(List.of("disconnected"), got);
        assertEquals(List.of("FileSystem:" + id), closed);
        assertNull(SessionManager.getInstance().getFileSystemSession(id));
        proxy.close();
    }

    @Test
    public void usernameAndPassphraseAnswersRerunTheConnect() throws Exception {
        // An empty username makes the flow open a prompt; answering it reruns the connect, which
        // then succeeds.
        connector.connect(host(101, server.port(), "", null), 0, this);
        assertEquals("Username for h101", answer(SshTestServer.USER, R.id.info_positive));
        assertTrue(connected().isConnected());

        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // The ECDSA key is written encrypted with "right" while the stored passphrase is "wrong",
        // so the connect has to ask for the passphrase.
        KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256).writePrivateKey(key, "right".getBytes());
        SshKeyDBModel keyModel = new SshKeyDBModel(0, key.toString(), null, "wrong", 0);
        connector.connect(host(102, server.port(), SshTestServer.USER, keyModel), 0, this);
        assertTrue(answer("right", R.id.info_positive).startsWith("Passphrase"));
        assertTrue(connected().isConnected());
    }

    @Test
    public void failedConnectReportsThenRetryRerunsAndCloseCancels() throws Exception {
        // Nothing listens on this loopback port, so every attempt fails.
        int port = AppHarness.freePort();
        connector.connect(host(103, port, SshTestServer.USER, null), 0, this);
        // The positive button retries and fails again; the negative button then cancels, which
        // gives two failure messages, two close events and a final onDisconnected.
        answer("", R.id.info_positive);
        answer("", R.id.info_negative);
        AppHarness.waitUntil("cancel", () -> got.size() == 3);
        String failed = harness.app.getString(R.string.toast_wireless_connecint_failed);
        assertEquals(List.of(failed, failed, "disconnected"), got);
        assertEquals(List.of("FileSystem:103", "FileSystem:103"), closed);
        assertNull(SessionManager.getInstance().getFileSystemSession(103));
    }

    @Test
    public void setActiveReleasesSessionsNoLongerConnected() {
        connector.connect(host(104, server.port(), SshTestServer.USER, null), 0, this);
        FileSystemSession session = connected();
        // Setting the connector active keeps the still-connected session 104 listed.
        connector.setActive(true);
        assertEquals(List.of(104), SessionManager.getInstance().getSftpSessionIds());

        server.sshd.getActiveSessions().forEach(s -> s.close(true));
        AppHarness.waitUntil("connection dropped", () -> !session.isConnected());
        // While the connector is inactive, the dropped session stays listed; only the next switch
        // to active removes it and reports onDisconnected.
        connector.setActive(false);
        assertEquals(List.of(104), SessionManager.getInstance().getSftpSessionIds());
        connector.setActive(true);
        assertEquals(List.of(), SessionManager.getInstance().getSftpSessionIds());
        assertEquals(List.of("disconnected"), got);
    }

    @Test
    public void localSessionOnUiThreadAndS3Sessions() {
        // Connecting the local file system from a background thread must still call onConnected on
        // the main looper, as the listener checks.
        new Thread(() -> connector.connect(SftpConnector.localConnection, 0, this)).start();
        FileSystemSession local = connected();
        local.connect();
        AppHarness.waitUntil("local file system", local::isConnected);

        Bucket bucket = new Bucket("bucket");
        // An empty secret and an empty access key each report "Sorry, connection failed", asserted
        // straight after the calls with no wait.
        connector.connectS3(new BasicAWSCredentials("", "secret"), bucket, this);
        connector.connectS3(new BasicAWSCredentials("key", ""), bucket, this);
        assertEquals(List.of("Sorry, connection failed", "Sorry, connection failed"), got);
        got.clear();
        // Complete credentials yield an AwsSftpManager through onConnected.
        connector.connectS3(new BasicAWSCredentials("key", "secret"), bucket, this);
        assertTrue(got.get(0) instanceof AwsSftpManager);
    }
}
