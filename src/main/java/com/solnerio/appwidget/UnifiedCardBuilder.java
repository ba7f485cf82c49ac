/*
 * Builds unified-inbox widget cards by reusing the base card layout and adding two things: a
 * colored account strip on each card and a flag in the click extras that marks the tap as coming
 * from a unified widget.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.AccountIndicatorUtil;
import com.wemail.R;

public class UnifiedCardBuilder extends WidgetCardBuilder {
    public UnifiedCardBuilder(Context context, int widgetId, UnifiedInboxState state) {
        super(context, widgetId, state);
    }

    /**
     * Shows the colored indicator of the card's account
     */
    @Override
    protected void fillAccount(RemoteViews view, String accountEmail) {
        view.setInt(R.id.account_indicator, "setBackgroundColor",
                AccountIndicatorUtil.getColor(accountEmail));
        view.setViewVisibility(R.id.account_indicator, View.VISIBLE);
    }

    @Override
    protected Bundle buildExtras(int widgetId, CardGroupInfo group) {
        Bundle ret = super.buildExtras(widgetId, group);
        // The same key is read by WidgetListFactory's constructor to choose unified mode.
        ret.putBoolean("com.solnerio.appwidget.EXTRA_IS_UNIFIED", true);
        return ret;
    }
}
