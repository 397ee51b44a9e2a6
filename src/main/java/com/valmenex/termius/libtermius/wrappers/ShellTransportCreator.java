/*
 * Collects SSH shell settings through setters and turns them into a ShellSessionTransport in
 * create, adding the timeout, compression level and keep-alive values held by the base creator.
 * setSshOptions must be called before create, because create writes the timeout and compression
 * into that same SshOptions object.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.creators.transport.ssh.base.BaseTransportCreator;

import java.net.URI;
import java.util.Map;

public class ShellTransportCreator extends BaseTransportCreator<Transport> {

    private SshOptions mSshOptions;
    private SshClient.IAgentOptions mAgentOptions;
    private PtyOptions mPtyOptions;
    private Map<String, String> mEnvVariables;
    /**
     * The allow flags go to setMetaDataEnabled on the transport, while the can flags decide which
     * probe exec commands are queued; all four default to false.
     */
    private boolean mAllowOSDetection;
    private boolean mAllowParseHistory;
    private boolean mIsCanGetOsType;
    private boolean mIsCanParseHistory;

    public ShellTransportCreator(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    /**
     * Each call builds a new transport around the same stored SshOptions, which it and the
     * transport constructor modify, so transports from one creator share that object.
     */
    @Override
    public ShellSessionTransport create() {
        mSshOptions.setTimeout(mTimeout);
        mSshOptions.setCompressionLevel(mCompressionLevel.getLevel());
        ShellSessionTransport shellSessionTransport = new ShellSessionTransport(mSshOptions,
                mAgentOptions,
                mKeepAliveIntervalSeconds,
                mKeepAliveMaxCount,
                mPtyOptions,
                mIsCanGetOsType,
                mIsCanParseHistory);
        shellSessionTransport.setMetaDataEnabled(mAllowOSDetection, mAllowParseHistory);
        shellSessionTransport.setEnvVariables(mEnvVariables);
        return shellSessionTransport;
    }

    public void setAgentOptions(SshClient.IAgentOptions agentOptions) {
        mAgentOptions = agentOptions;
    }

    public void setAllowMetaData(boolean allowOSDetection, boolean allowParseHistory) {
        mAllowOSDetection = allowOSDetection;
        mAllowParseHistory = allowParseHistory;
    }

    public void setCanGetOsType(boolean canGetOsType) {
        mIsCanGetOsType = canGetOsType;
    }

    public void setCanParseHistory(boolean isCanParseHistory) {
        mIsCanParseHistory = isCanParseHistory;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mEnvVariables = envVariables;
    }

    public void setPtyOptions(PtyOptions ptyOptions) {
        mPtyOptions = ptyOptions;
    }

    public void setSshOptions(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }
}
