package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;

/**
 * Detects the remote OS; LibTermiusSshClient parses the output with ShellOptions.ShellExecSession.
 */
public class OsDetectExecCommand extends ExecCommand {

    @Override
    public String getCommand() {
        return ShellOptions.ShellExecSession.OS_DETECT_CMD;
    }
}
