// Stand-in for the cloud sync that sends the connection history to the maker's servers. That
// service is not rebuilt: the stand-in only logs the request; nothing is sent.
package com.server.auditor.ssh.client.database.repositories;

import logging.core.AppLogger;

public class HistoryRepository {

    public void startHistorySend() {
        AppLogger.log("History send requested (stand-in: nothing is sent)");
    }
}
