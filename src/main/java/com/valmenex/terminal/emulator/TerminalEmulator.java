/*
 * Reads the stream one char at a time with a small state machine. TEXT writes to the buffer or
 * applies the supported controls, and the other states swallow an escape sequence until its
 * terminator. Each append holds the buffer's monitor for the whole chunk, the same lock
 * TerminalBuffer's public readers take, so a reader never sees half a chunk. The parser state is
 * kept between calls, so a sequence split across two chunks is still consumed.
 */
package com.valmenex.terminal.emulator;

import com.valmenex.terminal.settings.TerminalSettings;

/**
 * Turns the remote output into plain text in a TerminalBuffer. Not a full VT emulator: printable
 * characters are written at the cursor, "\r", "\n", backspace and erase-to-end-of-line ("ESC [ K")
 * are applied, all other escape sequences (CSI, OSC, DCS, charset selection) and control
 * characters are dropped.
 */
public class TerminalEmulator {

    private static final char ESC = 27;
    private static final char BEL = 7;

    private enum State { TEXT, ESCAPE, ESCAPE_INTERMEDIATE, CSI, STRING, STRING_ESCAPE }

    private final TerminalBuffer mBuffer;
    private final StringBuilder mCsiParams = new StringBuilder();
    private State mState = State.TEXT;
    private volatile boolean mViewAttached;
    private volatile TerminalSettings mTerminalSettings;

    public TerminalEmulator(TerminalBuffer buffer) {
        mBuffer = buffer;
    }

    public void setViewAttached(boolean viewAttached) {
        mViewAttached = viewAttached;
    }

    public void setTerminalSettings(TerminalSettings terminalSettings) {
        mTerminalSettings = terminalSettings;
    }

    public void append(char[] data, int length) {
        synchronized (mBuffer) {
            for (int i = 0; i < length; i++) {
                process(data[i]);
            }
        }
    }

    private void process(char c) {
        switch (mState) {
            case TEXT:
                processText(c);
                break;
            case ESCAPE:
                if (c == '[') {
                    mCsiParams.setLength(0);
                    mState = State.CSI;
                } else if (c == ']' || c == 'P' || c == '_' || c == '^' || c == 'X') {
                    mState = State.STRING;
                } else if (c >= 0x20 && c <= 0x2f) {
                    mState = State.ESCAPE_INTERMEDIATE;
                } else {
                    // Any other char is the final byte of a two-char escape and is dropped.
                    mState = State.TEXT;
                }
                break;
            case ESCAPE_INTERMEDIATE:
                // The first char outside 0x20-0x2f is the final byte and is dropped with the rest
                // of the sequence.
                if (c < 0x20 || c > 0x2f) {
                    mState = State.TEXT;
                }
                break;
            case CSI:
                if (c >= 0x40 && c <= 0x7e) {
                    // Only mode 0 erases: ESC [ K and ESC [ 0 K cut the line at the cursor, while
                    // ESC [ 2 K is dropped like any other CSI.
                    if (c == 'K' && (mCsiParams.length() == 0 || "0".contentEquals(mCsiParams))) {
                        mBuffer.eraseToEndOfLine();
                    }
                    mState = State.TEXT;
                } else if (c >= 0x20 && c <= 0x3f) {
                    mCsiParams.append(c);
                } else if (c == ESC) {
                    mState = State.ESCAPE;
                }
                break;
            case STRING:
                if (c == BEL) {
                    mState = State.TEXT;
                } else if (c == ESC) {
                    mState = State.STRING_ESCAPE;
                }
                break;
            case STRING_ESCAPE:
                // After ESC, anything but a backslash counts as string content.
                mState = c == '\\' ? State.TEXT : State.STRING;
                break;
        }
    }

    private void processText(char c) {
        if (c == ESC) {
            mState = State.ESCAPE;
        } else if (c == '\r') {
            mBuffer.carriageReturn();
        } else if (c == '\n') {
            mBuffer.newLine();
        } else if (c == '\b') {
            mBuffer.backspace();
        } else if (c == '\t' || (c >= 0x20 && c != 0x7f && (c < 0x80 || c > 0x9f))) {
            mBuffer.put(c);
        }
    }
}
