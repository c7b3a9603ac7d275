/*
 * Sends clicks on the channel keypad to the application's RemoteController: channel up and down,
 * info, previous channel, teletext, and the digits 0 to 9. As a ChannelSwitchListener it also asks
 * for the delayed info display, but only when the switch-channel preference is on.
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

public class ChannelKeyListener implements View.OnClickListener , ChannelSwitchListener{

	private final RemoteController service;
	private final Context context;

	public ChannelKeyListener(Context context) {
		this.context = context;
		RemoteApplication application = (RemoteApplication)context.getApplicationContext();
		// The service is fetched from the application, so the application must be a
		// RemoteApplication.
		service = application.getService();
	}

	@Override
	public void applyChannelSwitchSetting() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String preferenceKey = context.getString(R.string.settings_key_switch_chanel);
		// The preference defaults to false, so nothing happens until the user has turned it on.
		if (preferences.getBoolean(preferenceKey, false)) {
			service.showInfoDelayed();
		}
	}

	@Override
	public void onClick(View view) {
		// -1 means no digit. The non-digit keys return early, and an unknown ID leaves -1, so
		// nothing more is sent.
		int digit = -1;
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
			case R.id.channel_key_pre_ch: {
				service.preChannel();
				return;
			}
			case R.id.channel_key_txt: {
				service.ttxMix();
				return;
			}
			// The digit cases only break, so the single send below handles all ten of them.
			case R.id.channel_key0: {
				digit = 0;
				break;
			}
			case R.id.channel_key1: {
				digit = 1;
				break;
			}
			case R.id.channel_key2: {
				digit = 2;
				break;
			}
			case R.id.channel_key3: {
				digit = 3;
				break;
			}
			case R.id.channel_key4: {
				digit = 4;
				break;
			}
			case R.id.channel_key5: {
				digit = 5;
				break;
			}
			case R.id.channel_key6: {
				digit = 6;
				break;
			}
			case R.id.channel_key7: {
				digit = 7;
				break;
			}
			case R.id.channel_key8: {
				digit = 8;
				break;
			}
			case R.id.channel_key9: {
				digit = 9;
				break;
			}
		}
		if (digit != -1) {
			// For example, channel_key7 sets digit to 7, and one sendDigitKey(7) is sent for each
			// click.
			service.sendDigitKey(digit);
		}
	}
}
