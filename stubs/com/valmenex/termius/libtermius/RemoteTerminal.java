// Stand-in for the maker's native SSH library (libtermius): the open shell's input side.
package com.valmenex.termius.libtermius;

import com.jcraft.jsch.ChannelShell;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Sends keystrokes and window sizes to the shell. Both go through one writer thread, so callers
 * (the UI thread included) never touch the network and the order is kept.
 */
public class RemoteTerminal {

    private final ChannelShell mChannel;
    private final OutputStream mOut;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ssh-shell-writer");
        thread.setDaemon(true);
        return thread;
    });

    RemoteTerminal(ChannelShell channel) throws IOException {
        mChannel = channel;
        mOut = channel.getOutputStream();
    }

    public void sendData(byte[] data) {
        final byte[] copy = data.clone();
        submit(() -> {
            try {
                mOut.write(copy);
                mOut.flush();
            } catch (IOException e) {
                // The shell is gone; its reader reports the disconnect.
            }
        });
    }

    public void sendSize(int cols, int rows) {
        submit(() -> mChannel.setPtySize(cols, rows, 0, 0));
    }

    void close() {
        mWriter.shutdown();
    }

    private void submit(Runnable task) {
        if (!mWriter.isShutdown()) {
            try {
                mWriter.execute(task);
            } catch (RejectedExecutionException ignored) {
                // closed meanwhile
            }
        }
    }
}
