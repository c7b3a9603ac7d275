/*
 * Sets the hosting activity's window brightness and keep-awake flag as the screen mode changes,
 * and turns touches on the pad into channel and volume commands. The constructor records the
 * window's brightness at that moment, and onReset puts it back and clears the keep-awake flag. The
 * context must be an Activity, because every window access casts it.
 */
package com.draviria.remote.ui.input;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.views.ScreenModeListener;

public class BrightnessController implements ScreenModeListener {

	private final float originalBrightness;
	private final Context context;
	private final RemoteController service;

	public BrightnessController(Context context, RemoteController service) {
		this.context = context;
		this.service = service;
		Activity activity = (Activity) context;
		// Read once, before any callback changes the brightness, so that onReset can put it back.
		originalBrightness = activity.getWindow().getAttributes().screenBrightness;
	}

	private void setScreenBrightness(float brightness) {
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		WindowManager.LayoutParams layoutParameters = window.getAttributes();
		layoutParameters.screenBrightness = brightness;
		window.setAttributes(layoutParameters);
	}

	@Override
	public void onPreActive() {
		// Full brightness while the mode is about to become active.
		setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
	}

	@Override
	public void onPointSelected(int touchID) {
		AnalyticsTracker.logMultiTouchPadSelected(touchID);
		// Touch IDs 0 to 3 map to channel up, channel down, volume up and volume down. Any other
		// ID is still logged but sends no command.
		switch (touchID) {
			case 0:
				service.channelUp(context);
				break;
			case 1:
				service.channelDown(context);
				break;
			case 2:
				service.volumeUp();
				break;
			case 3:
				service.volumeDown();
				break;
		}
	}

	@Override
	public void onActive() {
		// NO OP
	}

	@Override
	public void onCloseStarted() {
		// NO OP
	}

	@Override

	public void onIdle() {
		// 0.1f is ten percent on the window's 0 to 1 brightness scale.
		setScreenBrightness(0.1f);

	}

	@Override
	public void onShown() {
		Activity activity = (Activity) context;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The keep-awake flag is set before dimming, so the screen stays on but dark while the
		// mode is shown.
		setScreenBrightness(0.1f);

	}

	@Override
	public void onReset() {
		Activity activity = (Activity) context;
		// Undoes the keep-awake flag set by onShown before brightness goes back to the
		// captured value.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setScreenBrightness(originalBrightness);

	}
}
