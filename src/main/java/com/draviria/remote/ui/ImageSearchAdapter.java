/*
 * Shows image search results as a grid of thumbnails. getCount reports zero while the result list
 * is null, and setResults swaps in a new list. getView resets each cell to the no_icon drawable,
 * then hands the result's thumbnail URL and the ImageView to BitmapUtils.loadImage.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draviria.remote.device.ImageResult;
import com.draviria.remote.phone.R;
import com.draviria.remote.util.BitmapUtils;

import java.util.List;

public class ImageSearchAdapter extends BaseAdapter {

    private final Context context;
    private List<ImageResult> results;

    public ImageSearchAdapter(Context context, List<ImageResult> imageResults) {
        this.context = context;
        this.results = imageResults;
    }

    public ImageResult getResult(int position) {
        return null;
    }

    /**
     * Only the list reference is replaced and no change notification is sent, so the caller needs
     * notifyDataSetChanged for the grid to show the new list.
     */
    public void setResults(List<ImageResult> results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        return results != null ? results.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getResult(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.image_search_grid_item, null);
            ImageSearchViewHolder holder = new ImageSearchViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.image_search_item);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        ImageSearchViewHolder holder = (ImageSearchViewHolder) view.getTag();

        // Resetting first keeps a recycled cell from showing the previous result's image before
        // the new one is set.
        holder.thumbnail.setImageResource(R.drawable.no_icon);

        String imageUrl = results.get(position).getThumbURL();

        BitmapUtils.loadImage(imageUrl, context, holder.thumbnail);

        return view;
    }

    static class ImageSearchViewHolder {
        ImageView thumbnail;
    }

}
