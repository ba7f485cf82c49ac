package com.solnerio.logging;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.HashMap;

/**
 * Keeps one Otto bus per channel name, created on first use and reused after that. The
 * parameterless overloads all use the "__master__" channel. Events are delivered on the posting
 * thread, since posts come from loaders and service callbacks as well as the main thread.
 */
public class ChannelLogger {
    /**
     * Entries are only ever added, so every name that was used keeps its channel for the life of
     * the process.
     */
    private static HashMap<String, Bus> channels = new HashMap<String, Bus>();

    public static void register(Object subscriber) {
        ChannelLogger.register("__master__", subscriber);
    }

    public static void unregister(Object subscriber) {
        ChannelLogger.unregister("__master__", subscriber);
    }

    public static void post(Object event) {
        ChannelLogger.post("__master__", event);
    }

    public static void register(String channelName, Object subscriber) {
        Bus channel = ChannelLogger.channel(channelName);
        channel.register(subscriber);
    }

    /**
     * Unlike register and post, this overload swallows any exception from lookup or from the bus
     * (which throws for an object that is not registered), so unregister calls never throw.
     */
    public static void unregister(String channelName, Object subscriber) {
        try {
            Bus channel = ChannelLogger.channel(channelName);
            channel.unregister(subscriber);
        } catch (Exception e) {
            // unregistering must never break the caller
        }
    }

    public static void post(String channelName, Object event) {
        Bus channel = ChannelLogger.channel(channelName);
        channel.post(event);
    }

    /**
     * A null name maps to "__master__", so register(null, x) and register(x) share one channel.
     */
    private static synchronized Bus channel(String channelName) {
        if (channelName == null) {
            channelName = "__master__";
        }
        Bus channel = channels.get(channelName);
        if (channel == null) {
            channel = new Bus(ThreadEnforcer.ANY);
            channels.put(channelName, channel);
        }
        return channel;
    }
}
