// Stand-in for the Parse Android SDK (com.parse.ParseInstallation, this device's push registration), written from
// its caller (PushHelper). The one installation keeps its subscribed channels in memory; ParsePush's subscribe and
// unsubscribe add and remove them. getList("channels") hands back a copy, so a caller may unsubscribe while walking it.
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseInstallation {

    private static final ParseInstallation currentInstallation = new ParseInstallation();

    private final List<String> channels = new ArrayList<String>();

    public static ParseInstallation getCurrentInstallation() {
        return currentInstallation;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getList(String key) {
        return "channels".equals(key) ? (List<T>) new ArrayList<String>(channels) : null;
    }

    synchronized void addChannel(String channel) {
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    synchronized void removeChannel(String channel) {
        channels.remove(channel);
    }
}
