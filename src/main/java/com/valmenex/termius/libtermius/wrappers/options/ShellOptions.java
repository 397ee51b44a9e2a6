/*
 * Adapts the SSH shell callbacks: it supplies pty and agent settings, decodes incoming shell bytes
 * as UTF-8 for a data listener, and stores the remote terminal on onReady so later writes and
 * resizes reach it. setOnClientDataChanged must be called before the first onData, which uses the
 * listener without a null check. The nested class holds the commands sent on exec channels beside
 * the shell and parses the lines they print.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import logging.core.AppLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.ssh.listeners.SshClientDataListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.ShellSessionTransport;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ShellOptions implements SshClient.IShellOptions {
    private RemoteTerminal mRemoteTerminal;
    private SshClient.IAgentOptions mAgentOptions;
    private PtyOptions mPtyOptions;
    private ShellSessionTransport.IOnShellConnected mOnShellConnectedListener;
    private SshClientDataListener mOnClientDataChanged;
    /**
     * Bad byte sequences decode to U+FFFD instead of throwing, so garbage from the server never
     * stops the stream.
     */
    private final CharsetDecoder mDecoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Holds trailing bytes of an incomplete character between calls. It starts empty.
     */
    private ByteBuffer mPending = ByteBuffer.allocate(0);


    public ShellOptions(PtyOptions ptyOptions, SshClient.IAgentOptions agentOptions, ShellSessionTransport.IOnShellConnected onShellConnectedListener) {
        mPtyOptions = ptyOptions;
        mAgentOptions = agentOptions;
        mOnShellConnectedListener = onShellConnectedListener;
    }

    @Override
    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    @Override
    public PtyOptions getPtyOptions() {
        return mPtyOptions;
    }

    @Override
    public void onData(byte[] data) {
        // The bytes of a character split across two chunks wait in mPending for the next one
        ByteBuffer in = ByteBuffer.allocate(mPending.remaining() + data.length).put(mPending).put(data);
        // Flip so decoding reads from the first pending byte.
        in.flip();
        // Bytes always outnumber or equal chars in UTF-8: a 4-byte sequence gives 2 chars and a
        // bad byte gives 1. So this size never overflows.
        CharBuffer out = CharBuffer.allocate(in.remaining());
        // endOfInput false makes an incomplete tail stay unread in `in` instead of becoming
        // U+FFFD. For example, a chunk ending in 2 of a 3-byte character's bytes leaves those 2
        // bytes remaining.
        mDecoder.decode(in, out, false);
        // Its position sits after the consumed bytes, so remaining() next time is exactly the
        // leftover tail.
        mPending = in;
        // The backing array is passed whole, and only the first position() chars are valid.
        mOnClientDataChanged.onDataRead(out.array(), out.position());
    }

    @Override
    public void onDisconnect() {
        AppLogger.log("--- shell disconnect");
    }

    @Override
    public void onReady(RemoteTerminal terminal) {
        // The terminal is stored before notifying, so the listener can already call write or
        // resizeTerminal.
        mRemoteTerminal = terminal;
        if (mOnShellConnectedListener != null) {
            mOnShellConnectedListener.onShellConnected();
        }
    }

    public void setOnClientDataChanged(SshClientDataListener onDataListener) {
        mOnClientDataChanged = onDataListener;
    }

    public RemoteTerminal getRemoteTerminal() {
        return mRemoteTerminal;
    }

    public void write(byte[] data) {
        // Data sent before onReady is silently dropped, and so are resizes.
        if (mRemoteTerminal != null)
            mRemoteTerminal.sendData(data);
    }

    public void resizeTerminal(int columns, int rows) {
        if (mRemoteTerminal != null)
            mRemoteTerminal.sendSize(columns, rows);
    }

    /**
     * Commands run on exec channels next to the shell, and the parsers of their output lines.
     */
    public static class ShellExecSession {

        /** Kernel name; "ver" answers on Windows, where uname is missing. */
        public static final String OS_DETECT_CMD = "uname -s || ver";
        public static final String CLI_DETECT_CMD = "echo $SHELL";
        /**
         * Stderr is discarded so a missing history file adds no lines. Bash lines come before zsh
         * lines, and only the last 500 lines of the combined stream are kept.
         */
        public static final String FETCH_HISTORY_CMD =
                "cat ~/.bash_history ~/.zsh_history 2>/dev/null | tail -n 500";

        /**
         * Name of the login shell ("bash" for "/bin/bash"); empty when nothing came back.
         */
        public static String parseCliDetectOutput(List<String> output) {
            // The first non-blank line wins. "/usr/bin/zsh" gives "zsh", and a line without '/' is
            // returned whole because lastIndexOf yields -1.
            for (String line : output) {
                String shell = line.trim();
                if (!shell.isEmpty()) {
                    return shell.substring(shell.lastIndexOf('/') + 1);
                }
            }
            return "";
        }

        public static OsType parseOsDetectExecOutput(List<String> output) {
            for (String line : output) {
                String name = line.trim();
                // Prefix checks run before the exact-name switch, so a versioned line such as the
                // "ver" banner still maps to Windows.
                if (name.startsWith("Microsoft Windows") || name.startsWith("CYGWIN")
                        || name.startsWith("MINGW") || name.startsWith("MSYS")) {
                    return OsType.Windows;
                }
                // Only exact trimmed names match. Any other line falls through to the next one,
                // and Unknown is returned if none matches.
                switch (name) {
                    case "Linux":
                        return OsType.Linux;
                    case "Darwin":
                        return OsType.MacOS;
                    case "FreeBSD":
                        return OsType.FreeBSD;
                }
            }
            return OsType.Unknown;
        }

        /**
         * History commands, oldest first, each once (at its latest place). zsh's extended
         * ": <time>:<duration>;" prefix and bash's "#<time>" lines are dropped.
         */
        public static List<String> parseFetchHistoryExecOutput(List<String> output) {
            List<String> commands = new ArrayList<>();
            for (String line : output) {
                String command = line;
                // ": 123:0;ls -la" becomes "ls -la". A line starting ": " with no ';' is kept as
                // it is.
                if (command.startsWith(": ") && command.indexOf(';') > 0) {
                    command = command.substring(command.indexOf(';') + 1);
                }
                command = command.trim();
                // Blank lines and bash "#" timestamp lines are skipped.
                if (!command.isEmpty() && !command.startsWith("#")) {
                    // Removing first moves a repeat to the end: "ls","cd","ls" yields "cd","ls".
                    commands.remove(command);
                    commands.add(command);
                }
            }
            return commands;
        }
    }
}
