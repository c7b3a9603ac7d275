/*
 * Lists product configurations, one row per ProductInfo, showing manufacturer, model and download
 * count. getItem goes through getConfiguration, which checks the position against the list size
 * and returns null past the end. getView reads the list directly and inflates
 * list_item_configuration only for new rows, caching its three TextViews in a ConfigViewHolder.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.ProductInfo;

import java.util.List;

public class ConfigurationAdapter extends ArrayAdapter {

    private final Context context;
    private List<ProductInfo> configurations;

    /**
     * The raw List is stored as a List<ProductInfo>, so every element is expected to be a
     * ProductInfo when getView and getConfiguration read it.
     */
    public ConfigurationAdapter(Context context, int resource, List configurations) {
        super(context, resource, configurations);
        this.context = context;
        this.configurations = configurations;
    }

    public ProductInfo getConfiguration(int position) {
        // For a list of 3, positions 0 to 2 return an item and 3 or more return null; a null list
        // always gives null.
        if (configurations != null && configurations.size() > position)
            return configurations.get(position);
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getConfiguration(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_configuration, null);
            ConfigViewHolder holder = new ConfigViewHolder();
            holder.manufacturer = (TextView) convertView.findViewById(R.id.device_manufacturer);
            holder.model = (TextView) convertView.findViewById(R.id.device_model);
            holder.downloadCount = (TextView) convertView.findViewById(R.id.device_counter);
            convertView.setTag(holder);
        }

        ProductInfo configuration = configurations.get(position);

        ConfigViewHolder holder = (ConfigViewHolder) convertView.getTag();
        holder.manufacturer.setText(configuration.getManufacturer());
        holder.model.setText(configuration.getModel());
        // The empty-string concatenation turns the count into a String, so the CharSequence
        // overload of setText is the one called.
        holder.downloadCount.setText("" + configuration.getDownloadNumber());

        return convertView;
    }

    private static class ConfigViewHolder {
        TextView manufacturer;
        TextView model;
        TextView downloadCount;
    }

}
