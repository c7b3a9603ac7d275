/*
 * Binds featured items to list rows showing a title, a description, a highlight indicator and a
 * background image. It relies on BitmapAdapter for the context, the item list, the bitmap cache,
 * isHighlighted and requestBitmap. A cached image is shown at once; if the image is missing, the
 * row's image is cleared and a load is queued under that item's image key.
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

public class MoreAppsAdapter extends BitmapAdapter {
    public MoreAppsAdapter(Context context, int resource, List<FeaturedItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent with attachToRoot false keeps the layout parameters from
            // the XML, while the list attaches the row itself.
            rowView = inflater.inflate(R.layout.more_apps_list_item, parent, false);
            MoreAppsViewHolder holder = new MoreAppsViewHolder();

            holder.backgroundImage = (ImageView) rowView.findViewById(R.id.app_background);
            holder.nameText = (TextView) rowView.findViewById(R.id.app_name);
            holder.descriptionText = (TextView) rowView.findViewById(R.id.app_description);
            holder.indicatorView = (ImageView) rowView.findViewById(R.id.top_indicator);

            rowView.setTag(holder);
        }

        FeaturedItem topItem = items.get(position);
        MoreAppsViewHolder holder = (MoreAppsViewHolder) rowView.getTag();

        holder.nameText.setText(topItem.getTitle());
        holder.descriptionText.setText(topItem.getDescription());

        if (isHighlighted(topItem)) {
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows with and without it
            // keep the same layout.
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = bitmapCache.get(topItem.getImage());
        if (bitmap == null) {
            // Clearing the image stops a recycled row from showing the previous item's picture
            // while this one loads.
            holder.backgroundImage.setImageBitmap(null);
            // Queue this bitmap to be loaded.
            requestBitmap(topItem.getImage());
        } else {
            holder.backgroundImage.setImageBitmap(bitmap);
        }

        return rowView;
    }

    private static class MoreAppsViewHolder {
        ImageView backgroundImage;
        TextView nameText;
        TextView descriptionText;
        ImageView indicatorView;
    }
}
