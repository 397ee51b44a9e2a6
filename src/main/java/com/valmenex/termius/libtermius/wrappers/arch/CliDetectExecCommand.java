package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;

/**
 * Detects the remote login shell; the output goes to the transport as the terminal type.
 */
public class CliDetectExecCommand extends ExecCommand {

    @Override
    public String getCommand() {
        return ShellOptions.ShellExecSession.CLI_DETECT_CMD;
    }
}
