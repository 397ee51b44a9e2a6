package com.valmenex.terminal.transport.ssh.settings.compression;

/**
 * SSH compression setting. The preference stores the index of the entry in this order
 * (0 none, 1 low, 2 medium, 3 high); getLevel() is the zlib level handed to the SSH client,
 * 0 meaning no compression.
 */
public enum CompressionLevel {
    None(0), Low(1), Medium(6), High(9);

    private final int mLevel;

    CompressionLevel(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * Level of the entry at the preference index; 0 (none) for an index outside the list.
     */
    public static int fromIndex(int index) {
        CompressionLevel[] values = values();
        return index >= 0 && index < values.length ? values[index].mLevel : None.mLevel;
    }

    /**
     * The entry with the given level; None when no entry has it.
     */
    public static CompressionLevel toLevel(int level) {
        for (CompressionLevel value : values()) {
            if (value.mLevel == level) {
                return value;
            }
        }
        return None;
    }
}
