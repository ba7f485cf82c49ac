/*
 * Stand-in for the in-house event bus's shared part (no registry serves it), written from its one
 * caller (ChannelLogger): LogBus.INSTANCE is handed to every LogChannel and holds the thread rule
 * the channels' Otto buses use. Events are delivered on the posting thread (ThreadEnforcer.ANY),
 * since posts come from loaders and service callbacks as well as the main thread.
 */
package com.eventlog.core;

import com.squareup.otto.ThreadEnforcer;

public class LogBus {

    public static final LogBus INSTANCE = new LogBus(ThreadEnforcer.ANY);

    final ThreadEnforcer enforcer;

    private LogBus(ThreadEnforcer enforcer) {
        this.enforcer = enforcer;
    }
}
