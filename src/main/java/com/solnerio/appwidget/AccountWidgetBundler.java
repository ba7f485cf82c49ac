/*
 * Builds card extras for a single-account widget: it keeps the base builder's extras and sets
 * EXTRA_IS_UNIFIED to false.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.os.Bundle;

import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.model.cards.CardGroupInfo;

public class AccountWidgetBundler extends WidgetCardBuilder {
    
    public AccountWidgetBundler(Context context, int widgetId, AccountFolderState state) {
        super(context, widgetId, state);
    }
    
    @Override
    protected Bundle buildExtras(int widgetId, CardGroupInfo cardGroupInfo) {
        Bundle bundle = super.buildExtras(widgetId, cardGroupInfo);
        // Any receiver reading this flag then treats the card as coming from an account widget
        // rather than the unified one.
        bundle.putBoolean("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
        return bundle;
    }
}
