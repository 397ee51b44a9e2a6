/*
 * A TCP entry of a knock sequence, carrying the port to knock on.
 */
package com.server.auditor.ssh.client.portknocking;

import com.server.auditor.ssh.client.knocking.KnockPort;
import com.server.auditor.ssh.client.knocking.KnockType;

public class TcpPortKnock extends KnockPort {

    public TcpPortKnock(int port) {
        super(KnockType.TCP, port);
    }
}
