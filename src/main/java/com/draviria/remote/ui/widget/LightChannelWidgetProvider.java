/*
 * Light variant of the channel grid widget. It uses the light layout on the home screen but the
 * plain channel layout on the lock screen, and sets the light flag for the grid service. It names
 * itself as both refresh component and broadcast receiver.
 */
package com.draviria.remote.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.remote.phone.R;

public class LightChannelWidgetProvider extends BaseWidgetProvider {

    @Override
    protected ComponentName getProviderComponent(final Context context) {
        return new ComponentName(context.getPackageName(), LightChannelWidgetProvider.class.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.smarttv_light_channel_widget;
    }

    @Override
    protected int getLockscreenLayoutId() {
        return R.layout.smarttv_channel_widget;
    }

    @Override
    protected boolean isLightWidget() {
        return true;
    }

    @Override
    protected Class<LightChannelWidgetProvider> getReceiverClass() {
        return LightChannelWidgetProvider.class;
    }
}
