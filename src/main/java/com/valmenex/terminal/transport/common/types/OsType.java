package com.valmenex.terminal.transport.common.types;

/**
 * Operating system of the remote host, as found by OS detection.
 */
public enum OsType {
    Linux, MacOS, FreeBSD, Windows, Android, Unknown
}
