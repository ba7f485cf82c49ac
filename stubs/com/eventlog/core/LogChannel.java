/*
 * Stand-in for the in-house event bus's channel (no registry serves it), written from its one
 * caller (ChannelLogger, one channel per scope name): an Otto bus of its own. info(Object)
 * registers a receiver (its @Subscribe methods), debug(Object) unregisters it (Otto throws
 * IllegalArgumentException for an object that is not registered), warn(Object) posts an event to
 * the receivers registered on this channel.
 */
package com.eventlog.core;

import com.squareup.otto.Bus;

public class LogChannel {

    private final Bus bus;

    public LogChannel(LogBus logBus) {
        bus = new Bus(logBus.enforcer);
    }

    public void info(Object receiver) {
        bus.register(receiver);
    }

    public void debug(Object receiver) {
        bus.unregister(receiver);
    }

    public void warn(Object event) {
        bus.post(event);
    }
}
