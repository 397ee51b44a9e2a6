package com.valmenex.termius.libtermius.wrappers.options;

/**
 * Where and as whom a telnet session logs in. User and password may be null (typed by hand).
 */
public class TelnetOptions {

    private final String mUser;
    private final String mPassword;
    private final String mHost;
    private final Integer mPort;
    private final String mTerminalType;

    public TelnetOptions(String user, String password, String host, Integer port, String terminalType) {
        mUser = user;
        mPassword = password;
        mHost = host;
        mPort = port;
        mTerminalType = terminalType;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getTerminalType() {
        return mTerminalType;
    }
}
