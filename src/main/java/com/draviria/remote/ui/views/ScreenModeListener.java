package com.draviria.remote.ui.views;

/**
 * Listener for events fired by {@link MultiTouchPanel}.
 */
public interface ScreenModeListener {
	/**
	 * Fired when the Pre-Active state is triggered.
	 */
	void onPreActive();

	/**
	 * Fired when Active state is triggered.
	 */
	void onActive();

	/**
	 * Fired when the close transition is started.
	 */
	void onCloseStarted();

	/**
	 * Fired when the Idle state is re-entered.
	 */
	void onIdle();

	/**
	 * Fired when the panel becomes visible and the center starts rotating.
	 */
	void onShown();

	/**
	 * Fired when the state is reset.
	 */
	void onReset();
	
	/**
	 * Fired when a point is pressed while the panel is active.
	 */
	void onPointSelected(int touchID);

}
