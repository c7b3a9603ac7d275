/*
 * Base for screens that show backend-supplied featured items in a grid and open an item's link
 * when tapped. Subclasses supply the layout, adapter, title, banner placement and analytics screen
 * type, and get setupViews as a hook once the views are found. The loader reports back through
 * ListCallback: onLoaded fills the grid and saves the content version for the screen's type, while
 * onEmpty only hides the progress bar. onAttach must run before onCreateView, because the stored
 * context is what reaches the application's RemoteService.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.backend.ListCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;

import java.util.List;

public abstract class GridListFragment extends AdBannerFragment implements OnItemClickListener, ListCallback<FeaturedItem> {

    protected Context context;
    protected GridView gridView;
    protected RemoteService loader;
    /**
     * Last list handed to onLoaded. It stays null until the first load, and clicks are ignored
     * while it is null or empty.
     */
    protected List<FeaturedItem> items;

    private ProgressBar progressBar;

    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    protected abstract ArrayAdapter<FeaturedItem> createAdapter(Context context, java.util.List<FeaturedItem> items);

    protected abstract int getLayoutId();

    protected abstract void setupViews();

    protected abstract DataType getAnalyticsScreen();

    protected abstract AdPlacement getBannerType();

    protected abstract String getTitle();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application context is kept so it stays valid beyond the activity; onCreateView and
        // onLoaded both depend on it being set here.
        context = activity.getApplicationContext();
    }

    @Override
    public void onEmpty() {
        hideProgress();
    }

    @Override
    public void onLoaded(List<FeaturedItem> items) {
        hideProgress();

        this.items = items;
        ArrayAdapter<FeaturedItem> adapter = createAdapter(context, items);
        gridView.setAdapter(adapter);
        // The version is saved only on this path; an empty result never records it.
        loader.saveVersion(getAnalyticsScreen());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        gridView = (GridView) rootView.findViewById(R.id.content_list);
        gridView.setOnItemClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);

        loader = ((RemoteApplication) context.getApplicationContext()).getSettings();

        TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
        if (title != null) {
            title.setText(getTitle());
        }

        // Runs after gridView, progressBar and loader are assigned, so subclasses can use all
        // three inside setupViews.
        setupViews();
        loadBanner(rootView, getBannerType());
        AnalyticsTracker.logBackendContentOpened(getAnalyticsScreen());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (items != null && !items.isEmpty()) {
            // The item is taken from the adapter through the parent view rather than from items by
            // index.
            FeaturedItem item = (FeaturedItem) parent.getItemAtPosition(position);
            AnalyticsTracker.logBackendContentClicked(getAnalyticsScreen(), item.title);
            // openUrl does nothing for a null or empty link, so such items only produce the
            // analytics event.
            openUrl(item.link);
        }
    }

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // loading ends.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
