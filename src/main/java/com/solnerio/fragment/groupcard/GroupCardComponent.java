/*
 * Base for the group-card helpers, holding the Context and the shared GroupCardState they all read
 * and change. postEvent sends to the bus channel named by the state's scope, so only that screen's
 * listeners receive it, while postGlobalEvent uses the global channel. getBaseActivity casts the
 * context and throws ClassCastException if the component was built with anything other than a
 * BaseActivity.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;

import com.solnerio.activity.BaseActivity;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.logging.ChannelLogger;

public class GroupCardComponent {

    private GroupCardState mState;

    private Context mContext;

    public GroupCardComponent(Context context, GroupCardState state) {
        mContext = context;
        mState = state;
    }

    protected Context getContext() {
        return mContext;
    }

    protected GroupCardState getState() {
        return mState;
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) mContext;
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    protected void postEvent(Object event) {
        ChannelLogger.post(mState.scope, event);
    }

    protected void postGlobalEvent(Object event) {
        ChannelLogger.post(event);
    }
}
