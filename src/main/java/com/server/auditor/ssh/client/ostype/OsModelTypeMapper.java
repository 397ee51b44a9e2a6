package com.server.auditor.ssh.client.ostype;

import com.valmenex.terminal.transport.common.types.OsType;

/**
 * Maps the OS type found by OS detection to the one stored on hosts and shown in notifications.
 */
public class OsModelTypeMapper {

    public enum OsModelType {
        linux, macos, freebsd, windows, android, unknown
    }

    /**
     * unknown for null or an OS type without its own model type.
     */
    public static OsModelType map(OsType osType) {
        if (osType == null) {
            return OsModelType.unknown;
        }
        switch (osType) {
            case Linux:
                return OsModelType.linux;
            case MacOS:
                return OsModelType.macos;
            case FreeBSD:
                return OsModelType.freebsd;
            case Windows:
                return OsModelType.windows;
            case Android:
                return OsModelType.android;
            default:
                return OsModelType.unknown;
        }
    }
}
