/*
 * Fixes a scope at construction; postEvent sends any object to ChannelLogger under that scope.
 */
package com.solnerio.fragment.groupcard.listener;

import com.solnerio.logging.ChannelLogger;

public abstract class ScopedListener {
    private String mScope;

    public ScopedListener(String scope) {
        mScope = scope;
    }

    protected void postEvent(Object obj) {
        ChannelLogger.post(mScope, obj);
    }
}
