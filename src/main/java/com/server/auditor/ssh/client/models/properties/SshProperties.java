package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * SSH settings. User, password and key come from the identity.
 */
public class SshProperties extends ConnectionProperties {

    /** Id of this ssh config in the database (the host's local id); chain hosts hang off it. */
    private Long mDbId;
    /** Set on a connection that runs through a host chain session. */
    private Integer mHostChainSessionId;
    private boolean mUseMosh;
    private String mMoshServerCommand;
    /** JSON object of environment variables, e.g. {"LANG":"C"}. */
    private String mEnvironmentVariables;
    private boolean mUseAgentForwarding;
    private Proxy mProxy;

    public String getUser() {
        Identity identity = getIdentity();
        return identity != null ? identity.getUsername() : null;
    }

    public String getPassword() {
        Identity identity = getIdentity();
        return identity != null ? identity.getPassword() : null;
    }

    public SshKeyDBModel getSshKey() {
        Identity identity = getIdentity();
        return identity != null ? identity.getSshKey() : null;
    }

    public Long getDbId() {
        return mDbId;
    }

    public void setDbId(Long dbId) {
        mDbId = dbId;
    }

    public Integer getHostChainSessionId() {
        return mHostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        mHostChainSessionId = hostChainSessionId;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    /**
     * Not stored; no stored host is marked as a port-forwarding host.
     */
    public Boolean isPortForwarding() {
        return null;
    }
}
