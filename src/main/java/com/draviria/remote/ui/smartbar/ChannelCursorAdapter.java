/*
 * Binds rows of a channel cursor to smart bar items that show a logo, or the channel ID as text
 * when there is no logo. LogoLoadTask decodes logo blobs off the UI thread and stores them in the
 * shared BitmapCache, keyed by the row's _id, so later binds of that row use the cached bitmap.
 * Each logo ImageView's tag holds the task loading into it, which lets a reused view cancel the
 * old load and drop late results. A click moves the cursor back to the item's row and switches to
 * its list number through the controller, so setController must be called before items are
 * clicked.
 */
package com.draviria.remote.ui.smartbar;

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

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.BitmapCache;

public class ChannelCursorAdapter extends CursorAdapter {

	/**
	 * These column indices belong to the current cursor and are reloaded whenever the cursor
	 * changes. With a null cursor they stay 0 until changeCursor is called.
	 */
	private int idColumn;
	private int logoColumn;
	private int channelIdColumn;
	private int listNumberColumn;
	private RemoteController controller;
	private final BitmapCache imageCache;
	private Context context;

    /**
     * An inner class, so that it can write into the adapter's imageCache.
     */
    public class LogoLoadTask extends BackgroundTask<byte[], Void, Bitmap> {

    	private final View placeholder;
    	private final ImageView logoView;
    	private final long channelId;
    	
    	public LogoLoadTask(ImageView logoView, View placeholder, long channelId) {
    		this.logoView = logoView;
    		this.placeholder = placeholder;
    		this.channelId = channelId;
    	}
    	
    	@Override
		protected Bitmap doInBackground(byte[]... data) {
    		// Only the first byte array passed to execute is decoded.
    		byte[] bytes = data[0];
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// The bitmap is cached under the row _id given at construction, so the next bind of
			// that row skips decoding.
			imageCache.putBitmap(Long.valueOf(channelId), bitmap);
			return bitmap;
		}
    	
    	@Override
		protected void onPreExecute() {
    		// Marks the view as owned by this task, the same tag bindView sets just before
    		// executing.
    		logoView.setTag(this);
    	}
    	
    	@Override
    	protected void onPostExecute(Bitmap result) {
    		// Only the task that still owns the view applies its result. For example, if a view is
    		// rebound from row 3 to row 9, its tag is now the row-9 task, so the bitmap for row 3
    		// is dropped. The tag is then cleared so a later bind has no finished task to cancel.
    		if (logoView.getTag() == this) {
	    		logoView.setVisibility(View.VISIBLE);
	    		// The placeholder is the channel-name text, which is hidden once the logo shows.
	    		placeholder.setVisibility(View.INVISIBLE);
	    		logoView.setImageBitmap(result);
	    		logoView.setTag(null);
    		}
		}
    }

    /**
     * Kept as the row view's tag so bindView finds the child views without searching each time.
     */
    static class ViewHolder {
    	ImageView logo;
    	TextView name;
    }

	public ChannelCursorAdapter(Context context, Cursor cursor, BitmapCache imageCache) {
		super(context, cursor);
		cacheColumnIndices(cursor);
		this.imageCache = imageCache;
		this.context = context;
	}
	
	private void cacheColumnIndices(Cursor cursor) {
		if (cursor != null) {
			idColumn = cursor.getColumnIndex("_id");
			logoColumn = cursor.getColumnIndex("channel_logo");
			channelIdColumn = cursor.getColumnIndex("channel_id");
			listNumberColumn = cursor.getColumnIndex("channel_list_number");
		}
    }

	public void setController(RemoteController controller) {
		this.controller = controller;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.smart_action_bar_channel_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.channel_name);
		holder.logo = (ImageView) view.findViewById(R.id.channel_logo);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {	
		ViewHolder holder = (ViewHolder) view.getTag();
		long id = cursor.getInt(idColumn);

		// The logo's tag is either null or the LogoLoadTask loading into it. A reused view cancels
		// that load first, without interrupting it, and the ownership check in onPostExecute still
		// applies.
		LogoLoadTask task = (LogoLoadTask) holder.logo.getTag();
		if (task != null) {
			task.cancel(false);
		}
		// A cache hit shows the logo at once and hides the name.
		Bitmap bitmap = (Bitmap) imageCache.getBitmap(Long.valueOf(id));
		if (bitmap != null) {
			holder.logo.setVisibility(View.VISIBLE);
    		holder.logo.setImageBitmap(bitmap);
    		holder.name.setVisibility(View.INVISIBLE);
		}
		else {
			// With no cached bitmap, the logo blob is read from the cursor.
			byte[] data = cursor.getBlob(logoColumn);
			if (data != null) {
				task = new LogoLoadTask(holder.logo, holder.name, id);
				holder.logo.setTag(task);
				task.executeOnExecutor(BackgroundTask.EXECUTOR, data);
			}
			else {
				// With no logo data, the channel_id text is shown in its place.
				holder.logo.setVisibility(View.INVISIBLE);
				holder.name.setVisibility(View.VISIBLE);
				holder.name.setText(cursor.getString(channelIdColumn));
			}
		}
		// Stored because the shared cursor moves on as other rows are bound. The click handler
		// moves back to this position before reading the list number.
		final int position = cursor.getPosition();
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				cursor.moveToPosition(position);		
				
				AnalyticsTracker.logSmartBarUsed();
				controller.switchChannel(ChannelCursorAdapter.this.context, cursor.getString(listNumberColumn));
			}
		});
		
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// The indices are updated before super.changeCursor, so any bind that runs after the swap
		// reads the new cursor's columns.
		cacheColumnIndices(cursor);
		super.changeCursor(cursor);
	}
}
