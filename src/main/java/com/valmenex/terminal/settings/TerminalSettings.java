package com.valmenex.terminal.settings;

/**
 * Character cell size of the terminal view, in pixels.
 */
public class TerminalSettings {

    private final int mCharWidth;
    private final int mCharHeight;

    public TerminalSettings(int charWidth, int charHeight) {
        mCharWidth = charWidth;
        mCharHeight = charHeight;
    }

    public int getCharWidth() {
        return mCharWidth;
    }

    public int getCharHeight() {
        return mCharHeight;
    }
}
