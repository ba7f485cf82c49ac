/*
 * Gives every widget list request a new WidgetListFactory, built with the application context and
 * bindListAdapter's intent.
 */
package com.solnerio.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListFactory(getApplicationContext(), intent);
	}
}
