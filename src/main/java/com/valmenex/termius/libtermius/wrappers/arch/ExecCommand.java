package com.valmenex.termius.libtermius.wrappers.arch;

/**
 * A command LibTermiusSshClient runs on its own exec channel once connected.
 */
public abstract class ExecCommand {

    public ExecCommand() {
        this(false);
    }

    /**
     * needRequestPass: whether the command may need the user's password; the client does not
     * act on it.
     */
    public ExecCommand(boolean needRequestPass) {
    }

    /**
     * Whether the client closes the connection once this command answered.
     */
    public boolean closeAfterExecute() {
        return false;
    }

    /**
     * Command tried instead when this one exits with a non-zero status; null for none.
     */
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    public abstract String getCommand();

    public boolean onResponse(int chanNumber, String res) {
        return true;
    }
}
