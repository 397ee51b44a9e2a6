package com.server.auditor.ssh.client.utils;

import java.net.URI;

public class UriUtils {

    /**
     * Address of the local shell connection: local://localhost.
     */
    public static URI getLocalUri() {
        return URI.create("local://localhost");
    }
}
