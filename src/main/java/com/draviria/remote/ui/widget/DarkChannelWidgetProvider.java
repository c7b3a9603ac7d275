/*
 * Dark variant of the channel grid widget. It uses the same dark layout on the home and lock
 * screens and tells the grid service it is not light. It names itself both as the component whose
 * widget ids are refreshed and as the receiver for button and item broadcasts.
 */
package com.draviria.remote.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.remote.phone.R;

public class DarkChannelWidgetProvider extends BaseWidgetProvider {

    @Override
    protected ComponentName getProviderComponent(final Context context) {
        return new ComponentName(context.getPackageName(), DarkChannelWidgetProvider.class.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_dark_channel_widget;
    }

    @Override
    protected int getLockscreenLayoutId() {
        return R.layout.smarttv_dark_channel_widget;
    }

    @Override
    protected boolean isLightWidget() {
        return false;
    }

    @Override
    protected Class<DarkChannelWidgetProvider> getReceiverClass() {
        return DarkChannelWidgetProvider.class;
    }
}
