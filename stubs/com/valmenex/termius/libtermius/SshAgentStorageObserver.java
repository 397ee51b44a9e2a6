// Stand-in for the maker's native SSH library (libtermius): listener of the agent key storage.
package com.valmenex.termius.libtermius;

public interface SshAgentStorageObserver {

    int EVENT_KEY_ADDED = 1;
    int EVENT_DISPOSED = 2;

    void onStateChanged(int eventType);
}
