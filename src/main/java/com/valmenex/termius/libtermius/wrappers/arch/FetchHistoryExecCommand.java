package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;

/**
 * Reads the remote shell history; LibTermiusSshClient parses the output with ShellOptions.ShellExecSession.
 */
public class FetchHistoryExecCommand extends ExecCommand {

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public String getCommand() {
        return ShellOptions.ShellExecSession.FETCH_HISTORY_CMD;
    }

    @Override
    public boolean onResponse(int chanNumber, String res) {
        return true;
    }
}
