package com.valmenex.termius.libtermius.wrappers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.valmenex.termius.libtermius.wrappers.PortForwardingSessionTransport.LOCALHOST;
import static com.valmenex.termius.libtermius.wrappers.PortForwardingSessionTransport.forwardLocal;

/**
 * Opens host chains: an SSH connection to the first jump host, a local forward from it to the
 * next one, a connection through 127.0.0.1 and that port, and so on; the last hop forwards to the
 * target. The target connection then goes through 127.0.0.1 and the last port.
 */
public class HostChainSessionHelper extends SessionHelper<HostChainSession> {

    private final AtomicInteger mNextId = new AtomicInteger(1);

    public HostChainSessionHelper(SessionStorageService sessionStorageService,
                                  LibTermiusInfoActivityController infoActivityController,
                                  SessionHelperDependency dependency,
                                  SparseArray<HostChainSession> sessionArray) {
        super(sessionStorageService, infoActivityController, dependency, sessionArray);
    }

    /**
     * Connects the chain on a worker thread. Success goes back to the request's receiver as
     * RESULT_CODE_HOST_CHAIN_CONNECTED with the chain id and last local port; a failure shows
     * through the request's SshOptions, and a cancelled hop cancels the target.
     */
    public void createHostChainSession(List<Host> hosts,
                                       LibTermiusInfoActivityController.InfoActivityRequest request) {
        int chainId = mNextId.getAndIncrement();
        new Thread(() -> connectChain(hosts, request, chainId), "HostChain-" + chainId).start();
    }

    private void connectChain(List<Host> hosts,
                              LibTermiusInfoActivityController.InfoActivityRequest request, int chainId) {
        SshOptions target = request.getSshOptions();
        HostChainSession chain = new HostChainSession();
        AtomicBoolean canceled = new AtomicBoolean();
        SshOptions.LibTermiusResultListener hopListener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onCancel() {
                // Closing also ends a prompt the connecting hop still waits on.
                chain.close();
                cancelTarget(target, canceled);
            }

            // Hops only prompt for host keys and passwords, answered through acceptors; a failed
            // hop is shown through the target, so retry and the other answers reach it there.
            @Override
            public void onSetPassphrase(String passphrase) {
            }

            @Override
            public void onSetIdentity(Identity identity) {
            }

            @Override
            public void onRetry(Integer failedSessionId) {
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean mosh) {
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int lastPort) {
            }
        };
        SshOptions options = null;
        try {
            LibTermiusSshClient previous = null;
            for (Host host : hosts) {
                options = new SshOptions(getSessionStorageService(), host, hopListener,
                        getInfoActivityController(), target.getSessionId(), request.isTerminalSession(),
                        request.isShowLogs());
                options.setHostChainSessionId(chainId);
                if (previous != null) {
                    options.setPort(forwardLocal(previous, LOCALHOST, 0, options.getHost(), options.getPort()));
                    options.setHostAddress(LOCALHOST);
                }
                LibTermiusSshClient client = new LibTermiusSshClient(options);
                chain.add(client);
                client.connect();
                if (!client.isConnected()) {
                    throw new IOException(client.getLogger().getLog());
                }
                previous = client;
            }
            int lastPort = forwardLocal(previous, LOCALHOST, 0, target.getHost(), target.getPort());
            Bundle data = new Bundle();
            data.putInt(SshOptions.EXTRA_HOST_CHAIN_SESSION_ID, chainId);
            data.putInt(SshOptions.EXTRA_HOST_CHAIN_LAST_PORT, lastPort);
            new Handler(Looper.getMainLooper()).post(() -> {
                getSessionStorageService().saveHostChainSession(chainId, chain);
                target.getInfoReceiver().send(SshOptions.RESULT_CODE_HOST_CHAIN_CONNECTED, data);
            });
        } catch (Exception e) {
            chain.close();
            if (options != null && options.isCanceled()) {
                cancelTarget(target, canceled);
            } else {
                target.onFailed(e.getMessage());
            }
        }
    }

    private static void cancelTarget(SshOptions target, AtomicBoolean canceled) {
        if (canceled.compareAndSet(false, true)) {
            target.getInfoReceiver().send(SshOptions.RESULT_CODE_CLOSE_CANCELED_DIALOG, null);
        }
    }

    public void closeHostChainSession(int id) {
        HostChainSession chain = getSessionArray().get(id);
        if (chain != null) {
            getSessionArray().remove(id);
            chain.close();
        }
    }
}
