/*
 * Hands each bound widget list a new WidgetListArrayAdapter built with the application context.
 */
package com.belratra.razmere.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListArrayAdapter(getApplicationContext(), intent);
	}

}
