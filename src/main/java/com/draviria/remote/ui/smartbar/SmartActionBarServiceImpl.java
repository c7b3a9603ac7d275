/*
 * An overlay service that shows the smart action bar with volume, channel, info and child-safety
 * keys, plus a channel list. onCreate inflates the overlay, wires its buttons, queries
 * ChannelProvider in channel_order and hands the cursor to a ChannelCursorAdapter, and onDestroy
 * closes that cursor. The smart button slides the bar closed; when that animation ends, the
 * service opens TVRemoteActivity, hides the overlay and stops itself. It relies on overlayView,
 * actionBar and remote from BaseOverlayService.
 */
package com.draviria.remote.ui.smartbar;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.ui.views.ChannelSwitchListener;
import com.draviria.remote.ui.views.RepeatImageButton;
import com.draviria.remote.util.BitmapCache;
import com.draviria.remote.util.ChildSafety;

public class SmartActionBarServiceImpl extends BaseOverlayService implements View.OnClickListener, Animation.AnimationListener, ChannelSwitchListener {

	private ListView channelList;
	private Cursor channelCursor;
	
	@Override
	protected PendingIntent createContentIntent() {
		Intent intent = new Intent(this, TVRemoteActivity.class);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent
		// instead of creating new ones.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	protected void onShow() {
		// NO OP
	}
	
	private void applyChildSafety() {
		// The stored PIN digits are sent only if a PIN exists. The pre and post enter flags are
		// passed through unchanged.
		if (ChildSafety.hasPinCode(this)) {
			String code = ChildSafety.getPinCode(this);
			boolean preEnter = ChildSafety.isPreEnterFlag(this);
			boolean postEnter = ChildSafety.isPostEnterFlag(this);
			remote.sendDigits(code, preEnter, postEnter);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LayoutInflater inflater = LayoutInflater.from(this);
		overlayView = inflater.inflate(R.layout.smart_action_bar, null);
		// actionBar is the sliding panel that onClick closes.
		actionBar = (SmartActionBarLayout) overlayView.findViewById(R.id.action_bar_main_panel);

		overlayView.setDrawingCacheEnabled(true);
		overlayView.findViewById(R.id.action_bar_smart_button).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_up).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_down).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_mute).setOnClickListener(this);
		
		overlayView.findViewById(R.id.channel_info).setOnClickListener(this);
		overlayView.findViewById(R.id.child_safety).setOnClickListener(this);
		
		RepeatImageButton channelUp = (RepeatImageButton) overlayView.findViewById(R.id.channel_up);
		channelUp.setOnClickListener(this);
		channelUp.setOnRepeatTouchFinishedListener(this);
		RepeatImageButton channelDown = (RepeatImageButton) overlayView.findViewById(R.id.channel_down);
		channelDown.setOnClickListener(this);
		channelDown.setOnRepeatTouchFinishedListener(this);
		
		channelList = (ListView) overlayView.findViewById(R.id.action_bar_channel_list_view);
		
		RemoteApplication application = (RemoteApplication) getApplicationContext();
		BitmapCache cache = application.getCache();
		// Built without a cursor; changeCursor below sets the channel cursor once the query has
		// returned one.
		ChannelCursorAdapter adapter = new ChannelCursorAdapter(this, null, cache);
		
		// The rows are sorted by channel_order. A null projection returns all columns, including
		// the ones the adapter reads.
		channelCursor = getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
		if (channelCursor != null) {
			adapter.changeCursor(channelCursor);
		}
		// The controller is set before the adapter is attached, so item clicks can switch
		// channels.
		adapter.setController(remote);
		channelList.setAdapter(adapter);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the channel list's cursor, opened in onCreate.
		if (channelCursor != null) {
			channelCursor.close();
		}
	}

	@Override
	public void onClick(View view) {
		// Every click is logged, before the switch, whatever the view.
		AnalyticsTracker.logSmartBarUsed();
		switch (view.getId()) {
			case R.id.child_safety: {
				applyChildSafety();
				break;
			}
			case R.id.action_bar_smart_button: {
				// This service is the close listener, so onAnimationEnd below runs once the bar
				// has finished closing. If the bar is already closed, nothing happens.
				actionBar.close(this);
				break;
			}
			case R.id.vol_up: {
				remote.volumeUp();
				break;
			}
			case R.id.vol_down: {
				remote.volumeDown();
				break;
			}
			case R.id.vol_mute: {
				remote.mute();
				break;
			}
			case R.id.channel_down: {
				remote.channelDown(null);
				break;
			}
			case R.id.channel_up: {
				remote.channelUp(null);
				break;
			}
			case R.id.channel_info: {
				remote.info();
				break;
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(this, TVRemoteActivity.class);
		// NEW_TASK is required to start an activity from a service. CLEAR_TOP removes any
		// activities above an existing TVRemoteActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		hide();
		// The overlay is hidden before the service stops, after the activity launch has been
		// requested.
		stopSelf();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// NO OP
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// NO OP
	}
	
	@Override
	public void applyChannelSwitchSetting() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String preferenceKey = getString(R.string.settings_key_switch_chanel);
		// The preference defaults to false, so the delayed info display is opt-in.
		if (preferences.getBoolean(preferenceKey, false)) {
			remote.showInfoDelayed();
		}
	}
	
}
