/*
 * Abstract base for adapters over FeaturedItem lists that fetch images by URL. A subclass calls
 * requestBitmap, which marks the URL as pending in bitmapCache with a null entry and hands the
 * download to the RemoteService taken from the application. onDownloaded decodes the bytes, stores
 * the bitmap under the same URL and calls notifyDataSetChanged so the list redraws and reads the
 * cached bitmap.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.backend.DownloadCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.device.FeaturedItem;

import java.util.HashMap;
import java.util.List;

public abstract class BitmapAdapter extends ArrayAdapter<FeaturedItem> implements DownloadCallback<byte[]> {

    protected final List<? extends FeaturedItem> items;
    protected final Context context;
    private final RemoteService imageDownloader;
    protected HashMap<String, Bitmap> bitmapCache;

    BitmapAdapter(Context context, int resource, List<? extends FeaturedItem> items) {
        super(context, resource, (List<FeaturedItem>) items);

        this.items = items;
        this.context = context;

        BaseApplication application = (BaseApplication) context.getApplicationContext();
        imageDownloader = application.getSettings();

        bitmapCache = new HashMap<String, Bitmap>();
    }

    void requestBitmap(String url) {
        // The null entry lets a subclass tell a requested URL (containsKey true, value null) from
        // one never requested.
        bitmapCache.put(url, null);
        imageDownloader.downloadFile(url, this);
    }

    @Override
    public void onDownloaded(String url, byte[] imageData) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        bitmapCache.put(url, bitmap);
        notifyDataSetChanged();
    }

    @Override
    public void onFailure() {
        // nothing to handle
    }

    /**
     * A null item counts as not highlighted.
     */
    boolean isHighlighted(FeaturedItem item) {
        return item != null ? item.getHighlighted() : false;
    }

}
