/*
 * Holds the two agent values that SshClient reads through IAgentOptions. Both are fixed at
 * construction, and each getter hands back the very object passed in, not a copy.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshClient;

/**
 * Agent settings of one shell; the creator supplies onComplete and onPrompt.
 */
public abstract class AgentOptions implements SshClient.IAgentOptions {

    private final boolean mUseAgentForwarding;
    private final SshAgentStorage mStorage;

    public AgentOptions(boolean useAgentForwarding, SshAgentStorage storage) {
        mUseAgentForwarding = useAgentForwarding;
        mStorage = storage;
    }

    @Override
    public boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    @Override
    public SshAgentStorage getAgentStorage() {
        return mStorage;
    }
}
