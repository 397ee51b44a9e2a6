package com.valmenex.terminal.transport.common.types;

/**
 * Supplies the OS type of a transport's remote side.
 */
public interface TerminalTransportUtils {

    OsType getOsType();

    /**
     * Returns the transport type whose name equals the given name ignoring case, or null.
     */
    static TransportType toTransportType(String name) {
        for (TransportType type : TransportType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
