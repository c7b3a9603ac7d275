package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.VideoListAdapter;

import java.util.List;

/**
 * A fragment containing a list of help videos.
 */
public class HelpFragment extends GridListFragment {

	/**
	 * Constructs a new instance of the {@link HelpFragment}.
	 */
	public HelpFragment() {
		// empty
	}

	/**
	 * Constructs a new instance of the {@link HelpFragment}.
	 * 
	 * @param cx
	 *            the app {@link Context}.
	 */
	public HelpFragment(Context cx) {
		// Sets the inherited context used for building adapters.
		super();
		super.context = cx;
	}

	/*
	 * =============================================================
	 * Overrides
	 * =============================================================
	 */

	@Override
	protected ArrayAdapter<FeaturedItem> createAdapter(Context cx, List<FeaturedItem> items) {
		// The adapter is created with resource id 0.
		return new VideoListAdapter(cx, 0, items);
	}

	@Override
	protected void setupViews() {
		// The progress is shown before the videos load, and this fragment is passed to the loader.
		showProgress();
		loader.loadVideos(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.help_fragment;
	}

	@Override
	protected DataType getAnalyticsScreen() {
		return DataType.TYPE_VIDEO;
	}

	@Override
	protected AdPlacement getBannerType() {
		return AdPlacement.HELP_SCREEN_BANNER;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.settings_help_title);
	}

}
