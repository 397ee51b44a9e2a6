package com.server.auditor.ssh.client.sessions.storage;

/**
 * Exit code of a session's startup snippet; null until the snippet has finished.
 */
public class SnippetResult {

    private int mSessionId;
    private Integer mExitCode;

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public Integer getExitCode() {
        return mExitCode;
    }

    public void setExitCode(int exitCode) {
        mExitCode = exitCode;
    }
}
