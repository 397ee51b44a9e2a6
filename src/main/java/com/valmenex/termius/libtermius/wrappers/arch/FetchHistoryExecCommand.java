package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;

/**
 * Reads the remote shell history; LibTermiusSshClient parses the output with ShellOptions.ShellExecSession.
 */
public class FetchHistoryExecCommand extends ExecCommand {

    @Override
    public String getCommand() {
        return ShellOptions.ShellExecSession.FETCH_HISTORY_CMD;
    }
}
