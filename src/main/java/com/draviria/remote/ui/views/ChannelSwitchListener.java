package com.draviria.remote.ui.views;

/**
 * Listener for events fired by {@link RepeatImageButton}.
 */
public interface ChannelSwitchListener {

	/**
	 * Called 50 ms after the click that follows releasing the button.
	 */
	void applyChannelSwitchSetting();

}
