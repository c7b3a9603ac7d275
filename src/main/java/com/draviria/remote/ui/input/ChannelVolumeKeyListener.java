/*
 * Sends clicks on channel and volume keys to the application's RemoteController: channel up and
 * down, info, volume up and down, and mute. Like the keypad listener, it also asks for the delayed
 * info display when the switch-channel preference is on.
 */
package com.draviria.remote.ui.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.views.ChannelSwitchListener;

public class ChannelVolumeKeyListener implements View.OnClickListener , ChannelSwitchListener{

	private final RemoteController service;
	private final Context context;

	public ChannelVolumeKeyListener(Context context) {
		this.context = context;
		RemoteApplication application = (RemoteApplication) context.getApplicationContext();
		service = application.getService();
	}

	@Override
	public void applyChannelSwitchSetting() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String preferenceKey = context.getString(R.string.settings_key_switch_chanel);
		// False is the default, so the delayed info is shown only after the setting has been
		// turned on.
		if (preferences.getBoolean(preferenceKey, false)) {
			service.showInfoDelayed();
		} 			
	}

	@Override
	public void onClick(View view) {
		// There is no default case, so a click on a view with any other ID sends nothing.
		switch (view.getId()) {
			case R.id.channel_up: {
				service.channelUp(null);
				return;
			}
			case R.id.channel_down: {
				service.channelDown(null);
				return;
			}
			case R.id.channel_info: {
				service.info();
				return;
			}
			case R.id.vol_up: {
				service.volumeUp();
				return;
			}
			case R.id.vol_down: {
				service.volumeDown();
				return;
			}
			case R.id.vol_mute: {
				service.mute();
				return;
			}
		}
	}
}
