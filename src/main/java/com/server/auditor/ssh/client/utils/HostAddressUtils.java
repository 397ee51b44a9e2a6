package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.net.URI;
import java.net.URISyntaxException;

public class HostAddressUtils {

    /**
     * ssh://user@host:port (no user part when the user is empty; port 22 when null). Characters
     * not allowed in a URI are quoted, an IPv6 address is bracketed. Null when the host is not a
     * valid host name.
     */
    public static URI buildAddress(String user, String host, Integer port) {
        try {
            return new URI("ssh", TextUtils.isEmpty(user) ? null : user, host,
                    port != null ? port : TerminalConnectionManager.DEFAULT_SSH_PORT, null, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
