/*
 * Fills in the GridListFragment template for the list of other apps: the adapter, layout,
 * analytics data type, banner placement and title. setupViews shows the progress indicator first,
 * then hands this fragment to the inherited loader to fetch the apps.
 */
package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.MoreAppsAdapter;

import java.util.List;

public class MoreAppsFragment extends GridListFragment {

    public MoreAppsFragment()
    {
    }

    /**
     * Sets the inherited context field; the no-argument constructor leaves it to the base class.
     */
    public MoreAppsFragment(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayAdapter<FeaturedItem> createAdapter(Context context, List<FeaturedItem> itemsList) {
        return new MoreAppsAdapter(context, 0, itemsList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.more_apps_fragment;
    }

    @Override
    protected DataType getAnalyticsScreen() {
        return DataType.TYPE_APP;
    }

    @Override
    protected AdPlacement getBannerType() {
        return AdPlacement.APPS_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        // getString reads the attached activity's resources, so the title is only available while
        // the fragment is attached.
        return getString(R.string.settings_more_apps_title);
    }

    @Override
    protected void setupViews() {
        showProgress();
        // Progress is shown before the request starts, so it is already visible if the loader
        // answers at once.
        loader.loadApps(this);
    }
}
