/*
 * Builds rows for a list of featured videos, reusing recycled row views through a holder stored in
 * each view's tag. Each row shows the item's title and description, a new-item marker chosen by
 * the inherited isHighlighted check, and a thumbnail from the inherited bitmap cache. When the
 * bitmap is not cached yet, the row requests it.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.FeaturedItem;

import java.util.List;

public class VideoListAdapter extends BitmapAdapter {

    public VideoListAdapter(Context context, int textViewResourceId, List<FeaturedItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row inflates the layout and looks up its children; recycled rows reuse the
        // holder already set as their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tutorial_videos_list_item, parent, false);

            VideoViewHolder holder = new VideoViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_item);
            holder.title = (TextView) convertView.findViewById(R.id.video_name);
            holder.description = (TextView) convertView.findViewById(R.id.video_description);
            holder.newIndicator = (ImageView) convertView.findViewById(R.id.new_indicator);

            convertView.setTag(holder);
        }

        FeaturedItem item = items.get(position);
        VideoViewHolder holder = (VideoViewHolder) convertView.getTag();
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        if(isHighlighted(item)) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows with and without it
            // share the same layout.
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }
        
        Bitmap bitmap = bitmapCache.get(item
                .getImage());
        if (bitmap == null) {
            // Clearing the image first stops a recycled row from showing the previous item's
            // thumbnail while this one is requested.
            holder.thumbnail.setImageBitmap(null);
            requestBitmap(item.getImage());
        } else {
            holder.thumbnail.setImageBitmap(bitmap);
        }

        return convertView;
    }

    private static class VideoViewHolder {

        private ImageView thumbnail;
        private TextView title;
        private TextView description;
        private ImageView newIndicator;

    }

}
