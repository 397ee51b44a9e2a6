package com.server.auditor.ssh.client.models.properties;

/**
 * A local shell: the path of the shell binary.
 */
public class LocalProperties extends ConnectionProperties {

    private final String mLocalPath;

    public LocalProperties(String localPath) {
        mLocalPath = localPath;
    }

    public String getLocalPath() {
        return mLocalPath;
    }
}
