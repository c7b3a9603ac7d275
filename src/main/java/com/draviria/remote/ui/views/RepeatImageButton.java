package com.draviria.remote.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.draviria.remote.phone.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class RepeatImageButton extends ImageButton {

	/**
	 * Milliseconds between repeated clicks, read from a string resource. A non-numeric value makes
	 * the constructors throw NumberFormatException.
	 */
	private int repeatInterval;

	/**
	 * {@link ChannelSwitchListener} called when the repeated touch is finished.
	 */
	private ChannelSwitchListener repeatFinishedListener;

	/**
	 * Millis interval before the repeating action starts.
	 */
	private final long initialDelay = 500L;

	/**
	 * Indicates a click event is pending
	 */
	private final AtomicBoolean clickPending = new AtomicBoolean(false);

	/**
	 * {@link Runnable task} triggered by long press on button.
	 */
	private final Runnable repeatRunnable = new Runnable() {
		// The first click comes after initialDelay, then one every repeatInterval until release.
		// Each goes through performClick, so the click listener fires every time.
		@Override
		public void run() {
			// Generate click event
			performClick();

			// Repeat after the configured interval
			postDelayed(this, repeatInterval);

		}
	};

	/*
	 * ================ Constructors =========================
	 */

	/**
	 * Constructor called if the object is instantiated programmatically.
	 * 
	 * See: {@link #RepeatImageButton(Context, AttributeSet)}
	 */
	public RepeatImageButton(final Context context) {
		super(context);
		initRepeat(context);
	}

	/**
	 * Constructor called if the object is instantiated inflating from an XML or style.
	 * 
	 * See {@link #RepeatImageButton(Context, AttributeSet, int)}
	 */
	public RepeatImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initRepeat(context);
	}

	/**
	 * Constructs a RepeatImageButton from a context, set of attributes and a styleId
	 * 
	 */
	public RepeatImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initRepeat(context);
	}

	/*
	 * ================ Custom Methods =========================
	 */

	/**
	 * Initialize field of the {@link RepeatImageButton}, such as instantiating the on touch listener and the runnable
	 * performing clicks.
	 * 
	 */
	private void initRepeat(final Context context) {

		// Setting the repeating interval time
		repeatInterval = Integer.valueOf(context
				.getString(R.string.repeat_button_timeout));

		// Creates the OnTouchListener
		setOnTouchListener(new OnTouchListener() {

			/**
			 * Check down/up: starts or stops the repeat runnable
			 * 
			 * @return always false, so the default touch handling still occurs.
			 */
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {

				// The action is unmasked, so a second finger going down or up matches none of
				// these cases.
				switch (event.getAction()) {
				// Click event
				case MotionEvent.ACTION_DOWN:
					// Remove possible previous posted repetition
					removeCallbacks(repeatRunnable);

					// A cancelled touch marked a release that no click followed; this press has none yet
					clickPending.set(false);

					// Forces redraw
					refreshDrawableState();

					// Post it
					postDelayed(repeatRunnable, initialDelay);
					break;

				// Action on button
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
				// All three stop the repetition and mark a click as pending.
				case MotionEvent.ACTION_CANCEL:
					// Remove possible previous posted repetition
					removeCallbacks(repeatRunnable);

					// Forces redraw
					refreshDrawableState();

					// Sets click pending with release
					clickPending.set(true);
					break;
				default:
					break;
				}
				// False lets ImageButton's own handling run, which gives the pressed state and the
				// click on release.
				return false;
			}
		});

	}

	/**
	 * Performs click on the button view
	 * 
	 * 
	 * @see android.view.View#performClick()
	 */
	@Override
	public boolean performClick() {
		// Call super
		final boolean didPerform = super.performClick();

		// If click up happened stopping will follow.
		if (clickPending.get()) {

			// Schedule the release handling
			postDelayed(new Runnable() {

				// Runs 50 ms after the click and clears clickPending, so later clicks no longer
				// report a finish.
				@Override
				public void run() {

					// Reset clickPending
					clickPending.set(false);

					// Call the listener to inform the release action occurred
					if (repeatFinishedListener != null) {
						repeatFinishedListener.applyChannelSwitchSetting();
					}
				}

			}, 50L);
		}

		return didPerform;
	}

	/**
	 * Sets the listener informed when the repeated touch is finished.
	 * 
	 * @param repeatFinishedListener
	 *            the listener, may be null
	 */
	public void setOnRepeatTouchFinishedListener(final ChannelSwitchListener repeatFinishedListener) {
		this.repeatFinishedListener = repeatFinishedListener;
	}
}
