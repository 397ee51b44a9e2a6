package com.valmenex.terminal.emulator;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Plain-text lines of what the terminal shows: the screen rows plus up to the scrollback size of
 * older lines. The last line holds the cursor. Written by TerminalEmulator under this object's
 * lock.
 */
public class TerminalBuffer {

    private static final int DEFAULT_SCROLLBACK_SIZE = 1000;

    private final ArrayDeque<StringBuilder> mLines = new ArrayDeque<>();
    private final int mRows;
    private int mScrollbackSize = DEFAULT_SCROLLBACK_SIZE;
    private int mColumn;

    public TerminalBuffer(int rows) {
        mRows = rows;
        mLines.add(new StringBuilder());
    }

    public synchronized void setScrollbackSize(int scrollbackSize) {
        mScrollbackSize = Math.max(0, scrollbackSize);
        trim();
    }

    /**
     * All kept lines joined by "\n".
     */
    public synchronized String getText() {
        StringBuilder text = new StringBuilder();
        Iterator<StringBuilder> lines = mLines.iterator();
        while (lines.hasNext()) {
            text.append(lines.next());
            if (lines.hasNext()) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * The last n kept lines, oldest first; all of them when fewer are kept.
     */
    public synchronized String[] getLastLines(int n) {
        String[] lines = new String[Math.max(0, Math.min(n, mLines.size()))];
        Iterator<StringBuilder> last = mLines.descendingIterator();
        for (int i = lines.length - 1; i >= 0; i--) {
            lines[i] = last.next().toString();
        }
        return lines;
    }

    /**
     * Writes c at the cursor, over what is there, and moves the cursor right.
     */
    void put(char c) {
        StringBuilder line = mLines.getLast();
        if (mColumn < line.length()) {
            line.setCharAt(mColumn, c);
        } else {
            line.append(c);
        }
        mColumn++;
    }

    void carriageReturn() {
        mColumn = 0;
    }

    void newLine() {
        mLines.addLast(new StringBuilder());
        mColumn = 0;
        trim();
    }

    void backspace() {
        if (mColumn > 0) {
            mColumn--;
        }
    }

    void eraseToEndOfLine() {
        StringBuilder line = mLines.getLast();
        if (mColumn < line.length()) {
            line.setLength(mColumn);
        }
    }

    private void trim() {
        int maxLines = Math.max(1, mRows + mScrollbackSize);
        while (mLines.size() > maxLines) {
            mLines.removeFirst();
        }
    }
}
