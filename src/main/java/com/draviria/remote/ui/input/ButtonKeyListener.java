/*
 * Sends clicks on the arrow, enter, menu, guide, exit, return, tools, smart, channel-list and
 * colour keys to the application's RemoteController, choosing the command by view ID. A view with
 * any other ID does nothing.
 */
package com.draviria.remote.ui.input;

import android.content.Context;
import android.view.View;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ButtonColor;
import com.draviria.remote.service.CursorDirection;
import com.draviria.remote.service.RemoteController;

public class ButtonKeyListener implements View.OnClickListener {

	private final RemoteController service;
	
	public ButtonKeyListener(Context context) {
		// The application context must be a RemoteApplication, otherwise this cast throws.
		RemoteApplication application = (RemoteApplication)context.getApplicationContext();
		// The service is looked up once and kept for the life of this listener.
		service = application.getService();
	}

	@Override
	public void onClick(View view) {
	switch (view.getId()) {
		case R.id.arrow_up: {
			// Each case returns at once, so exactly one command is sent per click.
			service.sendDirection(CursorDirection.UP);
			return;
		}
		case R.id.arrow_right: {
			service.sendDirection(CursorDirection.RIGHT);
			return;
		}
		case R.id.arrow_down: {
			service.sendDirection(CursorDirection.DOWN);
			return;
		}
		case R.id.arrow_left: {
			service.sendDirection(CursorDirection.LEFT);
			return;
		}
		case R.id.button_enter: {
			service.enter();
			return;
		}
		case R.id.channel_key_guide: {
			service.guide();
			return;
		}
		case R.id.channel_key_menu: {
			service.menu();
			return;
		}
		case R.id.button_exit: {
			service.exit();
			return;
		}
		case R.id.button_return: {
			service.back();
			return;
		}
		case R.id.button_tools: {
			service.tools();
			return;
		}
		case R.id.button_smart: {
			service.rss();
			return;
		}
		case R.id.channel_key_ch_list: {
			service.channelList();
			return;
		}
		// All four colour keys go through sendColorKey and differ only in the ButtonColor value.
		case R.id.button_red: {
			service.sendColorKey(ButtonColor.RED);
			return;
		}
		case R.id.button_green: {
			service.sendColorKey(ButtonColor.GREEN);
			return;
		}
		case R.id.button_yellow: {
			service.sendColorKey(ButtonColor.YELLOW);
			return;
		}
		case R.id.button_blue: {
			service.sendColorKey(ButtonColor.BLUE);
			return;
		}
	}
}
}
