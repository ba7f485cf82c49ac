/*
 * Pairs the incoming and outgoing server settings of an account; setters replace either side, and
 * either may be null.
 */
package com.solnerio.mail;

public class MailServerConfig {
    ServerInformation mIncoming;
    ServerInformation mOutgoing;

    public MailServerConfig(ServerInformation incoming, ServerInformation outgoing) {
        this.setIncomingServer(incoming);
        this.setOutgoingServer(outgoing);
    }

    public ServerInformation getIncomingServerInformation() {
        return mIncoming;
    }

    public ServerInformation getOutgoingServerInformation() {
        return mOutgoing;
    }

    public void setIncomingServer(ServerInformation incoming) {
        this.mIncoming = incoming;
    }

    public void setOutgoingServer(ServerInformation outgoing) {
        this.mOutgoing = outgoing;
    }

    @Override
    public String toString() {
        // A missing server prints as "null", and the two parts are joined by a newline, incoming
        // first.
        String incomingInfo = mIncoming == null ? "null" : mIncoming.toString();
        String outgoingInfo = mOutgoing == null ? "null" : mOutgoing.toString();
        return incomingInfo + "\n" + outgoingInfo;
    }
}
