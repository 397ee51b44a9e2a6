package com.server.auditor.ssh.client.portknocking;

import com.server.auditor.ssh.client.knocking.KnockPort;
import com.server.auditor.ssh.client.knocking.KnockType;

/**
 * The "P" entry of a knock sequence: a pause, its value in milliseconds.
 */
public class PingPortKnock extends KnockPort {

    public PingPortKnock(int pauseMillis) {
        super(KnockType.Pause, pauseMillis);
    }
}
