package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.app.AppComponents;

import java.util.List;

/**
 * Stores commands fetched from a host's shell history (run on a worker thread).
 */
public class CommandHistoryRunnable implements Runnable {

    private final List<String> mCommands;

    public CommandHistoryRunnable(List<String> commands) {
        mCommands = commands;
    }

    @Override
    public void run() {
        if (mCommands != null) {
            AppComponents.getInstance().getCommandHistoryDBAdapter().addCommands(mCommands);
        }
    }
}
