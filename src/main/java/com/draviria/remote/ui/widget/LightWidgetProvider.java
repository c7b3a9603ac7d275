/*
 * Light command widget that supplies separate home-screen and lock-screen layouts and names itself
 * as its command receiver class.
 */
package com.draviria.remote.ui.widget;

import com.draviria.remote.phone.R;

public class LightWidgetProvider extends CommandWidgetProvider {

	@Override
	protected int getLayoutId() {
		return R.layout.smarttv_light_widget;
	}

	@Override
	protected int getLockscreenLayoutId() {
		return R.layout.smarttv_light_widget_lockscreen;
	}

	@Override
	protected Class<LightWidgetProvider> getCommandReceiverClass() {
		return LightWidgetProvider.class;
	}
}
