/*
 * Runs a service that puts an overlay view above other apps and posts a notification whose buttons
 * send remote-control commands through the application's RemoteController. show adds the overlay
 * window, makes the service foreground with notification id 1001, registers commandReceiver for
 * the button broadcasts and opens the action bar after 1.5 seconds; hide undoes the window,
 * foreground and receiver steps. The shown flag guards both, so a repeated show or hide does
 * nothing. Each button intent carries a random per-instance token that the receiver checks before
 * acting. Connection callbacks re-post the notification so its state text follows the connection,
 * and subclasses supply the content intent, onShow, overlayView and actionBar.
 */
package com.draviria.remote.ui.smartbar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.ChildSafety;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseOverlayService extends Service implements ConnectionListener {

	/**
	 * Lets a client bound in the same process reach the service instance directly through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		BaseOverlayService getService() {
			return BaseOverlayService.this;
		}
	}

	/**
	 * Extra key under which the command token travels in every button broadcast.
	 */
	private static final String EXTRA_COMMAND_TOKEN = "com.draviria.remote.ui.smartbar.EXTRA_COMMAND_TOKEN";

	/**
	 * 130 random bits written in base 32 give a string of at most 26 characters, created anew for
	 * each service instance.
	 */
	private final String commandToken = new BigInteger(130, new SecureRandom()).toString(32);
	protected final IBinder binder = new LocalBinder();
	protected RemoteController remote;
	protected WindowManager windowManager;
	protected WindowManager.LayoutParams layoutParams;
	protected View overlayView;
	protected SmartActionBarLayout actionBar;
	/**
	 * Atomic so the getAndSet calls in show and hide check and flip the flag in one step.
	 */
	protected AtomicBoolean shown = new AtomicBoolean(false);
	/**
	 * Handles the notification button broadcasts; it is registered only between show and hide.
	 */
	public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the matching token, including one from another sender using the
			// same action, returns here before any command is sent.
			if (!commandToken.equals(intent.getStringExtra(EXTRA_COMMAND_TOKEN))) {
				return;
			}

			final String action = intent.getAction();
			final RemoteController controller = ((BaseApplication) getApplicationContext()).getService();

			if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_UP".equals(action)) {
				controller.volumeUp();
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_DOWN".equals(action)) {
				controller.volumeDown();
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_MUTE".equals(action)) {
				controller.mute();
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_UP".equals(action)) {
				controller.channelUp(context);
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_DOWN".equals(action)) {
				controller.channelDown(context);
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_INFO".equals(action)) {
				controller.info();
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHILD_SAFETY".equals(action)) {
				// Sends the PIN stored by ChildSafety as digits, together with its pre- and
				// post-enter flags.
				controller.sendDigits(ChildSafety.getPinCode(context), ChildSafety.isPreEnterFlag(context),
						ChildSafety.isPostEnterFlag(context));
			} else if ("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_DEACTIVATE_ACTION_BAR".equals(action)) {
				// Removes the overlay, the foreground notification and this receiver's own
				// registration.
				hide();
			}
		}
	};

	/**
	 * All buttons use request code 0, but their intents differ by action, so each action keeps its
	 * own PendingIntent and FLAG_UPDATE_CURRENT refreshes its token extra to this instance's
	 * value.
	 */
	private void setClickAction(RemoteViews rv, int id, String action) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_COMMAND_TOKEN, commandToken);
		rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * From Jelly Bean upward the notification gets the expandable button layout; below it, only
	 * title and state text.
	 */
	private Notification buildNotification(boolean isShown) {
		return AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN ? buildExtendedNotification() : buildSimpleNotification();
	}

	/**
	 * Build extended notification.
	 * 
	 * @return extended notification
	 */
	private Notification buildExtendedNotification() {
		final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.extended_notification_layout);
		// The base notification holds title, state text and content intent; the button layout is
		// attached as bigContentView, shown when the notification is expanded.
		final Notification notification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText(getConnectionState())
				.setSmallIcon(R.drawable.app_notification_icon).setWhen(System.currentTimeMillis()).setContentIntent(createContentIntent()).build();
		rv.setTextViewText(R.id.notification_connection_state, getConnectionState());
		setClickAction(rv, R.id.notification_vol_up, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_UP");
		setClickAction(rv, R.id.notification_vol_down, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_DOWN");
		setClickAction(rv, R.id.notification_vol_mute, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_MUTE");
		setClickAction(rv, R.id.notification_channel_up, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_UP");
		setClickAction(rv, R.id.notification_channel_down, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_DOWN");
		setClickAction(rv, R.id.notification_channel_info, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_INFO");
		setClickAction(rv, R.id.notification_child_safety, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHILD_SAFETY");
		// The app icon opens the same content intent as a tap on the notification body, not a
		// broadcast.
		rv.setOnClickPendingIntent(R.id.notification_smart_icon, createContentIntent());
		setClickAction(rv, R.id.notification_close_icon, "com.draviria.remote.ui.smartbar.COMMAND_BUTTON_DEACTIVATE_ACTION_BAR");
		notification.bigContentView = rv;
		return notification;
	}

	/**
	 * Build simple notification.
	 * 
	 * @return simple notification
	 */
	private Notification buildSimpleNotification() {
		return new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText(getConnectionState())
				.setSmallIcon(R.drawable.app_notification_icon).setWhen(System.currentTimeMillis()).setContentIntent(createContentIntent()).build();
	}

	private String getConnectionState() {
		// Needs remote, so it only works after onCreate has run.
		return getString(remote.isConnected() ? R.string.tv_connection_fragment_state_connected
				: R.string.tv_connection_fragment_state_not_connected);
	}

	/**
	 * Notifying again under 1001, the id given to startForeground, replaces the foreground
	 * notification in place instead of adding a second one.
	 */
	private void postNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1001, buildNotification(true));
	}

	/**
	 * Intent fired by a tap on the notification and by its app icon.
	 */
	protected abstract PendingIntent createContentIntent();

	/**
	 * Called by setVisible(true) once the action bar has been made visible.
	 */
	protected abstract void onShow();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onConnectionAborted() {}

	@Override
	public void onCreate() {
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// TYPE_SYSTEM_ALERT draws above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and
		// touches outside the overlay reach the app beneath, while WATCH_OUTSIDE_TOUCH still
		// reports outside touches as ACTION_OUTSIDE.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.LEFT;
		// Registering as listener makes connect and disconnect events reach this service;
		// onDestroy removes it again.
		remote = ((BaseApplication) getApplicationContext()).getService();
		remote.addListener(this);
	}

	@Override
	public void onDestroy() {
		// Takes the overlay window down and drops the receivers before the service dies.
		hide();
		// Removed after hide, so no later connection event can post a notification for a dead
		// service.
		remote.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDeviceConnected(Device device) {
		// Only while shown: hide's stopForeground(true) removes the notification, and posting now
		// would bring it back.
		if (shown.get()) {
			postNotification();
		}
	}

	@Override
	public void onDevicesFound(List<Device> devices) {

	}

	@Override
	public void onDisconnected() {
		if (shown.get()) {
			postNotification();
		}
	}

	public boolean isShown() {
		return shown.get();
	}

	/**
	 * Hides or shows the action bar inside the overlay window without removing the window itself;
	 * actionBar must already be set.
	 */
	public void setVisible(boolean visible) {
		actionBar.setEnabled(visible);
		actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);

		if (!visible) {
			actionBar.close(null);
		} else {
			onShow();
		}
	}

	protected void show() {
		// getAndSet returns the old value, so only the first call after a hide (or after creation)
		// runs this block.
		if (!shown.getAndSet(true)) {
			windowManager.addView(overlayView, layoutParams);
			startForeground(1001, buildNotification(false));

			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_UP");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_DOWN");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_VOL_MUTE");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_UP");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_DOWN");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHANNEL_INFO");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_CHILD_SAFETY");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_OPEN_APP");
			filter.addAction("com.draviria.remote.ui.smartbar.COMMAND_BUTTON_DEACTIVATE_ACTION_BAR");
			registerReceiver(commandReceiver, filter);

			// The Handler binds to the calling thread's Looper, so show must run on a thread that
			// has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					actionBar.open();
				}
			}, 1500);
		}
	}

	protected void hide() {
		// Runs only if shown; otherwise the receiver is not registered and unregisterReceiver
		// would throw. An exception from one step skips the steps after it and is discarded.
		if (shown.getAndSet(false)) {
			try {
				windowManager.removeView(overlayView);
				stopForeground(true);
				unregisterReceiver(commandReceiver);
			} catch (Exception ignored) {}
		}
	}
}
