/*
 * Binds rows of a channel cursor to grid cells that show either the channel logo or, in its place,
 * the channel_id text, plus an optional name-number info line. Column indices are read from the
 * cursor in the constructor and again whenever changeCursor swaps it, so bindView can read by
 * index. Logos come first from the shared BitmapCache, keyed by the row _id. On a miss, the logo
 * blob is decoded off the UI thread by a ChannelLogoLoadTask, which fills the cache and swaps the
 * placeholder for the image if the cell still belongs to it.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.BitmapCache;

public class ChannelCursorAdapter extends CursorAdapter {

    /**
     * getColumnIndex gives -1 for a missing column; a null cursor leaves all four indices at their
     * previous values.
     */
    private int channelIdColumn;
    private int channelNumberColumn;
    private int logoColumn;
    private int idColumn;
    private final BitmapCache logoCache;
    /**
     * When true, bindView shows the info panel with text such as "ABC-12" for channel_id "ABC" and
     * number "12"; a change takes effect on the next bind.
     */
    private boolean showChannelInfo;

    public ChannelCursorAdapter(Context context, Cursor c, BitmapCache logoCache) {
        super(context, c);
        this.logoCache = logoCache;
        readColumnIndices(c);
    }

    private void readColumnIndices(Cursor c) {
        if (c != null) {
            idColumn = c.getColumnIndex("_id");
            logoColumn = c.getColumnIndex("channel_logo");
            channelIdColumn = c.getColumnIndex("channel_id");
            channelNumberColumn = c.getColumnIndex("channel_list_number");
        }
    }

    public void setShowChannelInfo(boolean showInfo) {
        this.showChannelInfo = showInfo;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChannelViewHolder holder = (ChannelViewHolder) view.getTag();

        // The _id value is the key for logoCache and for the load task.
        long channelId = cursor.getInt(idColumn);

        // The logo view's tag holds the task last started for this recycled cell; cancelling it
        // asks the decode for a previous row to stop.
        ChannelLogoLoadTask loadTask = (ChannelLogoLoadTask) holder.logo.getTag();
        if (loadTask != null)
            loadTask.cancel(false);

        Bitmap bitmap = (Bitmap) logoCache.getBitmap(Long.valueOf(channelId));
        if (bitmap != null) {
            holder.logo.setVisibility(View.VISIBLE);
            holder.logo.setImageBitmap(bitmap);
            holder.name.setVisibility(View.INVISIBLE);
        } else {
            byte[] logoData = cursor.getBlob(logoColumn);
            if (logoData != null) {
                // The name shows until the decoded logo replaces it, and stays if decoding fails.
                holder.logo.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(cursor.getString(channelIdColumn));
                // The task is tagged on the logo view before it starts, so its onPostExecute
                // identity check passes only while no newer task has replaced the tag.
                loadTask = new ChannelLogoLoadTask(holder.logo, holder.name, channelId);
                holder.logo.setTag(loadTask);
                loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, logoData);
            } else {
                holder.logo.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(cursor.getString(channelIdColumn));
            }
        }

        if (showChannelInfo) {
            holder.infoPanel.setVisibility(View.VISIBLE);
            String channelName = cursor.getString(channelIdColumn);
            String channelNumber = cursor.getString(channelNumberColumn);
            String channelInfo = channelName + '-' + channelNumber;
            holder.info.setText(channelInfo);
        } else {
            holder.infoPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Indices are read before the superclass swaps the cursor, so they already match the new
        // cursor when the swap notifies the list.
        readColumnIndices(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder caches the four child views that bindView uses.
        View view = LayoutInflater.from(context).inflate(R.layout.channel_grid_item, null);

        ChannelViewHolder holder = new ChannelViewHolder();
        holder.info = (TextView) view.findViewById(R.id.channel_information);
        holder.name = (TextView) view.findViewById(R.id.channel_name);
        holder.logo = (ImageView) view.findViewById(R.id.channel_logo);
        holder.infoPanel = view.findViewById(R.id.grid_item_channel_info_panel);
        view.setTag(holder);

        return view;
    }

    static class ChannelViewHolder {
        TextView name;
        TextView info;
        ImageView logo;
        View infoPanel;
    }

    /**
     * Decodes one logo blob in the background; the view, placeholder and channelId are fixed per
     * task, so a result stays tied to the row that started it.
     */
    public class ChannelLogoLoadTask extends BackgroundTask<byte[], Void, Bitmap> {

        private final ImageView imageView;
        private final View placeholder;
        private final long channelId;

        public ChannelLogoLoadTask(ImageView imageView, View placeholder, long channelId) {
            this.imageView = imageView;
            this.placeholder = placeholder;
            this.channelId = channelId;
        }

        @Override
        protected Bitmap doInBackground(byte[]... imageBytes) {
            byte[] bytes = imageBytes[0];
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The cache is filled from the background thread, so later binds of this channel
                // skip decoding even if this cell has moved on to another row.
                logoCache.putBitmap(Long.valueOf(channelId), bitmap);
            } catch (OutOfMemoryError error) {}
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            // Repeats the tag set in bindView, so the view points at this task by the time it
            // runs.
            imageView.setTag(this);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The result is applied only if no newer task has taken the tag; clearing the tag
            // afterwards leaves a later bind nothing to cancel.
            if (imageView.getTag() == this) {
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    placeholder.setVisibility(View.INVISIBLE);
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(null);
                }
            }
        }
    }

}
