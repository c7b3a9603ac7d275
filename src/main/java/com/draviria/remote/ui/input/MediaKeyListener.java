/*
 * Turns short clicks on media and volume keys into RemoteController commands, and turns long
 * clicks on rewind and fast-forward into their secondary commands. The command for each key is
 * chosen by view ID alone.
 */
package com.draviria.remote.ui.input;

import android.content.Context;
import android.view.View;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;

public class MediaKeyListener implements View.OnClickListener, View.OnLongClickListener {

	private final RemoteController service;

	public MediaKeyListener(Context context) {
		RemoteApplication application = (RemoteApplication) context.getApplicationContext();
		service = application.getService();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.media_key_play: {
				service.play();
				break;
			}
			case R.id.media_key_stop: {
				service.stop();
				break;
			}
			case R.id.media_key_pause: {
				service.pause();
				break;
			}
			case R.id.media_key_rec: {
				service.record();
				break;
			}
			case R.id.media_key_rew: {
				service.rewind();
				break;
			}
			case R.id.media_key_fwd: {
				service.fastForward();
				break;
			}
			// The command names for this key and the next few differ from their view IDs. The
			// mapping is exactly as written here.
			case R.id.media_key_3d: {
				service.panelChannelDown();
				break;
			}
			case R.id.media_key_psize: {
				service.pictureSize();
				break;
			}
			case R.id.media_key_ad_subt: {
				service.subTitleSecondary();
				break;
			}
			case R.id.media_key_emanual: {
				service.topMenu();
				break;
			}
			case R.id.media_key_search: {
				service.wLink();
				break;
			}
			case R.id.media_key_social: {
				service.turbo();
				break;
			}
			case R.id.vol_up: {
				service.volumeUp();
				break;
			}
			case R.id.vol_down: {
				service.volumeDown();
				break;
			}
			case R.id.vol_mute: {
				service.mute();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.media_key_rew: {
				service.rewindSecondary();
				return true;
			}
			case R.id.media_key_fwd: {
				service.fastForwardSecondary();
				return true;
			}
		}
		return false;
	}
}
