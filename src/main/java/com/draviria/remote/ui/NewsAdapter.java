/*
 * Binds featured items to news list rows with a title, an HTML-formatted description, a new-item
 * indicator and an image. The context, item list, bitmap cache, isHighlighted and requestBitmap
 * come from BitmapAdapter. A row whose image is not cached yet shows no image and queues a load
 * keyed by the item's image value.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.FeaturedItem;

import java.util.List;

public class NewsAdapter extends BitmapAdapter {
    public NewsAdapter(Context context, int resource, List<FeaturedItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no row to recycle. The holder stored in the tag is
            // reused on later calls.
            rowView = inflater.inflate(R.layout.news_list_item, parent, false);
            NewsViewHolder holder = new NewsViewHolder();

            holder.newsImage = (ImageView) rowView.findViewById(R.id.news_item);
            holder.titleText = (TextView) rowView.findViewById(R.id.news_name);
            holder.descriptionText = (TextView) rowView.findViewById(R.id.news_description);
            holder.newIndicator = (ImageView) rowView.findViewById(R.id.new_indicator);

            rowView.setTag(holder);
        }

        FeaturedItem newsItem = items.get(position);
        NewsViewHolder holder = (NewsViewHolder) rowView.getTag();

        holder.titleText.setText(newsItem.getTitle());

        String description = newsItem.getDescription();
        // Only a non-empty description is parsed as HTML and set; otherwise the text is cleared.
        if (!TextUtils.isEmpty(description)) {
            // Html.fromHtml turns the markup into styled text, so tags in the description are
            // rendered instead of shown literally.
            holder.descriptionText.setText(Html.fromHtml(description));
        } else {
            holder.descriptionText.setText("");
        }

        if (isHighlighted(newsItem)) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space, so the layout is the same whether or not the
            // item is highlighted.
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = bitmapCache.get(newsItem.getImage());
        if (bitmap == null) {
            // The stale bitmap of a recycled row is cleared before the load request for this
            // item's image.
            holder.newsImage.setImageBitmap(null);
            // Queue this bitmap to be loaded.
            requestBitmap(newsItem.getImage());
        } else {
            holder.newsImage.setImageBitmap(bitmap);
        }

        return rowView;
    }

    private static class NewsViewHolder {
        ImageView newsImage;
        TextView titleText;
        TextView descriptionText;
        ImageView newIndicator;
    }
}
