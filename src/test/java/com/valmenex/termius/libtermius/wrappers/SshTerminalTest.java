package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.terminal.sessions.TerminalSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SshTerminalTest {

    private AppHarness harness;
    private SshTestServer server;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer().start();
        server.trustHostKey();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
    }

    /** The README's start command: types -Dterminal.command (default "echo hello") and prints the screen. */
    @Test
    public void startTerminalSessionOpensTerminalAndCarriesText() {
        Host host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);

        Intent[] started = new Intent[1];
        AppHarness.waitUntil("terminal screen", () ->
                (started[0] = shadowOf(harness.launcher.get()).getNextStartedActivity()) != null);
        assertEquals(TerminalActivity.class.getName(), started[0].getComponent().getClassName());
        int id = started[0].getIntExtra("parameter_history", -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
        assertNotNull(session);

        String command = System.getProperty("terminal.command", "echo hel''lo");
        int before = session.getTerminalBuffer().getText().length();
        session.sendText(command + "\n");
        String expected = System.getProperty("terminal.command") == null ? "hello" : "";
        AppHarness.waitUntil("shell answer", () -> session.getTerminalBuffer().getText().length() > before
                && session.getTerminalBuffer().getText().contains(expected));
        System.out.println("---- terminal ----\n" + session.getTerminalBuffer().getText() + "\n------------------");
    }
}
