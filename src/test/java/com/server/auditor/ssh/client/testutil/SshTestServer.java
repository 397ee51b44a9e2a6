package com.server.auditor.ssh.client.testutil;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.utils.KnownHostsUtils;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.util.Collections;

/**
 * SSH peer on loopback: password "secret" for user "tester", a /bin/sh shell, exec, SFTP and
 * port forwarding.
 */
public final class SshTestServer implements AutoCloseable {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final SshServer sshd;

    public SshTestServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; port() reads the one actually bound.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    }

    public SshTestServer start() throws Exception {
        sshd.start();
        return this;
    }

    public int port() {
        return sshd.getPort();
    }

    /** Puts the server's host key into the app's known hosts, as an accepted prompt would. */
    public void trustHostKey() throws Exception {
        String key = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        KnownHostsUtils.addKnownHost(new KnownHostsDBModel("[127.0.0.1]:" + port(), key));
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
    }
}
