package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.fragments.connection.ConnectionStatus;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;

import java.util.List;

/**
 * A connection as a running session holds it; getId() is the session id once set.
 */
public class ActiveConnection extends Connection {

    private OsModelTypeMapper.OsModelType mOsModelType;
    private ConnectionStatus mConnectionStatus;
    private String mErrorMessage;
    private List<String> mHistoryCommands;

    /**
     * Takes the connection's fields (sharing its settings objects) and, from another
     * ActiveConnection, its OS type.
     */
    public ActiveConnection(Connection connection) {
        super(connection);
        if (connection instanceof ActiveConnection) {
            mOsModelType = ((ActiveConnection) connection).mOsModelType;
        }
    }

    public OsModelTypeMapper.OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(OsModelTypeMapper.OsModelType osModelType) {
        mOsModelType = osModelType;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setHistoryCommands(List<String> historyCommands) {
        mHistoryCommands = historyCommands;
    }
}
