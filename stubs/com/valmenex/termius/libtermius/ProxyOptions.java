// Stand-in for the maker's native SSH library (libtermius): proxy settings.
package com.valmenex.termius.libtermius;

public class ProxyOptions {

    public static final int TYPE_HTTP = 1;
    public static final int TYPE_SOCKS4 = 2;
    public static final int TYPE_SOCKS5 = 3;

    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private int mType;

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * 1 http, 2 socks4, 3 socks5.
     */
    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
