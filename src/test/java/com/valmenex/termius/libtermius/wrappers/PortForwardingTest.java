/*
 * Robolectric tests that start local ("L") and remote ("R") port-forwarding rules over an SSH test
 * server. They check that bytes pass through, that the session manager's rule ids and the
 * notifications follow each open and close, and that a bind failure shows the failed screen with
 * Retry and Cancel. Each rule is first inserted into the rule table and then handed to
 * createPortForwarding with its row id, which is also the id the manager reports. Traffic is
 * checked with roundTrip against a loopback echo server that runs one thread per connection.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {

    private AppHarness harness;
    private SshTestServer server;
    private ServerSocket echo;
    private Host host;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer().start();
        server.trustHostKey();
        host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
        echo = echoServer();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
        echo.close();
    }

    @Test
    public void rulesCarryBytesAndClose() throws Exception {
        // l is where the L rule listens and r is where the R rule listens; e is the echo server,
        // and both rules lead to it.
        int l = AppHarness.freePort(), r = AppHarness.freePort(), e = echo.getLocalPort();
        long local = start("L", l, e), remote = start("R", e, r);
        // The count tracks open rules: 3 with two rules, 2 with one and 0 once all are closed;
        // serviceText reads the one with id 1.
        AppHarness.waitUntil("rule notifications", () -> notifications().size() == 3);
        // Ids come back as ints, in start order.
        assertEquals(List.of((int) local, (int) remote), SessionManager.getInstance().getPFRuleIds());
        assertTrue(serviceText().endsWith("port forwarding: 2"));
        roundTrip(l);
        roundTrip(r);

        SessionManager.getInstance().closePortForwardingRule(local);
        assertEquals(List.of((int) remote), SessionManager.getInstance().getPFRuleIds());
        assertEquals(2, notifications().size());
        assertTrue(serviceText().endsWith("port forwarding: 1"));
        // With the L rule closed nothing listens on l, so the connect throws.
        assertThrows(IOException.class, () -> roundTrip(l));

        harness.service.closeAllPFRules();
        assertTrue(SessionManager.getInstance().getPFRuleIds().isEmpty());
        assertEquals(0, notifications().size());
    }

    /** The rule's local port is taken: failed screen; Retry once it is free connects; Cancel leaves it closed. */
    @Test
    public void failureShowsFailedScreenWithRetryAndCancel() throws Exception {
        // Holding a loopback port makes the L rule's bind fail.
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int l = busy.getLocalPort();
        long id = start("L", l, echo.getLocalPort());
        LibTermiusInfoActivity screen = AppHarness.infoScreen(shadowOf(harness.app));
        // The failed rule is dropped from the manager's list even though the screen still offers
        // Retry.
        AppHarness.waitUntil("rule closed", () -> SessionManager.getInstance().getPFRuleIds().isEmpty());
        assertTrue(AppHarness.message(screen).contains("127.0.0.1:" + l + " cannot be bound"));
        busy.close();
        // Retry starts the same rule id again, now that the port is free.
        screen.findViewById(R.id.info_positive).performClick();
        // Two notifications: the service's and the one retried rule.
        AppHarness.waitUntil("retried rule", () -> notifications().size() == 2);
        assertEquals(List.of((int) id), SessionManager.getInstance().getPFRuleIds());
        roundTrip(l);

        SessionManager.getInstance().closePortForwardingRule(id);
        busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A second rule on a newly busy port, used only to test Cancel.
        start("L", busy.getLocalPort(), echo.getLocalPort());
        screen = AppHarness.infoScreen(shadowOf(harness.app));
        screen.findViewById(R.id.info_negative).performClick();
        AppHarness.idle();
        // Cancel finishes the screen and leaves the rule closed with no notifications.
        assertTrue(screen.isFinishing());
        assertTrue(SessionManager.getInstance().getPFRuleIds().isEmpty());
        assertEquals(0, notifications().size());
        busy.close();
    }

    private long start(String type, int localPort, int remotePort) {
        long id = AppComponents.getInstance().getRuleDBAdapter()
                .insert(new RuleDBModel(type, "127.0.0.1", localPort, "127.0.0.1", remotePort));
        // Reads the row back by its id, so the stored rule is passed along with that same id.
        SessionManager.getInstance().createPortForwarding(host,
                AppComponents.getInstance().getRuleDBAdapter().getItemByLocalId(id), id);
        return id;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String serviceText() {
        // The service notification with id 1 carries the summary text, which ends with the open
        // rule count.
        return shadowOf(notifications().getNotification(1)).getContentText().toString();
    }

    /** Sends "ping" to the port and expects it back. */
    static void roundTrip(int port) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 5 s read timeout makes a stalled tunnel fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write("ping".getBytes());
            byte[] answer = new byte[4];
            // readFully waits for all 4 bytes, even if they arrive in pieces.
            in.readFully(answer);
            assertEquals("ping", new String(answer));
        }
    }

    static ServerSocket echoServer() throws IOException {
        // Loopback only, on an ephemeral port, with a backlog of 50 so that several rules can
        // connect at once.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            // Echoes until the peer closes, then try-with-resources closes the
                            // socket.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }
}
