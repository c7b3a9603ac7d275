/*
 * Renders a list of installed applications as grid cells, each showing the app's label and icon.
 * getView inflates the cell layout only when no recycled view is given and stores the two child
 * views in an AppViewHolder tag, so later binds skip the findViewById lookups. On every bind, the
 * label and icon are loaded through the PackageManager captured at construction.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {
    /**
     * The same list passed to the ArrayAdapter superclass; getView indexes it directly, so
     * position must stay below its size.
     */
    private final List<ApplicationInfo> apps;
    private final Context context;
    private PackageManager packageManager;

    public AppListAdapter(Context context, int resource, List<ApplicationInfo> apps) {
        super(context, resource, apps);
        this.apps = apps;
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.application_grid_item, null);
            AppViewHolder holder = new AppViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.label = (TextView) convertView.findViewById(R.id.app_information);
            convertView.setTag(holder);
        }

        ApplicationInfo app = this.apps.get(position);

        AppViewHolder holder = (AppViewHolder) convertView.getTag();
        // Label and icon are loaded again on every bind, since nothing here caches them.
        holder.label.setText(app.loadLabel(packageManager));
        holder.icon.setImageDrawable(app.loadIcon(packageManager));

        return convertView;
    }

    static class AppViewHolder {
        ImageView icon;
        TextView label;
    }
}
