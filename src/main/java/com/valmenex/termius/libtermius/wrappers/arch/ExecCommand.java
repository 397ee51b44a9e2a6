package com.valmenex.termius.libtermius.wrappers.arch;

/**
 * A command LibTermiusSshClient runs on its own exec channel once connected.
 */
public abstract class ExecCommand {

    /**
     * Whether the command was created as one that may need the user's password; kept for the
     * command's owner, the client does not act on it.
     */
    protected final boolean mNeedRequestPass;

    public ExecCommand() {
        this(false);
    }

    public ExecCommand(boolean needRequestPass) {
        mNeedRequestPass = needRequestPass;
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
    public abstract ExecCommand getAlternativeExecCommand();

    public abstract String getCommand();

    public abstract boolean onResponse(int chanNumber, String res);
}
