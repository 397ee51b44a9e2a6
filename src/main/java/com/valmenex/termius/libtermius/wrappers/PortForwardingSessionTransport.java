package com.valmenex.termius.libtermius.wrappers;

import android.text.TextUtils;

import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * SSH connection that carries one port-forwarding rule: "L" local or "R" remote. Connected is
 * reported once the forward is in place.
 */
public class PortForwardingSessionTransport extends TerminalTransport {

    /** Bind address of a rule without one; host chains forward from it too. */
    static final String LOCALHOST = "127.0.0.1";

    private final LibTermiusSshClient mClient;
    private final IPFRule mRule;
    private volatile boolean mClosing;

    public PortForwardingSessionTransport(SshOptions sshOptions, IPFRule rule) {
        super(SessionType.Background);
        mRule = rule;
        mClient = new LibTermiusSshClient(sshOptions);
        mClient.setOnClientStateChangedListener(new SshClientStateListener() {
            @Override
            public void onConnected() {
                // Reported by connect() after the forward is set up.
            }

            @Override
            public void onDisconnected() {
                // Only a drop is reported: closing the rule (disconnect()) must not call back
                // into the helper that is closing it.
                if (!mClosing) {
                    notifyOnDisconnected();
                }
            }

            @Override
            public void onFailed(Exception e) {
                notifyOnFail(e);
            }
        });
    }

    @Override
    public void connect() throws Exception {
        mClient.connect();
        if (!mClient.isConnected()) {
            // The failure was reported through onFailed.
            return;
        }
        SshClient client = mClient.getSshClient();
        String bind = TextUtils.isEmpty(mRule.getBoundAddress()) ? LOCALHOST : mRule.getBoundAddress();
        switch (mRule.getType()) {
            case "L":
                forwardLocal(mClient, bind, mRule.getLocalPort(), mRule.getHost(), mRule.getRemotePort());
                break;
            case "R":
                client.forwardRemote(bind, mRule.getRemotePort(), mRule.getHost(), mRule.getLocalPort());
                mClient.getLogger().log(String.format("Forwarding remote %s:%d -> %s:%d", bind, mRule.getRemotePort(), mRule.getHost(), mRule.getLocalPort()));
                break;
            default:
                throw new IllegalArgumentException("Unknown port forwarding type " + mRule.getType());
        }
        notifyOnConnected();
    }

    /**
     * Forwards bind:localPort (0 for any free port) to host:port over the client and logs it.
     * Returns the bound port.
     */
    static int forwardLocal(LibTermiusSshClient client, String bind, int localPort, String host,
                            int port) throws Exception {
        int boundPort = client.getSshClient().forwardLocal(bind, localPort, host, port);
        client.getLogger().log(String.format("Forwarding %s:%d -> %s:%d", bind, boundPort, host, port));
        return boundPort;
    }

    @Override
    public void disconnect() throws Exception {
        mClosing = true;
        mClient.close();
    }

    @Override
    public TransportLogger getLogger() {
        return mClient.getLogger();
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }
}
