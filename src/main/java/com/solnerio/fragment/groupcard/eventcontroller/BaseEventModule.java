/*
 * Abstract base for event modules: it passes context and state on to GroupCardComponent and
 * requires a matched register and unregister pair.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;

import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;

public abstract class BaseEventModule extends GroupCardComponent {
    public BaseEventModule(Context context, GroupCardState state) {
        super(context, state);
    }

    public abstract void register();

    public abstract void unregister();
}
