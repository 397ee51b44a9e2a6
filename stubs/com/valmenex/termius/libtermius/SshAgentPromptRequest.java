// Stand-in for the maker's native SSH library (libtermius): agent use confirmation.
package com.valmenex.termius.libtermius;

/**
 * Asked each time the remote side wants a forwarded key to sign. The signing thread waits until
 * the request is accepted (the key is used) or cancelled (it is not).
 */
public class SshAgentPromptRequest extends BlockingRequest {

    /** SSH2_AGENTC_SIGN_REQUEST of the agent protocol. */
    public static final int TYPE_SIGN = 13;

    public int getRequestType() {
        return TYPE_SIGN;
    }

    public void accept() {
        finish(true);
    }
}
