package com.solnerio.logging.events;

import com.solnerio.util.DebugLogger;

public class AutoloadState {
    public boolean loaded = false;
    public boolean autoloadEnabled;
    public boolean traceEnabled;

    /**
     * Every construction writes one debug line per stack frame. The stackTrace argument is only
     * stored and does not gate this output.
     */
    public AutoloadState(boolean autoloadEnabled, boolean stackTrace) {
        this.autoloadEnabled = autoloadEnabled;
        this.traceEnabled = stackTrace;
        // log where this state was created from
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            DebugLogger.d("autoload:" + element.toString());
        }
    }

    /**
     * Equivalent to passing false for stackTrace.
     */
    public AutoloadState(boolean autoloadEnabled) {
        this(autoloadEnabled, false);
    }
}
