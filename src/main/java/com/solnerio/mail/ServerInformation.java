/*
 * Holds one mail server's protocol, hostname, port and security type as set by the constructor;
 * SMTPClient reads these to choose how it connects.
 */
package com.solnerio.mail;

public class ServerInformation {
    String mHostname;
    int mPort;
    Protocol mProtocol;
    SecurityType mSecurityType;

    public ServerInformation(Protocol protocol, String hostname, int port, SecurityType securityType) {
        this.mProtocol = protocol;
        this.mHostname = hostname;
        this.mPort = port;
        this.mSecurityType = securityType;

    }

    public Protocol getProtocol() {
        return mProtocol;
    }

    public String getHostname() {
        return mHostname;
    }

    public int getPort() {
        return mPort;
    }

    public SecurityType getSecurityType() {
        return mSecurityType;
    }

    /**
     * Joins protocol, hostname, port and security type with colons, in that order.
     */
    @Override
    public String toString() {
        return getProtocol() + ":" + getHostname() + ":" + getPort() + ":" + getSecurityType();
    }
}
