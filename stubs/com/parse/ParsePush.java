// Stand-in for the Parse Android SDK (com.parse.ParsePush, channel subscription and outgoing pushes), written from
// its caller (PushHelper). Subscribing and unsubscribing change the current installation's channel list in memory.
// There is no push server, so a push has nowhere to go: its channels and data are not kept and sendInBackground hands
// it to nobody.
package com.parse;

import org.json.JSONObject;

import java.util.Collection;

public class ParsePush {

    public ParsePush() {
    }

    public static void subscribeInBackground(String channel) {
        ParseInstallation.getCurrentInstallation().addChannel(channel);
    }

    public static void unsubscribeInBackground(String channel) {
        ParseInstallation.getCurrentInstallation().removeChannel(channel);
    }

    public void setChannel(String channel) {
    }

    public void setChannels(Collection<String> channels) {
    }

    public void setData(JSONObject data) {
    }

    public void sendInBackground() {
    }
}
