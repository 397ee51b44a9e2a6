package com.valmenex.terminal.transport.mosh;

import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.local.LocalSessionTransport;
import com.valmenex.termius.mosh.MoshClient;
import com.valmenex.termius.pty.PtyProcess;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;

/**
 * Terminal over the mosh client, started on the port and key mosh-server answered with.
 */
public class MoshClientSessionTransport extends LocalSessionTransport {

    /**
     * Posted when a terminal session is paused or resumed.
     */
    public static class OnPauseResumeMoshEvent {
    }

    private final String mHost;
    private final String mPort;
    private final String mKeyBase64;
    private volatile MoshClient mClient;

    public MoshClientSessionTransport(String host, String port, String keyBase64, String charset) {
        super(TransportType.MOSH, null, charset);
        mHost = host;
        mPort = port;
        mKeyBase64 = keyBase64;
    }

    @Override
    protected PtyProcess startProcess(int cols, int rows) throws IOException {
        getLogger().log(String.format("Connecting to %s:%s over mosh", mHost, mPort));
        mClient = new MoshClient(mHost, mPort, mKeyBase64, cols, rows);
        EventBus.getInstance().register(this);
        return mClient;
    }

    @Override
    public void disconnect() throws Exception {
        EventBus.getInstance().unregister(this);
        super.disconnect();
    }

    /**
     * The app went to or came back from the background: let the client resync with the server now
     * instead of on its next retry.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPauseResume(OnPauseResumeMoshEvent event) {
        MoshClient client = mClient;
        if (client != null) {
            client.resync();
        }
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }
}
