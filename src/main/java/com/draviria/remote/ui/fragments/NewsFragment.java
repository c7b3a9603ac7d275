/*
 * Fills in the GridListFragment template for the news list: NewsAdapter, the news layout, the news
 * analytics type, the news banner placement and the news title. setupViews shows the progress
 * indicator, then passes this fragment to loader.loadNews.
 */
package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.NewsAdapter;

import java.util.List;

public class NewsFragment extends GridListFragment {

    public NewsFragment()
    {
    }

    /**
     * Sets the inherited context field; the no-argument constructor leaves it to the base class.
     */
    public NewsFragment(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayAdapter<FeaturedItem> createAdapter(Context context, List<FeaturedItem> itemsList) {
        return new NewsAdapter(context, 0, itemsList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_fragment;
    }

    @Override
    protected DataType getAnalyticsScreen() {
        return DataType.TYPE_NEWS;
    }

    @Override
    protected AdPlacement getBannerType() {
        return AdPlacement.NEWS_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_news_title);
    }

    @Override
    protected void setupViews() {
        showProgress();
        // Same order as the apps screen: progress first, then the loader request.
        loader.loadNews(this);
    }
}
