package com.server.auditor.ssh.client.knocking;

/**
 * Kind of one knock: a TCP connect, a UDP datagram, or a pause between knocks.
 */
public enum KnockType {
    TCP, UDP, Pause
}
