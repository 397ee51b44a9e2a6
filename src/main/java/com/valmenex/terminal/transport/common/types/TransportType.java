/*
 * Kind of terminal transport each Transport subclass passes to its constructor.
 */
package com.valmenex.terminal.transport.common.types;

public enum TransportType {
    SSH, Telnet, MOSH, Local
}
