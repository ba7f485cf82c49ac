package com.solnerio.logging.events;

import com.solnerio.util.DebugLogger;

public class AutoloadState {
    public boolean noFooter = false;
    public boolean forceUpdate;
    public boolean checkSyncStatus;

    /**
     * Every construction writes one debug line per stack frame. The checkSyncStatus argument is
     * only stored and does not gate this output.
     */
    public AutoloadState(boolean forceUpdate, boolean checkSyncStatus) {
        this.forceUpdate = forceUpdate;
        this.checkSyncStatus = checkSyncStatus;
        // log where this state was created from
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            DebugLogger.d("autoload:" + element.toString());
        }
    }

    /**
     * Equivalent to passing false for checkSyncStatus.
     */
    public AutoloadState(boolean forceUpdate) {
        this(forceUpdate, false);
    }
}
