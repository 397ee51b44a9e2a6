package com.valmenex.terminal.transport.ssh.auth.prompt;

/**
 * Answer of the user to a prompt.
 */
public interface PromptAcceptor {
    void accept();

    void decline();
}
