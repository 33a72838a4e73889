/*
 * Gives the widget framework a new StackRemoteViewsFactory for each adapter intent, built with the
 * application context.
 */
package com.sylerex.tablet.bgtweather.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WeatherWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		return new StackRemoteViewsFactory(this.getApplicationContext(),
				intent);
	}
}
