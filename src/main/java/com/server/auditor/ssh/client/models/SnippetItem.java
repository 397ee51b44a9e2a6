package com.server.auditor.ssh.client.models;

/**
 * A startup snippet: the script, and whether it is run (sent with a newline) or only typed.
 */
public class SnippetItem {

    private final String mScript;
    private final boolean mExecute;

    public SnippetItem(String script, boolean execute) {
        mScript = script;
        mExecute = execute;
    }

    public String getScript() {
        return mScript;
    }

    public boolean isExecute() {
        return mExecute;
    }
}
