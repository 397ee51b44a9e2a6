// Stand-in for the native pty library the app runs local processes with (local shell, mosh
// client). The pseudo terminal comes from util-linux `script`; when `script` cannot be started
// the command runs as a plain process, without a terminal.
package com.valmenex.termius.pty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class PtyProcess {

    private final Process mProcess;
    private final boolean mHasPty;

    public PtyProcess(List<String> command, Map<String, String> env, int cols, int rows)
            throws IOException {
        // script runs the line with the user's shell; the size is set before the command starts.
        StringBuilder line = new StringBuilder("stty rows " + rows + " cols " + cols + " 2>/dev/null; exec");
        for (String arg : command) {
            line.append(" '").append(arg.replace("'", "'\\''")).append('\'');
        }
        Process process;
        boolean hasPty = true;
        try {
            process = start(env, "script", "-qfec", line.toString(), "/dev/null");
        } catch (IOException e) {
            process = start(env, command.toArray(new String[0]));
            hasPty = false;
        }
        mProcess = process;
        mHasPty = hasPty;
    }

    private static Process start(Map<String, String> env, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TERM", "xterm");
        builder.environment().putAll(env);
        return builder.start();
    }

    /** Runs a helper command and tells whether it succeeded. */
    protected static boolean run(String... command) {
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The process on the pty (script's child), or the plain process; null while not started. */
    protected ProcessHandle getTarget() {
        return mHasPty ? mProcess.toHandle().children().findFirst().orElse(null) : mProcess.toHandle();
    }

    /** Terminal output of the process. */
    public InputStream getInputStream() {
        return mProcess.getInputStream();
    }

    public void write(byte[] data) throws IOException {
        mProcess.getOutputStream().write(data);
        mProcess.getOutputStream().flush();
    }

    /** Sets the pty size; the kernel tells the process with SIGWINCH. */
    public boolean resize(int cols, int rows) {
        ProcessHandle target = mHasPty ? getTarget() : null;
        if (target == null) {
            return false;
        }
        try {
            String tty = Files.readSymbolicLink(Paths.get("/proc/" + target.pid() + "/fd/0")).toString();
            return run("stty", "-F", tty, "rows", String.valueOf(rows), "cols", String.valueOf(cols));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isAlive() {
        return mProcess.isAlive();
    }

    /** Hangs up the terminal as closing it would: the process on the pty gets SIGHUP. */
    public void destroy() {
        ProcessHandle target = mHasPty ? getTarget() : null;
        if (target != null) {
            run("kill", "-HUP", String.valueOf(target.pid()));
        }
        mProcess.destroy();
    }
}
