// Stand-in for the maker's native SSH library (libtermius): agent use confirmation.
package com.valmenex.termius.libtermius;

/**
 * Asked each time the remote side wants a forwarded key to sign. The key is used only when
 * accept() is called from within IAgentOptions.onPrompt.
 */
public class SshAgentPromptRequest {

    /** SSH2_AGENTC_SIGN_REQUEST of the agent protocol. */
    public static final int TYPE_SIGN = 13;

    private volatile boolean mAccepted;

    public int getRequestType() {
        return TYPE_SIGN;
    }

    public void accept() {
        mAccepted = true;
    }

    boolean isAccepted() {
        return mAccepted;
    }
}
