/*
 * Builds one exec command from a template by substituting a passphrase and two keys, ignores the
 * channel's output, and always asks for the channel to be closed afterwards.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

public class KeyExportExecCommand extends ExecCommand {

    private String mCommand;

    /**
     * Leaves mCommand null, so getCommand returns null until the other constructor is used.
     */
    public KeyExportExecCommand() {
        super();
    }

    public KeyExportExecCommand(String command, String passphrase, String oldKey, String key, boolean isRequiredPassword) {
        super(isRequiredPassword);
        // String.replace swaps every literal occurrence with no regex, and command must be
        // non-null.
        mCommand = command.replace("$1", passphrase)
                .replace("$2", oldKey)
                .replace("$3", key);
    }

    @Override
    public boolean closeAfterExecute() {
        // The parent is still called, but its answer is overridden with true.
        super.closeAfterExecute();
        return true;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public boolean onResponse(int chanNumber, String res) {
        return true;
    }
}
