package com.valmenex.terminal.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtils {

    private CharsetUtils() {
    }

    /**
     * The named charset; UTF-8 when the name is empty, malformed or not supported.
     */
    public static Charset toCharset(String name) {
        if (name == null || name.isEmpty()) {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
