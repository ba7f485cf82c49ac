package com.solnerio.logging;

import com.eventlog.core.LogBus;
import com.eventlog.core.LogChannel;

import java.util.HashMap;

/**
 * Keeps one LogChannel per name, created on first use and reused after that. The parameterless
 * overloads all write to the "__master__" channel.
 */
public class ChannelLogger {
    /**
     * Entries are only ever added, so every name that was used keeps its channel for the life of
     * the process.
     */
    private static HashMap<String, LogChannel> channels = new HashMap<String, LogChannel>();

    public static void info(Object text) {
        ChannelLogger.info("__master__", text);
    }

    public static void debug(Object text) {
        ChannelLogger.debug("__master__", text);
    }

    public static void warn(Object text) {
        ChannelLogger.warn("__master__", text);
    }

    public static void info(String channelName, Object text) {
        LogChannel channel = ChannelLogger.channel(channelName);
        channel.info(text);
    }

    /**
     * Unlike info and warn, this overload swallows any exception from lookup or output, so debug
     * calls never throw.
     */
    public static void debug(String channelName, Object text) {
        try {
            LogChannel channel = ChannelLogger.channel(channelName);
            channel.debug(text);
        } catch (Exception e) {
            // debug output must never break the caller
        }
    }

    public static void warn(String channelName, Object text) {
        LogChannel channel = ChannelLogger.channel(channelName);
        channel.warn(text);
    }

    /**
     * A null name maps to "__master__", so info(null, x) and info(x) share one channel.
     */
    private static synchronized LogChannel channel(String channelName) {
        if (channelName == null) {
            channelName = "__master__";
        }
        LogChannel channel = channels.get(channelName);
        if (channel == null) {
            channel = new LogChannel(LogBus.INSTANCE);
            channels.put(channelName, channel);
        }
        return channel;
    }
}
