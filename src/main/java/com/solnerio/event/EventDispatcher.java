package com.solnerio.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Process-wide event bus. Events are posted from the service threads as well as the main thread,
 * so the bus does not enforce a thread; subscribers are called on the posting thread.
 */
public class EventDispatcher {
    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);

    public static void post(Object event) {
        sBus.post(event);
    }
}
