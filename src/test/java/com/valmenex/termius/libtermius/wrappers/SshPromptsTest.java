/*
 * Drives SSH connections against an embedded Apache SSHD server and answers each question the app
 * raises on its prompt screen: the unknown host key, a password, keyboard-interactive codes, the
 * connection type, the username, a key passphrase, and a refused login. Each test picks the
 * server's required auth methods through AUTH_METHODS before it connects. It then walks the
 * started prompt screens in order with prompt, answer and click, and ends by waiting for the
 * terminal screen. Cancellations reach the test as ConnectionCanceledEvent posts through the app's
 * EventBus.
 */
package com.valmenex.termius.libtermius.wrappers;

import static com.server.auditor.ssh.client.testutil.AppHarness.text;
import static com.server.auditor.ssh.client.testutil.SshTestServer.PASSWORD;
import static com.server.auditor.ssh.client.testutil.SshTestServer.USER;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.connection.ConnectionCanceledEvent;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.server.auditor.ssh.client.utils.EventBus;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractive;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.session.ServerSession;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

/** The prompts of an SSH terminal connection, answered on the prompt screen. */
@RunWith(RobolectricTestRunner.class)
public class SshPromptsTest {

    /** Keyboard-interactive in two rounds, each one prompt; the answers must match. */
    private static final String[] PROMPTS = {"Verification code: ", "Token: "};
    /**
     * Paired by index with PROMPTS: TwoRounds compares the reply to round i with ANSWERS[i], so
     * the two arrays must stay the same length and order.
     */
    private static final String[] ANSWERS = {"123456", "abc"};

    private AppHarness harness;
    private SshTestServer server;
    private KeyPair key;
    /**
     * Counts ConnectionCanceledEvent posts received by onCanceled; the first test waits for it to
     * become positive.
     */
    private int canceled;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        EventBus.getInstance().register(this);
        // A fresh ECDSA P-256 key per test; only its public blob is trusted by the server below.
        key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        String blob = Base64.getEncoder().encodeToString(key.getPublicKeyBlob());
        server = new SshTestServer();
        // Accepts a public key only for USER, and only when its OpenSSH string ends with this
        // test's base64 blob, so any other key is refused.
        server.sshd.setPublickeyAuthenticator((user, k, s) ->
                USER.equals(user) && PublicKeyEntry.toString(k).endsWith(blob));
        // All three methods are offered. A new TwoRounds is built each time keyboard-interactive
        // starts on a session, so its round counter begins at 0.
        server.sshd.setUserAuthFactories(Arrays.asList(UserAuthPasswordFactory.INSTANCE,
                UserAuthPublicKeyFactory.INSTANCE, new UserAuthKeyboardInteractiveFactory() {
                    @Override
                    public UserAuthKeyboardInteractive createUserAuth(ServerSession session) {
                        return new TwoRounds();
                    }
                }));
        // Default for tests that don't set their own; each test that needs other methods overrides
        // this before it connects.
        CoreModuleProperties.AUTH_METHODS.set(server.sshd, "password");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Unregisters so a later test's cancellations are not counted on this finished instance.
        EventBus.getInstance().unregister(this);
        harness.stop();
        server.close();
    }

    @Subscribe
    public void onCanceled(ConnectionCanceledEvent event) {
        canceled++;
    }

    @Test
    public void unknownHostKeyDeclinedCancelsAcceptedIsStoredAndNotAskedAgain() {
        Host host = AppHarness.storeSshHost(server, USER, PASSWORD);
        // Single-element array so the lambda can store the session id the start call reports.
        int[] id = new int[1];
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host, s -> id[0] = s);
        // Declining must cancel the session, drop it from SessionManager and close it on the
        // server, all before anything is stored.
        click(prompt("can't be established"), R.id.info_negative);
        AppHarness.waitUntil("canceled and closed", () -> canceled > 0
                && SessionManager.getInstance().getTerminalSession(id[0]) == null
                && server.sshd.getActiveSessions().isEmpty());
        // No terminal screen was started after the decline, and the known hosts list is still
        // empty.
        assertNull(shadowOf(harness.app).getNextStartedActivity());
        assertEquals(0, AppComponents.getInstance().getKnownHosts().length);

        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        // The second attempt asks again, because nothing was stored; accepting stores the key and
        // opens the terminal.
        click(prompt("can't be established"), R.id.info_positive);
        terminalOpens();
        String[] known = AppComponents.getInstance().getKnownHosts();
        assertEquals(1, known.length);
        // The entry uses the bracketed "[host]:port" form for the test server's port, followed by
        // the key type.
        assertThat(known[0], containsString("[127.0.0.1]:" + server.port() + " ecdsa-"));

        // A third connection to the same host must open the terminal with no host key prompt in
        // between.
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        terminalOpens();
    }

    @Test
    public void emptyPasswordVerificationCodeAndOtherPromptsAreAnswered() throws Exception {
        // Marks the server key as known so the host key question is skipped.
        server.trustHostKey();
        // The server expects a password and then keyboard-interactive. The stored empty password
        // makes the app ask for it first, then TwoRounds asks its two prompts, one screen each.
        CoreModuleProperties.AUTH_METHODS.set(server.sshd, "password,keyboard-interactive");
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(),
                AppHarness.storeSshHost(server, USER, ""));
        answer(prompt("Password"), PASSWORD);
        answer(prompt(PROMPTS[0]), ANSWERS[0]);
        answer(prompt(PROMPTS[1]), ANSWERS[1]);
        terminalOpens();
    }

    /** Type both -> SSH chosen; empty user -> name typed; stored passphrase wrong -> right one typed. */
    @Test
    public void missingTypeUserAndPassphraseAreAskedInTurnThenKeyConnects() throws Exception {
        server.trustHostKey();
        CoreModuleProperties.AUTH_METHODS.set(server.sshd, "publickey");
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        // The key file is encrypted with "right", while the identity below stores "wrong", so the
        // stored passphrase fails and the app must ask.
        key.writePrivateKey(pem, "right".getBytes());
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.port());
        // An empty username and a key-only identity, so the username must be asked for.
        ssh.setIdentity(new Identity("", null, new SshKeyDBModel(0, pem.toString(), null, "wrong", 0), true));
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(),
                new Host(0, "127.0.0.1", "box", ssh, new TelnetProperties(), null));
        click(prompt("Choose how to connect"), R.id.info_positive);
        answer(prompt("Username for box"), USER);
        answer(prompt("Passphrase"), "right");
        terminalOpens();
    }

    @Test
    public void refusedLoginShowsFailedScreenWithLogAndRetryConnects() throws Exception {
        server.trustHostKey();
        CoreModuleProperties.AUTH_METHODS.set(server.sshd, "publickey");
        TerminalConnectionManager.startTerminalSessionWithLogs(harness.launcher.get(),
                AppHarness.storeSshHost(server, USER, PASSWORD));
        // An empty string matches any message; this is the log screen started by the WithLogs
        // call, which later becomes the failed screen.
        LibTermiusInfoActivity screen = prompt("");
        AppHarness.waitUntil("failed screen", () -> text(screen, R.id.info_positive).equals("Retry"));
        assertEquals("Authentication failed for user 'tester' on 127.0.0.1:" + server.port(),
                text(screen, R.id.info_message));
        assertThat(text(screen, R.id.info_log), containsString("Connecting to 127.0.0.1:" + server.port()));

        // Password is enabled before Retry, so the second attempt with the stored password
        // succeeds.
        CoreModuleProperties.AUTH_METHODS.set(server.sshd, "password");
        click(screen, R.id.info_positive);
        terminalOpens();
    }

    private void terminalOpens() {
        AppHarness.terminalScreen(shadowOf(harness.app));
    }

    /** Builds the prompt screen the app started and checks its message. */
    private LibTermiusInfoActivity prompt(String message) {
        LibTermiusInfoActivity screen = AppHarness.infoScreen(shadowOf(harness.app));
        assertThat(AppHarness.message(screen), containsString(message));
        return screen;
    }

    /**
     * Fills the screen's input field and presses the positive button, which sends the typed text
     * as the answer.
     */
    private static void answer(LibTermiusInfoActivity screen, String text) {
        ((TextView) screen.findViewById(R.id.info_input)).setText(text);
        click(screen, R.id.info_positive);
    }

    private static void click(LibTermiusInfoActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Server-side keyboard-interactive method that asks PROMPTS one per round. mRound counts the
     * answered rounds and lives as long as this auth instance.
     */
    private static final class TwoRounds extends UserAuthKeyboardInteractive {
        private int mRound;

        @Override
        protected Boolean doAuth(Buffer buffer, boolean init) throws Exception {
            // On init there is no reply to read. Otherwise the buffer holds the info response:
            // message byte, response count, then the first response string.
            if (!init) {
                buffer.getUByte();
                buffer.getInt();
                // A wrong answer returns false, failing the method. A right one advances the
                // round, e.g. "123456" moves mRound from 0 to 1.
                if (!ANSWERS[mRound++].equals(buffer.getString())) {
                    return false;
                }
            }
            // After both rounds mRound is 2, equal to PROMPTS.length, and authentication succeeds.
            if (mRound == PROMPTS.length) {
                return true;
            }
            InteractiveChallenge challenge = new InteractiveChallenge();
            // The prompt is sent with echo off, so the client treats the answer as hidden input.
            challenge.addPrompt(PROMPTS[mRound], false);
            ServerSession session = getServerSession();
            session.writePacket(challenge.append(
                    session.createBuffer(SshConstants.SSH_MSG_USERAUTH_INFO_REQUEST)));
            // Null leaves authentication pending until the client's next info response arrives.
            return null;
        }
    }
}
