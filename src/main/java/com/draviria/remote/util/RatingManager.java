/*
 * Decides when to show a rating dialog by counting calls to shouldShowRatingDialog in the default
 * SharedPreferences and comparing the count with a threshold from the application's settings. A
 * boolean preference can switch the dialog off entirely, and resetRatingCounter restarts the
 * count.
 */
package com.draviria.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.backend.RemoteService;

public class RatingManager {
	private static RatingManager instance;

	private RatingManager() {}

	public static RatingManager getInstance() {
		if (instance == null) {
			instance = new RatingManager();
		}
		return instance;
	}

	private int getRatingThreshold(Context context) {
		if (context != null) {
			BaseApplication myApplication = (BaseApplication) context.getApplicationContext();
			RemoteService settings = myApplication.getSettings();
			return settings.getRateThreshold();
		}
		// Fallback threshold used when no Context is given.
		return 4;
	}

	private boolean isRatingEnabled(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(PREF_KEY_RATING_DIALOG_ENABLED, true);
	}

	public void setRatingEnabled(Context context, boolean enable) {
		if (context != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = settings.edit();
			editor.putBoolean(PREF_KEY_RATING_DIALOG_ENABLED, enable);
			editor.apply();
		}
	}

	public boolean shouldShowRatingDialog(Context context) {
		if (isRatingEnabled(context)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// The count starts at 1. With a threshold of 4, the first three calls see 1, 2 and 3,
			// store 2, 3 and 4 and return false. The fourth call sees 4 and returns true, as does
			// every later call, because the counter stops growing once it reaches the threshold.
			int counter = settings.getInt(PREF_KEY_RATING_COUNTER, 1);
			if (counter < getRatingThreshold(context)) {
				Editor editor = settings.edit();
				editor.putInt(PREF_KEY_RATING_COUNTER, counter + 1);
				editor.apply();
			}
			else {
				return true;
			}
		}
		return false;
	}

	public void resetRatingCounter(Context context) {
		if (context != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = settings.edit();
			// Removing the key makes the next read fall back to 1, which restarts the count.
			editor.remove(PREF_KEY_RATING_COUNTER);
			editor.apply();
		}
	}

	private static final String PREF_KEY_RATING_DIALOG_ENABLED = "key_rating_dialog_enabled";
	private static final String PREF_KEY_RATING_COUNTER = "key_rating_counter";
}
